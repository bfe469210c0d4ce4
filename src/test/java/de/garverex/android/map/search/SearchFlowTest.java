/*
 * Drives the search form and the result list with Robolectric over a local table of three streets.
 * Before each test, offlineSearch builds that table, defines the "Straßen" search with one text
 * field, stores it in the task under LOCAL_SEARCHES, switches to offline mode and forgets any
 * stored search. The helpers openForm, search, submit and results start the screens and return
 * what each one started. The tests check the filters and result codes these screens produce, the
 * result list stored in AttributeRegistry, restoring of a stored search, sub searches and blocked
 * screens.
 */
package de.garverex.android.map.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import app.feature.FeatureSchema;
import app.feature2.FeatureProvider;
import app.feature2.FeatureRequest;
import app.util.ConnectionManager;
import app.util.ModelLoader;

import de.garverex.android.map.R;
import de.garverex.android.map.geonotes.Screens;
import de.garverex.android.map.ui.SearchActivity;
import de.garverex.android.map.ui.SearchResultActivity;
import de.garverex.riwajump.model.TaskModel;
import de.garverex.riwajump.model.search.FieldInputModel;
import de.garverex.riwajump.model.search.ListInputModel;
import de.garverex.riwajump.model.search.SubSearchModel;
import de.garverex.riwajump.model.search.RootSearchModel;
import de.garverex.riwajump.model.search.SearchCollectionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import search.SearchConverter;
import search.SearchOption;

/** Search form and result list as the map's search button opens them, over an offline table. */
@RunWith(RobolectricTestRunner.class)
public class SearchFlowTest {

    /**
     * App id sent with every intent; it also keys the stored task, the connection mode, the
     * attribute registry and the stored search.
     */
    static final String APP = "map.0";
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Tests change this model after offlineSearch has stored it, and their assertions expect the
     * form to use the changed values.
     */
    RootSearchModel streets;

    @Before
    public void offlineSearch() {
        // Its store key is the datastore that streets names below, so the search reads these rows.
        FeatureProvider store = new FeatureProvider(APP, "1038_1018", true);
        FeatureSchema schema = new FeatureSchema();
        schema.setSchemaName("so_strassen");
        schema.addAttribute("nr", Integer.class);
        schema.addAttribute("name", String.class);
        schema.addAttribute("geom", Geometry.class);
        store.createFeatureStore(ctx, schema);
        // "Haupt" matches streets 1 and 3 and "Bahn" matches only street 2; the points are the
        // geometries returned for a chosen result.
        street(store, 1, "Hauptstraße", 10, 20);
        street(store, 2, "Bahnweg", 30, 40);
        street(store, 3, "Hauptweg", 50, 60);

        streets = new RootSearchModel();
        streets.setName("Straßen");
        streets.setDatastore("1038_1018");
        streets.setDatatypeName("so_strassen");
        // nr becomes each ResultItem's key and name its title; the scale of 500 comes back with a
        // chosen result.
        streets.setKeyAttribute("nr");
        streets.setValueAttribute("name");
        streets.setAttributes(new String[] {"nr", "name"});
        streets.setScale(500);
        streets.setLayers(new ArrayList<>());
        // The only text field; its text becomes a like condition on name.
        FieldInputModel name = new FieldInputModel();
        name.setName("Name");
        name.setAttribute("name");
        streets.addInputField(name);
        SearchCollectionModel searches = new SearchCollectionModel();
        searches.addSearch(streets);
        TaskModel task = new TaskModel();
        de.garverex.riwajump.model.LayerManagerModel layers = new de.garverex.riwajump.model.LayerManagerModel();
        layers.setRootcat(new de.garverex.riwajump.model.layerable.CategoryModel());
        task.setLayerManager(layers);
        task.getBlackboard().put("LOCAL_SEARCHES", searches);
        ModelLoader.storeTask(ctx, APP, task);
        // Offline mode makes the search read the local rows inserted above.
        ConnectionManager.setMode(ctx, APP, ConnectionManager.ConnectionMode.OFFLINE);
        // Without this, a search submitted by an earlier test would be preselected when openForm
        // runs.
        SearchConverter.clearStoredSearch(APP);
    }

