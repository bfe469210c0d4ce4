/*
 * Builds the export description for a survey project: a project insert root and a project update
 * root, with survey points as a child and, when photos exist, a photo child under the points. The
 * anonymous EntityExporter returned by createExporter records, per server table, how numeric ids
 * were mapped during the export. After an export, findMappedId reads those maps, so the caller
 * must run the export before looking up ids.
 */
package app.survey2;

import app.export.ui.ExportTask;
import app.feature2.ExchangeClient;
import app.feature2.FeatureProvider;

import android.content.Context;

import app.survey.SurveyConfig;
import app.survey.SurveyManager;

import de.garverex.android.exchange.ExchangeHelper;
import de.garverex.android.exchange.export.EntityExporter;
import de.garverex.mobile.mobile.lib.model.base.models.exp.ExportEntity;
import de.garverex.mobile.mobile.lib.model.base.models.exp.PhotoExportEntity;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SurveyExportSetup extends ExportTask {
    /**
     * Maps each server table name to a map from local id to mapped id. It is filled while the
     * exporter runs and cleared whenever a new exporter is created.
     */
    private final Map<String, Map<Integer, Integer>> idMappings;
    private final SurveyManager surveyDao;

    public SurveyExportSetup(SurveyManager surveyDao) {
        super(SurveyConfig.getInstance());
        Intrinsics.checkNotNullParameter(surveyDao, "surveyDao");
        this.surveyDao = surveyDao;
        this.idMappings = new LinkedHashMap<>();
    }

    /**
     * Static accessor that lets the anonymous exporter subclass reach the private map.
     */
    public static final Map getIdMappings(SurveyExportSetup setup) {
        return setup.idMappings;
    }

    @Override
    public EntityExporter createExporter(Context ctx, FeatureProvider facade, ExchangeClient ec) {
        List<ExportEntity> entities = buildExportEntities(ctx);
        return new EntityExporter(facade, ec, entities, settings, ctx) {
            {
                // The initializer clears mappings left over from an earlier export, so lookups
                // reflect only the exporter created last.
                SurveyExportSetup.getIdMappings(SurveyExportSetup.this).clear();
            }

            @Override
            protected void extendFeatureIdsMapping(String serverTableName, Map<String, String> mapping) {
                // When either argument is null, nothing is recorded, but the call is still passed
                // on to the superclass.
                if (serverTableName != null && mapping != null) {
                    Map idMappings = SurveyExportSetup.getIdMappings(SurveyExportSetup.this);
                    Iterable<Map.Entry<String, String>> entries = mapping.entrySet();
                    // Presizes the map for the number of entries, with a floor of 16 slots, so
                    // that a small mapping never gets a smaller table.
                    int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(entries, 10)), 16);
                    Map tableMapping = new LinkedHashMap<>(capacity);
                    for (Map.Entry<String, String> entry : entries) {
                        // Both key and value are parsed as ints. A non-numeric id throws
                        // NumberFormatException out of the exporter, and a later mapping for the
                        // same table replaces the earlier one.
                        Pair pair = TuplesKt.to(Integer.parseInt(entry.getKey()), Integer.parseInt(entry.getValue()));
                        tableMapping.put(pair.getFirst(), pair.getSecond());
                    }
                    idMappings.put(serverTableName, tableMapping);
                }
                super.extendFeatureIdsMapping(serverTableName, mapping);
            }
        };
    }

    /**
     * Both roots share the same points entity instance, so a child added to it appears under both
     * the insert and the update.
     */
    public List<ExportEntity> buildExportEntities(Context context) {
        ExportEntity projectInsert = new ExportEntity("Projekt", "so_vm_projekt_tbd", SurveyManager.projectColumns, ExportEntity.IGNORE_ATTS_DEFAULT, null, null, ExchangeHelper.FEATURE_INSERT.intValue(), false);
        ExportEntity projectUpdate = new ExportEntity("Projekt", "so_vm_projekt_tbd", SurveyManager.projectColumns, ExportEntity.IGNORE_ATTS_DEFAULT, null, null, ExchangeHelper.FEATURE_UPDATE.intValue(), false);
        ExportEntity pointsEntity = new ExportEntity("Vermessungsdaten", "so_vm_punkte", SurveyManager.pointDetailColumns, ExportEntity.IGNORE_ATTS_DEFAULT, "so_vm_projekt_tbd", "id_vm_projekt", ExchangeHelper.FEATURE_INSERT.intValue(), false);
        // The photo entity is added only when the survey has photos. Its file names come from the
        // filename column, paired with vm_punkte_foto.
        if (this.surveyDao.hasPhotos(context)) {
            ExportEntity photoEntity = new ExportEntity("Foto", "so_vm_punkte_foto", SurveyManager.photoColumns, ExportEntity.IGNORE_ATTS_DEFAULT, "so_vm_punkte", "fid_vmpunkt", ExchangeHelper.FEATURE_INSERT.intValue(), false);
            photoEntity.addPhotoEntity(new PhotoExportEntity("filename", "vm_punkte_foto"));
            pointsEntity.addChildEntity(photoEntity);
        }
        projectInsert.addChildEntity(pointsEntity);
        projectUpdate.addChildEntity(pointsEntity);
        return CollectionsKt.mutableListOf(new ExportEntity[]{projectInsert, projectUpdate});
    }

    /**
     * Returns null when the table has no recorded mapping or the id is not in it. For example,
     * after so_vm_projekt_tbd maps "7" to "1203", findMappedId("so_vm_projekt_tbd", 7) gives 1203.
     */
    public final Integer findMappedId(String tableName, int tempId) {
        Intrinsics.checkNotNullParameter(tableName, "tableName");
        Map<Integer, Integer> table = this.idMappings.get(tableName);
        if (table != null) {
            return table.get(Integer.valueOf(tempId));
        }
        return null;
    }
}
