/*
 * Builds a set of styles for a dynamic theme source and sorts features into them by an evaluated
 * attribute value. On first use for a source, it reads the features matching the source's type and
 * filter. For each feature it clones a template style and lets the source's modificators alter it,
 * using the results of BeanShell scripts converted to each modificator's argument type. The
 * resulting theme list is cached on the source model as intelligence. Later renderers for the same
 * source reuse that list and only wrap each theme in a StyleRenderer.
 */
package app.render

import android.content.Context

import de.garverex.android.feature.Feature
import de.garverex.android.feature.bsh.FeatBshCache
import de.garverex.riwajump.model.event.JumpModelEvent
import de.garverex.riwajump.model.intelligence.JumpModelIntelligence
import de.garverex.riwajump.model.style.BasicStyleModel
import de.garverex.riwajump.model.style.ColorModel
import de.garverex.riwajump.model.style.ColorThemingStyleModel
import de.garverex.riwajump.model.style.theme.DynamicThemeModificatorArgumentType
import de.garverex.riwajump.model.style.theme.DynamicThemeModificatorModel
import de.garverex.riwajump.model.style.theme.DynamicThemeSourceModel
import de.garverex.riwajump.model.style.theme.ThemeModel
import de.garverex.riwajump.model.style.theme.ThemeSourceModel

import app.feature2.ConnectionResult
import app.feature2.FeatureRequest

import logging.Logger
import app.task2.CancelToken

import org.apache.commons.lang3.BooleanUtils
import org.apache.commons.lang3.math.NumberUtils
import org.apache.commons.text.translate.AggregateTranslator
import org.apache.commons.text.translate.EntityArrays
import org.apache.commons.text.translate.LookupTranslator

/**
 * The constructor can throw CloneNotSupportedException because building themes clones the source's
 * template style.
 */
