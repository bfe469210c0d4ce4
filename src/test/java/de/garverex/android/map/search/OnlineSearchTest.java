/*
 * Fills the test server with a street module, its structure, a table and three rows. It then
 * reuses SearchFlowTest's offline setup and form helpers with the connection switched to online.
 * The result list must therefore come from the server's rows rather than the local streets table.
 */
package de.garverex.android.map.search;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import app.util.ConnectionManager;

import de.garverex.android.map.R;
import de.garverex.android.map.geonotes.Screens;
import de.garverex.android.map.ui.SearchResultActivity;
import de.garverex.android.map.ui.ServerScreenTest;

import org.junit.Test;

/** The search of SearchFlowTest online: the list comes from the server stand-in, filtered there. */
public class OnlineSearchTest extends ServerScreenTest {

    @Test
    public void onlineSearchReadsFromStandInServer() {
        server.addModule("demo", 1038, "Straßen", false, 1 << 20);
        server.addStructure(1038, 1018, 1, 7, "c0ffee-1018");
        server.addTable(1038, 1018, "so_strassen", "gid", "nr", Integer.class, "name", String.class);
        server.insert(1038, 1018, "so_strassen", 11, "Hauptallee");
        server.insert(1038, 1018, "so_strassen", 12, "Ringweg");
        server.insert(1038, 1018, "so_strassen", 13, "Am Hauptbahnhof");
        SearchFlowTest flow = new SearchFlowTest();
        flow.offlineSearch();
        // Online mode is set only after offlineSearch, which itself forces OFFLINE. The finally
        // block resets the mode to null so later tests see no leftover mode.
        ConnectionManager.setMode(context, APP_ID, ConnectionManager.ConnectionMode.ONLINE);
        try {
            SearchResultActivity list = flow.results(flow.search(flow.openForm(), "Haupt"));
            ListView view = list.findViewById(R.id.search_result_list);
            Screens.await(() -> view.getAdapter() != null && view.getAdapter().getCount() == 2);
            // Only the two server names containing "Haupt" arrive. The local matches, Hauptstraße
            // and Hauptweg, would give different titles.
            assertEquals("Am Hauptbahnhof|Hauptallee", SearchFlowTest.titles(view));
        } finally {
            ConnectionManager.setMode(context, APP_ID, (ConnectionManager.ConnectionMode) null);
        }
    }
}
