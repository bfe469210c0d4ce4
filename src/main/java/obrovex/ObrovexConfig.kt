/*
 * Singleton AppConstants for the geonote survey: fixed values plus folder paths that all hang off
 * Pictures/1174/, e.g. Pictures/1174/synchronized.
 */
package obrovex

import android.os.Environment
import app.config.AppConstants
import de.garverex.android.map.ui.StartActivity
import java.io.File

/**
 * Fixed settings of the geonotes (module 1174) and the storage paths derived from its id; the
 * counterpart of the survey's SurveyConfig.
 */
class ObrovexConfig private constructor() : AppConstants {

    /**
     * surveyId is the constant 1174, so this initializer needs no other state and gives
     * "Pictures/1174/".
     */
    private val basePath = Environment.DIRECTORY_PICTURES + File.separator + surveyId + File.separator

    override fun getStartActivity(): Class<*> = StartActivity::class.java

    override fun getCapacity(): Int = 100

    override fun getSynchronizedPath(): String = basePath + "synchronized"

    override fun getNonSynchronizedPath(): String = basePath + "nonsynchronized"

    override fun getUnusedPath(): String = basePath + "unused"

    override fun getExportErrorPath(): String = basePath + "exporterror"

    override fun getExportPath(): String = basePath + "export"

    override fun getOffset(): Int = -200

    override fun getServerImageCachePath(): String = basePath + "serverimagecache"

    override fun getTileName(): String = "map.0"

    override fun getLevel(): Int = 0

    /**
     * Gives "1174_1018".
     */
    override fun getCacheKey(): String = "${surveyId}_$layerId"

    override fun getSurveyKey(): String = "obrovex"

    override fun getSurveyId(): Int = OBROVEX_ID

    override fun getLayerId(): Int = 1018

    override fun getPicturesDirectory(): String = Environment.DIRECTORY_PICTURES

    fun getObrovexId(): Int = OBROVEX_ID

    companion object {
        private const val OBROVEX_ID = 1174

        @Volatile
        private var instance: ObrovexConfig? = null

        /**
         * Double-checked locking: the volatile field lets later calls skip the lock, and the
         * second check inside it stops two threads from both constructing.
         */
        fun getInstance(): ObrovexConfig =
            instance ?: synchronized(this) { instance ?: ObrovexConfig().also { instance = it } }
    }
}