class DynamicThemeRenderer @Throws(CloneNotSupportedException::class) constructor(
    ctx: Context,
    themingStyle: ColorThemingStyleModel,
    featureProvider: ConnectionResult,
    queryData: FeatureRequest,
    bbCache: FeatBshCache,
) : AbstractThemeClassifier(themingStyle) {
    init {
        val model = themingStyle.themeSource as DynamicThemeSourceModel

        // The feature scan runs only when the source has no cached intelligence yet, so every
        // later renderer for this source reuses the cached themes without reading any features.
        if (model.getIntelligence<CachedThemesIntelligence>() == null) {
            buildIntelligence(ctx, queryData, model, featureProvider, bbCache)
        }

        populateThemes(model.getIntelligence<CachedThemesIntelligence>().cachedThemes)
    }

    private fun populateThemes(list: List<ThemeModel>) {
        for (theme in list) {
            // Themes with a null key are skipped. Entries are keyed by the key's string form, so
            // two keys with the same string form leave only the later theme.
            val key = theme.key ?: continue
            StyleRenderer(theme.style).apply {
                name = theme.label
                this@DynamicThemeRenderer.entries[key.toString()] = this
            }
        }
        // The renderer for the default style becomes the fallback in classify for features whose
        // value is null or matches no entry.
        this.current = StyleRenderer(themingStyle.defaultStyle)
    }

    @Throws(CloneNotSupportedException::class)
    private fun createStyle(
        source: DynamicThemeSourceModel,
        feature: Feature,
        bbCache: FeatBshCache,
    ): BasicStyleModel {
        // Each feature works on a fresh clone so that modificators never change the shared
        // template.
        val basic = source.templateStyle.clone()

        // Modificators run in list order on the same clone, so a later one can overwrite what an
        // earlier one set.
        for (mod in source.modificators) {
            mod.styleApplier.accept(
                basic,
                convertValue(mod, bbCache.evaluateObject(mod.bsh, feature, ""))
            )
        }

        return basic
    }

    private fun convertValue(mod: DynamicThemeModificatorModel, value: Any): Any? {
        val type = mod.applierType
        val converter = applierConverters[type]
            ?: throw IllegalArgumentException("Cannot convert given type for dynamic theme")

        // quote strings that are values only
        val value = if (type.canBeBeanShell() && !mod.isResultBeanShell) quoteValue(value) else value

        return converter(value)
    }

    @Throws(CloneNotSupportedException::class)
    private fun buildIntelligence(
        context: Context,
        queryData: FeatureRequest,
        source: DynamicThemeSourceModel,
        featureProvider: ConnectionResult,
        bbCache: FeatBshCache,
    ) {
        val themes = mutableListOf<ThemeModel>()

        // The caller's request object is changed in place: its attributes are cleared and its type
        // name and filter come from the source.
        queryData.apply {
            typeName = source.datatypeName
            attributes = null
            filter = source.filter
        }

        val reader = featureProvider.getReader(context, queryData)
        // The reader is closed in finally, so it is released even if a script or clone throws
        // during the loop.
        try {
            while (reader.hasNext()) {
                val feature = reader.next()
                val value = getFeatureKey(feature, source.themeAttribute)
                val basic = createStyle(source, feature, bbCache)
                // Every theme gets the source's single default label, whatever its key.
                val theme = createThemeModel(source, value, source.defaultLabel, basic)

                themes += theme
            }
        } finally {
            reader.close()
        }

        source.setIntelligence(CachedThemesIntelligence(themes.toList()))
    }

    private fun createThemeModel(
        source: DynamicThemeSourceModel,
        value: Any?,
        label: String,
        basicStyle: BasicStyleModel,
    ) = run {
        val theme = ThemeModel(value, label, basicStyle)

        // The style is disabled when its key is listed in invisibleThemes. A null key, or a null
        // list, keeps the style enabled.
        basicStyle.setEnabled(isVisible(source, value))

        theme
    }

    private fun isVisible(source: DynamicThemeSourceModel, value: Any?) =
        source.invisibleThemes.let { invisibleThemes ->
            invisibleThemes == null || value == null || !invisibleThemes.contains(value)
        }

    protected open fun findStyle(featureValue: Any): StyleRenderer? {
        val key = featureValue.toString()
        return this.entries[key]
    }


    fun getFeatureKey(feature: Feature, themeAttribute: String): Any {
        // The name "_PrimaryKey" selects the feature ID. Any other attribute falls back to the ID
        // when reading it throws or yields null.
        val value = if (themeAttribute == "_PrimaryKey") {
            feature.getID()
        } else {
            runCatching {
                feature.getAttribute(themeAttribute)
            }.getOrNull() ?: feature.getID()
        }
        return value
    }

    override fun classify(lstFeature2Render: List<Feature>, bbCache: FeatBshCache, cancelToken: CancelToken?): List<StyleRenderer> =
        buildList {
            for (feature in lstFeature2Render) {
                // On cancellation the lambda ends before any renderer is added, so the returned
                // list is empty.
                if (cancelToken?.isCancelled() == true) {
                    return@buildList
                }

                // Each feature's value comes from evaluating attributeName as a script, with null
                // as the fallback argument.
                val value = bbCache.evaluateObject(this@DynamicThemeRenderer.attributeName, feature, null)

                if (value == null) {
                    this@DynamicThemeRenderer.current?.addFeature(feature)
                    continue
                }

                (findStyle(value) ?: this@DynamicThemeRenderer.current ?: continue).addFeature(feature)
            }

            // Every renderer is returned, including those that received no features, with the
            // fallback renderer last.
            addAll(this@DynamicThemeRenderer.entries.values)
            this@DynamicThemeRenderer.current?.let { add(it) }
        }

    /**
     * This object only carries the cached theme list: it reports no model and ignores change
     * events.
     */
    data class CachedThemesIntelligence(val cachedThemes: List<ThemeModel>) : JumpModelIntelligence<ThemeSourceModel> {
        override fun getModel(): DynamicThemeSourceModel? = null
        override fun fireJumpModelChanged(event: JumpModelEvent) {}
    }

    companion object ValueParser {
        /**
         * The escaper escapes double quotes and Java control characters so a quoted value stays
         * one string literal.
         */
        private val escaper = AggregateTranslator(
            LookupTranslator(mapOf("\"" to "\\\"")),
            LookupTranslator(EntityArrays.JAVA_CTRL_CHARS_ESCAPE)
        )

        /**
         * An argument type missing from this map makes convertValue throw
         * IllegalArgumentException.
         */
        private val applierConverters: Map<DynamicThemeModificatorArgumentType, ((Any?) -> Any?)> =
            mapOf(
                DynamicThemeModificatorArgumentType.BEANSHELL to ::asBeanShell,
                DynamicThemeModificatorArgumentType.STRING to ::asString,
                DynamicThemeModificatorArgumentType.COLOR to ::asColor,
                DynamicThemeModificatorArgumentType.BOOLEAN to ::asBoolean,
                DynamicThemeModificatorArgumentType.INTEGER to ::asInteger,
                DynamicThemeModificatorArgumentType.FLOAT to ::asFloat,
                DynamicThemeModificatorArgumentType.DOUBLE to ::asDouble,
            )

        private fun asBeanShell(o: Any?) = o.toString()
        private fun asString(o: Any?) = o.toString()
        private fun asColor(o: Any?) = ColorModel(o.toString())
        /**
         * BooleanUtils treats strings such as "true", "yes" and "on" as true, ignoring case, and
         * everything else as false.
         */
        private fun asBoolean(o: Any?) = BooleanUtils.toBoolean(o.toString())
        private fun asInteger(o: Any?) = parseOrDefault(o, NumberUtils::createInteger, 0)
        private fun asFloat(o: Any?) = parseOrDefault(o, NumberUtils::createFloat, 0.0f)
        private fun asDouble(o: Any?) = parseOrDefault(o, NumberUtils::createDouble, 0.0 )

        private fun quoteValue(o: Any?) = if (o is String) "\"" + escaper.translate(o) + "\"" else o

        /**
         * Example: "12" gives 12. "abc", or a null value (which becomes "null"), gives the default
         * and logs a warning. A string that passes isCreatable but that the parser rejects also
         * falls back to the default.
         */
        private fun <T> parseOrDefault(o: Any?, parser: (String) -> T, default: T): T {
            val str = o.toString()
            return when {
                NumberUtils.isCreatable(str) -> try {
                    parser(str)
                } catch (e: NumberFormatException) {
                    default.also { Logger.warn("Value '{$str}' is not a valid number") }
                }
                else -> default.also { Logger.warn("Value '{$str}' is not a valid number") }
            }
        }
    }
}