    /**
     * Inserts one street row with a point geometry at (x, y).
     */
    static void street(FeatureProvider store, int nr, String name, double x, double y) {
        Map<String, Object> row = new HashMap<>();
        row.put("nr", nr);
        row.put("name", name);
        row.put("geom", new GeometryFactory().createPoint(new Coordinate(x, y)));
        store.insertRow(RuntimeEnvironment.getApplication(), "so_strassen", row);
    }

    /** CompoundMapView.openSearch without a stored result list. */
    SearchActivity openForm() {
        // Clears the form's launch block, which would otherwise finish the form at once (see
        // blockedScreensFinishUntilUnlocked).
        SearchActivity.unlockSearch();
        Intent intent = new Intent(ctx, SearchActivity.class).putExtra("de.garverex.intent.extra.appid", APP);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    Intent search(SearchActivity form, String text) {
        Spinner models = form.findViewById(R.id.search_models);
        // what the spinner reports when the user picks the search
        models.setSelection(0);
        models.getOnItemSelectedListener().onItemSelected(models, null, 0, 0);
        // The inputs of the chosen search are built after the choice; the wait keeps the text from
        // going to an empty layout.
        Screens.await(() -> ((LinearLayout) form.findViewById(R.id.search_inputs)).getChildCount() > 0);
        return submit(form, text);
    }

    Intent submit(SearchActivity form, String text) {
        LinearLayout inputs = form.findViewById(R.id.search_inputs);
        // Every text input gets the same text, and list inputs keep their selection.
        for (int i = 0; i < inputs.getChildCount(); i++) {
            if (inputs.getChildAt(i) instanceof EditText) {
                ((EditText) inputs.getChildAt(i)).setText(text);
            }
        }
        form.findViewById(R.id.search_button).performClick();
        // Null when the click started nothing, as for blank input in
        // emptyInputShowsHintAndStartsNothing.
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(form).getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    SearchResultActivity results(Intent intent) {
        // setup runs create, start and resume, which starts loading the results.
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        return activity;
    }

    @Test
    public void formSearchStartsResultScreenWithLikeCondition() {
        SearchActivity form = openForm();
        Spinner models = form.findViewById(R.id.search_models);
        // The one search plus SearchConverter.NULL_MODEL, which is preselected at position 1 while
        // no search is stored.
        assertEquals(2, models.getCount());
        assertSame(SearchConverter.NULL_MODEL, models.getItemAtPosition(1));
        assertEquals(1, models.getSelectedItemPosition());

        Intent started = search(form, "Haupt");
        assertEquals(SearchResultActivity.class.getName(), started.getComponent().getClassName());
        FeatureRequest request = (FeatureRequest) started.getSerializableExtra("de.garverex.search.querydata");
        // Text input becomes a substring match: "Haupt" gives '%Haupt%'.
        assertEquals("name like '%Haupt%'", request.getFilter());
        assertEquals("Straßen", ((RootSearchModel) started.getSerializableExtra("de.garverex.search.rootsearch")).getName());
    }

    @Test
    public void searchNamingNoAttributesTitlesResultsByTheirColumns() {
        // the request then asks for all columns ("*")
        streets.setValueAttribute(null);
        // With neither a value attribute nor attributes, ResultLoader titles each row from all its
        // columns without geom, which gives "1 Hauptstraße".
        streets.setAttributes(new String[0]);
        ListView view = results(search(openForm(), "Haupt")).findViewById(R.id.search_result_list);
        // Results load in the background, so the test waits for the adapter before asserting.
        Screens.await(() -> view.getAdapter() != null && view.getAdapter().getCount() == 2);
        assertEquals("1 Hauptstraße|3 Hauptweg", titles(view));
    }

    @Test
    public void resultsListedAndTapReturnsGeometryThroughForm() {
        SearchActivity form = openForm();
        Intent started = search(form, "Haupt");
        SearchResultActivity list = results(started);
        ListView view = list.findViewById(R.id.search_result_list);
        Screens.await(() -> view.getAdapter() != null && view.getAdapter().getCount() == 2);
        // Sorted by title, so Hauptstraße comes before Hauptweg.
        assertEquals("Hauptstraße", ((search.ResultItem<?, ?>) view.getAdapter().getItem(0)).getTitle().toString());

        // Position 1 is Hauptweg, whose point is (50 60).
        shadowOf(view).performItemClick(1);
        Screens.await(list::isFinishing);
        // 5 is the code for a chosen result; the result intent carries its geometry and the
        // search's scale.
        assertEquals(5, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("POINT (50 60)", ((Geometry) result.getSerializableExtra("de.garverex.search.result.geometry")).toText());
        assertEquals(500, result.getIntExtra("de.garverex.search.result.scale", 0));

        // Given the list's result, the form finishes with the same code.
        shadowOf(form).receiveResult(started, 5, result);
        assertTrue(form.isFinishing());
        assertEquals(5, shadowOf(form).getResultCode());
    }

    @Test
    public void lastResultModeReshowsStoredListAndNewSearchReturns3() {
        // The first list stores its items under the last-result attribute, which the second screen
        // shows.
        SearchResultActivity first = results(search(openForm(), "Haupt"));
        ListView view = first.findViewById(R.id.search_result_list);
        Screens.await(() -> view.getAdapter() != null && view.getAdapter().getCount() == 2);

        // CompoundMapView.openSearch with a stored result list
        SearchResultActivity.unlockResults();
        Intent again = new Intent(ctx, SearchResultActivity.class)
                .putExtra("de.garverex.intent.extra.appid", APP)
                .putExtra("de.garverex.search.show_last_result", true);
        SearchResultActivity last = results(again);
        ListView lastView = last.findViewById(R.id.search_result_list);
        // No load is awaited: the stored list is shown at once, under the last-result title.
        assertEquals(2, lastView.getAdapter().getCount());
        assertEquals(ctx.getString(R.string.search_last_result_title), last.getSupportActionBar().getTitle());

        // The new-search menu ends with code 3 and drops the stored list, so the next start finds
        // nothing to show.
        Screens.clickMenu(last, R.id.search_result_new);
        assertEquals(3, shadowOf(last).getResultCode());
        assertNull(app.util.AttributeRegistry.getOrCreate(APP).getAttribute("de.garverex.search.last_result"));
        // nothing stored: the screen cancels
        SearchResultActivity none = results(again);
        assertTrue(none.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
    }

    @Test
    public void emptyInputShowsHintAndStartsNothing() {
        SearchActivity form = openForm();
        // Blank text counts as no input: a hint toast appears and no screen starts.
        assertNull(search(form, "  "));
        assertEquals(ctx.getString(R.string.search_enter_value), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noResultsReturns4() {
        SearchActivity form = openForm();
        SearchResultActivity list = results(search(form, "Gibtsnicht"));
        Screens.await(list::isFinishing);
        // An empty result ends with code 4 and a toast.
        assertEquals(4, shadowOf(list).getResultCode());
        assertEquals(ctx.getString(R.string.search_nothing_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importRequestsCarryDatastoreAndAllSearchAttributes() {
        streets.setAttributes(new String[] {"strasse"});
        // A datastore key with three parts sets the module, structure and sub index; the search's
        // own attributes come before the added key and value attributes.
        streets.setDatastore("1038_1018_2");
        FeatureRequest root = SearchConverter.createRequest(streets);
        assertEquals(Integer.valueOf(1038), root.getModuleKey());
        assertEquals(Integer.valueOf(1018), root.getStructureKey());
        assertEquals(Integer.valueOf(2), root.getSubIndex());
        assertEquals("so_strassen", root.getTypeName());
        assertEquals(java.util.Arrays.asList("strasse", "nr", "name"), java.util.Arrays.asList(root.getAttributes()));

        de.garverex.riwajump.model.search.SubSearchModel houses = new de.garverex.riwajump.model.search.SubSearchModel();
        houses.setDatatypeName("so_haeuser");
        houses.setKeyAttribute("hnr");
        houses.setValueAttribute("label");
        houses.setLinkAttribute("strasse_nr");
        houses.setAttributes(new String[] {"label"});
        // A sub search request takes the key passed in and adds its key and link attributes after
        // its own attributes.
        FeatureRequest sub = SearchConverter.buildRequest("1038_1019", houses);
        assertEquals("1038_1019", sub.getKey());
        assertEquals(java.util.Arrays.asList("label", "hnr", "strasse_nr"), java.util.Arrays.asList(sub.getAttributes()));
        // With no attributes of its own, the request asks for "*" and adds neither the key nor the
        // link attribute.
        houses.setAttributes(new String[0]);
        assertEquals(java.util.Arrays.asList("*"), java.util.Arrays.asList(SearchConverter.buildRequest("1038_1019", houses).getAttributes()));
    }

    @Test
    public void addConditionSkipsEmptyQuotesStringsAndJoins() {
        FeatureRequest request = SearchConverter.createRequest(streets);
        // An empty value adds no condition, so the filter stays null.
        SearchConverter.addCondition(ctx, APP, request, "1038_1018", "name", "", true);
        assertNull(request.getFilter());
        // With false, values are compared by =; the quote in the string is doubled, the number
        // stays unquoted, and both conditions are joined by and.
        SearchConverter.addCondition(ctx, APP, request, "1038_1018", "name", "O'Brien", false);
        SearchConverter.addCondition(ctx, APP, request, "1038_1018", "nr", 7, false);
        assertEquals("name = 'O''Brien' and nr = 7", request.getFilter());
    }
    /** A list input on the street number (options read from the streets table). */
    ListInputModel numberInput() {
        // The options come from so_strassen, with nr as each option's value and name as its label.
        ListInputModel input = new ListInputModel();
        input.setName("Nummer");
        input.setAttribute("nr");
        input.setDatatypeName("so_strassen");
        input.setKeyAttribute("nr");
        input.setValueAttribute("name");
        streets.addInputField(input);
        return input;
    }

    /**
     * Returns null until the list input has been built.
     */
    static Spinner listInput(SearchActivity form) {
        LinearLayout inputs = form.findViewById(R.id.search_inputs);
        for (int i = 0; i < inputs.getChildCount(); i++) {
            if (inputs.getChildAt(i) instanceof Spinner) {
                return (Spinner) inputs.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Runs main-looper tasks for the given time, so an answer that arrives late would still be
     * delivered before the test checks.
     */
    static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void listInputOptionsStartWithNoChoiceAndStoredSearchIsRestored() {
        numberInput();
        SearchActivity form = openForm();
        Spinner models = form.findViewById(R.id.search_models);
        models.setSelection(0);
        models.getOnItemSelectedListener().onItemSelected(models, null, 0, 0);
        // 4 options: an empty no-choice entry, then the three streets sorted by name.
        Screens.await(() -> listInput(form) != null && listInput(form).getCount() == 4);
        assertEquals(0, listInput(form).getSelectedItemPosition());
        Spinner numbers = listInput(form);
        assertEquals("", numbers.getItemAtPosition(0).toString());
        assertNull(((SearchOption<?, ?>) numbers.getItemAtPosition(0)).getValue());
        assertEquals("Bahnweg", numbers.getItemAtPosition(1).toString());
        assertEquals("Hauptstraße", numbers.getItemAtPosition(2).toString());

        // Position 2 is Hauptstraße, street 1, hence nr = 1 in the filter.
        numbers.setSelection(2);
        Intent started = submit(form, "Haupt");
        String filter = ((FeatureRequest) started.getSerializableExtra("de.garverex.search.querydata")).getFilter();
        // Checked by containment, since the order of the conditions is not asserted.
        assertTrue(filter, filter.contains("nr = 1") && filter.contains("name like '%Haupt%'") && filter.contains(" and "));

        // the next start preselects the stored search and restores its text and list position
        SearchActivity again = openForm();
        Spinner againModels = again.findViewById(R.id.search_models);
        // The stored search is preselected at position 0 instead of the placeholder.
        assertEquals(0, againModels.getSelectedItemPosition());
        Screens.await(() -> listInput(again) != null && listInput(again).getCount() == 4);
        assertEquals(2, listInput(again).getSelectedItemPosition());
        LinearLayout inputs = again.findViewById(R.id.search_inputs);
        EditText text = null;
        for (int i = 0; i < inputs.getChildCount(); i++) {
            if (inputs.getChildAt(i) instanceof EditText) {
                text = (EditText) inputs.getChildAt(i);
            }
        }
        assertEquals("Haupt", text.getText().toString());

        // the clear menu empties the inputs
        Screens.clickMenu(again, R.id.search_clear);
        assertEquals("", text.getText().toString());
        assertEquals(0, listInput(again).getSelectedItemPosition());
    }

    @Test
    public void cancelledInputLoaderDeliversNothing() {
        numberInput();
        SearchActivity form = openForm();
        Spinner models = form.findViewById(R.id.search_models);
        // Choosing the search starts loading the list options.
        models.getOnItemSelectedListener().onItemSelected(models, null, 0, 0);
        // the placeholder is chosen while the options still load: the late answer must not reach
        // the discarded form
        models.getOnItemSelectedListener().onItemSelected(models, null, 1, 1);
        idleFor(300);
        // No spinner means the options that loaded after the placeholder was chosen were dropped.
        assertNull(listInput(form));
    }

    /** Sub search "Häuser" (table so_haeuser, linked by strasse_nr) under the streets search. */
    void houses() {
        // Same datastore as the streets, so the sub search reads from it.
        FeatureProvider store = new FeatureProvider(APP, "1038_1018", true);
        FeatureSchema schema = new FeatureSchema();
        schema.setSchemaName("so_haeuser");
        schema.addAttribute("hnr", Integer.class);
        schema.addAttribute("label", String.class);
        schema.addAttribute("strasse_nr", Integer.class);
        schema.addAttribute("geom", Geometry.class);
        store.createFeatureStore(ctx, schema);
        // Houses 7 and 8 belong to street 1 and house 9 to street 2, so only Hauptstraße has
        // houses among the "Haupt" results.
        house(store, 7, "Hauptstraße 3", 1, 12, 22);
        house(store, 8, "Hauptstraße 1", 1, 11, 21);
        house(store, 9, "Bahnweg 5", 2, 31, 41);
        SubSearchModel houses = new SubSearchModel();
        houses.setName("Häuser");
        houses.setDatatypeName("so_haeuser");
        houses.setKeyAttribute("hnr");
        houses.setValueAttribute("label");
        houses.setLinkAttribute("strasse_nr");
        houses.setAttributes(new String[] {"label"});
        streets.setSubSearches(java.util.Collections.singletonList(houses));
    }

    void house(FeatureProvider store, int hnr, String label, int street, double x, double y) {
        Map<String, Object> row = new HashMap<>();
        row.put("hnr", hnr);
        row.put("label", label);
        row.put("strasse_nr", street);
        row.put("geom", new GeometryFactory().createPoint(new Coordinate(x, y)));
        store.insertRow(ctx, "so_haeuser", row);
    }

    static String titles(ListView view) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Titles joined by "|" in adapter order.
            sb.append(sb.length() > 0 ? "|" : "").append(((search.ResultItem<?, ?>) view.getAdapter().getItem(i)).getTitle());
        }
        return sb.toString();
    }

    @Test
    public void listSearchExpandsCollapsesAndResolvesSubItems() {
        houses();
        SearchResultActivity list = results(search(openForm(), "Haupt"));
        ListView view = list.findViewById(R.id.search_result_list);
        Screens.await(() -> view.getAdapter() != null && view.getAdapter().getCount() == 2);

        // Tapping Hauptstraße inserts its two houses, sorted by label, below it and adds them to
        // the stored list.
        shadowOf(view).performItemClick(0);
        Screens.await(() -> view.getAdapter().getCount() == 4);
        assertEquals("Hauptstraße|Hauptstraße 1|Hauptstraße 3|Hauptweg", titles(view));
        java.util.List<?> stored = (java.util.List<?>) app.util.AttributeRegistry.getOrCreate(APP).getAttribute("de.garverex.search.last_result");
        assertEquals(4, stored.size());

        // tapped again, the sub items go from the list and from the stored result
        shadowOf(view).performItemClick(0);
        Screens.await(() -> view.getAdapter().getCount() == 2);
        assertEquals("Hauptstraße|Hauptweg", titles(view));
        // The stored list shrinks too, through the same reference read before, so the screen
        // changes that stored object itself.
        assertEquals(2, stored.size());

        // Hauptweg has no houses: only a toast, and the list stays at 2.
        shadowOf(view).performItemClick(1);
        Screens.await(() -> ctx.getString(R.string.search_no_more_entries).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, view.getAdapter().getCount());

        shadowOf(view).performItemClick(0);
        Screens.await(() -> view.getAdapter().getCount() == 4);
        // After expanding again, position 1 is house 8, "Hauptstraße 1", at (11 21).
        shadowOf(view).performItemClick(1);
        Screens.await(list::isFinishing);
        assertEquals(5, shadowOf(list).getResultCode());
        assertEquals("POINT (11 21)", ((Geometry) shadowOf(list).getResultIntent()
                .getSerializableExtra("de.garverex.search.result.geometry")).toText());
    }

    @Test
    public void singleResultOpensAtOnceUnlessItHasNoGeometry() {
        // A single result with a geometry is chosen without showing the list, and no list is
        // stored.
        SearchResultActivity list = results(search(openForm(), "Bahn"));
        Screens.await(list::isFinishing);
        assertEquals(5, shadowOf(list).getResultCode());
        assertNull(app.util.AttributeRegistry.getOrCreate(APP).getAttribute("de.garverex.search.last_result"));

        Map<String, Object> row = new HashMap<>();
        row.put("nr", 4);
        row.put("name", "Leerweg");
        // A street without a geom value.
        new FeatureProvider(APP, "1038_1018", true).insertRow(ctx, "so_strassen", row);
        SearchResultActivity empty = results(search(openForm(), "Leer"));
        Screens.await(() -> ctx.getString(R.string.search_no_geometry).equals(ShadowToast.getTextOfLatestToast()));
        // A single result without a geometry keeps the screen open and shows a toast.
        assertTrue(!empty.isFinishing());
    }

    @Test
    public void chosenResultOpensTheMapAtTheSearchScale() {
        // The initial view lies far from the streets, so reaching (30 40) shows that the map
        // moved.
        org.locationtech.jts.geom.Envelope initial = new org.locationtech.jts.geom.Envelope(10000, 14000, 10000, 13000);
        ModelLoader.getCachedTask(APP).getBlackboard().put("INITIAL_VIEW", initial);
        // no earlier result list (the search button would show it) and no earlier map section
        app.util.AttributeRegistry.getOrCreate(APP).remove("de.garverex.search.last_result");
        app.util.AttributeRegistry.getOrCreate(APP).remove("de.garverex.board.lastenvelope");
        de.garverex.android.map.ui.MapActivity map = Robolectric.buildActivity(de.garverex.android.map.ui.MapActivity.class).setup().get();
        app.render.MapViewport viewport = map.getMapView().getViewport();
        // The map must show its initial view before the search starts.
        Screens.await(() -> viewport.getEnvelope().intersects(initial));
        map.findViewById(R.id.search).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult formStart = shadowOf(map).getNextStartedActivityForResult();
        SearchActivity form = Robolectric.buildActivity(SearchActivity.class, formStart.intent).setup().get();
        Intent started = search(form, "Bahn");
        SearchResultActivity list = results(started);
        Screens.await(list::isFinishing);
        // Results are passed up by hand: from the list to the form, then from the form to the map.
        shadowOf(form).receiveResult(started, 5, shadowOf(list).getResultIntent());
        shadowOf(map).receiveResult(formStart.intent, 5, shadowOf(form).getResultIntent());

        // The map section now contains Bahnweg's point, at the search scale of 500 within 5.
        Screens.await(() -> viewport.getEnvelope().contains(30, 40) && viewport.getEnvelope().getWidth() > 0);
        assertEquals(500, viewport.getMapScale(), 5);
    }

    @Test
    public void leavingTheResultsDropsTheListAndClosesTheForm() {
        // Each pair holds a menu id (0 for back) and the expected code: close cancels, up gives 6
        // and back gives 2.
        int[][] exits = {{R.id.search_result_close, android.app.Activity.RESULT_CANCELED}, {android.R.id.home, 6}, {0, 2}};
        for (int[] exit : exits) {
            SearchActivity form = openForm();
            Intent started = search(form, "Haupt");
            SearchResultActivity list = results(started);
            ListView view = list.findViewById(R.id.search_result_list);
            Screens.await(() -> view.getAdapter() != null && view.getAdapter().getCount() == 2);
            if (exit[0] == 0) {
                list.onBackPressed();
            } else {
                list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(exit[0]));
            }
            assertTrue(list.isFinishing());
            assertEquals(exit[1], shadowOf(list).getResultCode());
            // Every way out drops the stored list.
            assertNull(app.util.AttributeRegistry.getOrCreate(APP).getAttribute("de.garverex.search.last_result"));
            shadowOf(form).receiveResult(started, exit[1], null);
            // cancel and up close the form, back returns to it
            assertEquals(exit[0] != 0, form.isFinishing());
        }
    }

    @Test
    public void formUpAndBackForgetTheStoredSearch() {
        SearchActivity form = openForm();
        search(form, "Haupt");
        // Submitting stores the search; both up and back forget it along with its stored text.
        assertTrue(SearchConverter.isStoredSearch(APP, streets));
        form.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertEquals(6, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
        assertTrue(!SearchConverter.isStoredSearch(APP, streets));

        SearchActivity back = openForm();
        search(back, "Haupt");
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertTrue(!SearchConverter.isStoredSearch(APP, streets));
        assertNull(SearchConverter.getStoredText(APP, "name"));
    }

    @Test
    public void blockedScreensFinishUntilUnlocked() throws Exception {
        // The static block flags are saved and restored in finally, so later tests start
        // unblocked.
        java.lang.reflect.Field form = SearchActivity.class.getDeclaredField("launchBlocked");
        java.lang.reflect.Field list = SearchResultActivity.class.getDeclaredField("resultBlocked");
        form.setAccessible(true);
        list.setAccessible(true);
        Object formBlocked = form.get(null);
        Object listBlocked = list.get(null);
        try {
            form.set(null, true);
            list.set(null, true);
            Intent intent = new Intent(ctx, SearchActivity.class).putExtra("de.garverex.intent.extra.appid", APP);
            SearchActivity blocked = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
            assertTrue(blocked.isFinishing());
            assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(blocked).getResultCode());
            SearchResultActivity blockedList = results(new Intent(ctx, SearchResultActivity.class)
                    .putExtra("de.garverex.intent.extra.appid", APP).putExtra("de.garverex.search.show_last_result", true));
            assertTrue(blockedList.isFinishing());
            // A blocked list screen finishes without setting an item click listener.
            assertNull(((ListView) blockedList.findViewById(R.id.search_result_list)).getOnItemClickListener());
        } finally {
            form.set(null, formBlocked);
            list.set(null, listBlocked);
        }
    }
}
