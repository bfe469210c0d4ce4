package de.garverex.android.map.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import de.garverex.android.map.R;
import de.garverex.android.map.services.SyncManagerService;
import de.garverex.android.module.Module;
import de.garverex.android.util.SyncStatusManager.SyncType;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class ObrovexDatamanagementActivityTest extends ServerScreenTest {

    @Test
    public void setsUpAndStartsGeonoteSync() throws Exception {
        server.addModule("demo", 1174, "Geonotizen", false, 1 << 20);
        server.addStructure(1174, 1018, 1, 8, "c0ffee-1018");
        Intent intent = new Intent(context, ObrovexDatamanagementActivity.class).putExtra("de.garverex.intent.extra.appid", APP_ID);
        ObrovexDatamanagementActivity activity = Robolectric.buildActivity(ObrovexDatamanagementActivity.class, intent).setup().get();

        View sync = activity.findViewById(R.id.obrovex_sync_button);
        await(() -> sync.isEnabled() ? sync : null);
        assertTrue(sync.isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.obrovex_progress).getVisibility());
        sync.performClick();
        ShadowLooper.idleMainLooper();

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncManagerService.class.getName(), service.getComponent().getClassName());
        assertEquals(SyncType.SYNC, service.getSerializableExtra(SyncManagerService.EXTRA_TYPE));
        assertEquals("chk_archiv = 0", service.getStringExtra("filter_for_loading_geonotes"));
        ArrayList<Module> modules = service.getParcelableArrayListExtra("selectedMobileModules");
        assertEquals(1174, (int) modules.get(0).getKey());
        assertEquals(SyncManager.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
