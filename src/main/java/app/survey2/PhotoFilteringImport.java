/*
 * Wraps the exchange importer so that, after the parent has read the import description, the table
 * named so_vm_punkte_foto is removed from it whenever SurveyManager.loaded is false. The remaining
 * tables keep their order, and the same Import object is returned with its table list replaced.
 */
package app.survey2;

import android.content.Context;

import app.config.AppConstants;
import app.layer.LayerException;
import app.survey.SurveyManager;

import de.garverex.android.exchange.ExchangeImporter;
import de.garverex.mobile.mobile.lib.model.base.models.imp.Import;
import de.garverex.mobile.mobile.lib.model.base.models.imp.Table;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class PhotoFilteringImport extends ExchangeImporter {
    /**
     * The argument order is swapped for the superclass, which takes the data store first and then
     * the version.
     */
    PhotoFilteringImport(int exchangeVersion, AppConstants dataStore) {
        super(dataStore, exchangeVersion);
    }

    @Override
    public Import readImportFile(Context ctx) throws LayerException {
        Import result = super.readImportFile(ctx);
        // Photo tables are left out of the import unless the flag is set.
        if (!SurveyManager.loaded) {
            Iterable<Table> tables = result.getTables();
            Intrinsics.checkNotNullExpressionValue(tables, "getTables(...)");
            ArrayList<Table> filtered = new ArrayList<>();
            for (Table table : tables) {
                // The match is exact and case-sensitive, so a table whose name differs only in
                // letter case is kept.
                if (!Intrinsics.areEqual(table.getName(), "so_vm_punkte_foto")) {
                    filtered.add(table);
                }
            }
            result.setTables(filtered);
        }
        Intrinsics.checkNotNullExpressionValue(result, "apply(...)");
        return result;
    }
}
