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

/** Search form and result list as the map's search button opens them, over an offline table. */
@RunWith(RobolectricTestRunner.class)
public class SearchFlowTest {

    static final String APP = "map.0";
    final Context ctx = RuntimeEnvironment.getApplication();
    RootSearchModel streets;

    @Before
    public void offlineSearch() {
        FeatureProvider store = new FeatureProvider(APP, "1038_1018", true);
        FeatureSchema schema = new FeatureSchema();
        schema.setSchemaName("so_strassen");
        schema.addAttribute("nr", Integer.class);
        schema.addAttribute("name", String.class);
        schema.addAttribute("geom", Geometry.class);
        store.createFeatureStore(ctx, schema);
        street(store, 1, "Hauptstraße", 10, 20);
        street(store, 2, "Bahnweg", 30, 40);
        street(store, 3, "Hauptweg", 50, 60);

        streets = new RootSearchModel();
        streets.setName("Straßen");
        streets.setDatastore("1038_1018");
        streets.setDatatypeName("so_strassen");
        streets.setKeyAttribute("nr");
        streets.setValueAttribute("name");
        streets.setAttributes(new String[] {"nr", "name"});
        streets.setScale(500);
        streets.setLayers(new ArrayList<>());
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
        ConnectionManager.setMode(ctx, APP, ConnectionManager.ConnectionMode.OFFLINE);
        SearchConverter.clearStoredSearch(APP);
    }

    static void street(FeatureProvider store, int nr, String name, double x, double y) {
        Map<String, Object> row = new HashMap<>();
        row.put("nr", nr);
        row.put("name", name);
        row.put("geom", new GeometryFactory().createPoint(new Coordinate(x, y)));
        store.insertRow(RuntimeEnvironment.getApplication(), "so_strassen", row);
    }

    /** CompoundMapView.openSearch without a stored result list. */
    SearchActivity openForm() {
        SearchActivity.unlockSearch();
        Intent intent = new Intent(ctx, SearchActivity.class).putExtra("de.garverex.intent.extra.appid", APP);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    Intent search(SearchActivity form, String text) {
        Spinner models = form.findViewById(R.id.search_models);
        // what the spinner reports when the user picks the search
        models.setSelection(0);
        models.getOnItemSelectedListener().onItemSelected(models, null, 0, 0);
        Screens.await(() -> ((LinearLayout) form.findViewById(R.id.search_inputs)).getChildCount() > 0);
        LinearLayout inputs = form.findViewById(R.id.search_inputs);
        for (int i = 0; i < inputs.getChildCount(); i++) {
            if (inputs.getChildAt(i) instanceof EditText) {
                ((EditText) inputs.getChildAt(i)).setText(text);
            }
        }
        form.findViewById(R.id.search_button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(form).getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    SearchResultActivity results(Intent intent) {
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        return activity;
    }

    @Test
    public void formSearchStartsResultScreenWithLikeCondition() {
        SearchActivity form = openForm();
        Spinner models = form.findViewById(R.id.search_models);
        assertEquals(2, models.getCount());
        assertSame(SearchConverter.NULL_MODEL, models.getItemAtPosition(1));
        assertEquals(1, models.getSelectedItemPosition());

        Intent started = search(form, "Haupt");
        assertEquals(SearchResultActivity.class.getName(), started.getComponent().getClassName());
        FeatureRequest request = (FeatureRequest) started.getSerializableExtra("de.garverex.search.querydata");
        assertEquals("name like '%Haupt%'", request.getFilter());
        assertEquals("Straßen", ((RootSearchModel) started.getSerializableExtra("de.garverex.search.rootsearch")).getName());
    }

    @Test
    public void resultsListedAndTapReturnsGeometryThroughForm() {
        SearchActivity form = openForm();
        Intent started = search(form, "Haupt");
        SearchResultActivity list = results(started);
        ListView view = list.findViewById(R.id.search_result_list);
        Screens.await(() -> view.getAdapter() != null && view.getAdapter().getCount() == 2);
        assertEquals("Hauptstraße", ((search.ResultItem<?, ?>) view.getAdapter().getItem(0)).getTitle().toString());

        shadowOf(view).performItemClick(1);
        Screens.await(list::isFinishing);
        assertEquals(5, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("POINT (50 60)", ((Geometry) result.getSerializableExtra("de.garverex.search.result.geometry")).toText());

        shadowOf(form).receiveResult(started, 5, result);
        assertTrue(form.isFinishing());
        assertEquals(5, shadowOf(form).getResultCode());
    }

    @Test
    public void lastResultModeReshowsStoredListAndNewSearchReturns3() {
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
        assertEquals(2, lastView.getAdapter().getCount());
        assertEquals(ctx.getString(R.string.search_last_result_title), last.getSupportActionBar().getTitle());

        Screens.clickMenu(last, R.id.search_result_new);
        assertEquals(3, shadowOf(last).getResultCode());
        assertNull(app.util.AttributeRegistry.getOrCreate(APP).getAttribute("de.garverex.search.last_result"));
    }

    @Test
    public void emptyInputShowsHintAndStartsNothing() {
        SearchActivity form = openForm();
        assertNull(search(form, "  "));
        assertEquals(ctx.getString(R.string.search_enter_value), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noResultsReturns4() {
        SearchActivity form = openForm();
        SearchResultActivity list = results(search(form, "Gibtsnicht"));
        Screens.await(list::isFinishing);
        assertEquals(4, shadowOf(list).getResultCode());
        assertEquals(ctx.getString(R.string.search_nothing_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importRequestsCarryDatastoreAndAllSearchAttributes() {
        streets.setAttributes(new String[] {"strasse"});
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
        FeatureRequest sub = SearchConverter.buildRequest("1038_1019", houses);
        assertEquals("1038_1019", sub.getKey());
        assertEquals(java.util.Arrays.asList("label", "hnr", "strasse_nr"), java.util.Arrays.asList(sub.getAttributes()));
        houses.setAttributes(new String[0]);
        assertEquals(java.util.Arrays.asList("*"), java.util.Arrays.asList(SearchConverter.buildRequest("1038_1019", houses).getAttributes()));
    }

    @Test
    public void addConditionSkipsEmptyQuotesStringsAndJoins() {
        FeatureRequest request = SearchConverter.createRequest(streets);
        SearchConverter.addCondition(ctx, APP, request, "1038_1018", "name", "", true);
        assertNull(request.getFilter());
        SearchConverter.addCondition(ctx, APP, request, "1038_1018", "name", "O'Brien", false);
        SearchConverter.addCondition(ctx, APP, request, "1038_1018", "nr", 7, false);
        assertEquals("name = 'O''Brien' and nr = 7", request.getFilter());
    }
}
