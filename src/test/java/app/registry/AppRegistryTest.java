/*
 * Checks how AppRegistry splits the answer to a runtime permission request between its two
 * callbacks, under Robolectric. A fragment builds the registry in onCreate and records each
 * callback in order as a string in its calls list. The test first answers a camera request as
 * denied through the activity's result callback. It then grants the permission on the shadow
 * application, requests again and idles the main looper before reading the calls.
 */
package app.registry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Every answered permission is reported; only a granted one is handed on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppRegistryTest {

    /**
     * Hosts the registry in a fragment, because the registry is built from a fragment; it exists
     * only after the fragment has been added and created.
     */
    public static class PermissionFragment extends Fragment {
        /**
         * Keeps callback order: the first callback adds "permission=granted", the second adds
         * "granted permission", so one list assertion checks both content and order.
         */
        final List<String> calls = new ArrayList<>();
        AppRegistry registry;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The callbacks are Kotlin function types, so each lambda must return Unit.INSTANCE.
            registry = new AppRegistry(this,
                    (permission, granted) -> {
                        calls.add(permission + "=" + granted);
                        return Unit.INSTANCE;
                    },
                    permission -> {
                        calls.add("granted " + permission);
                        return Unit.INSTANCE;
                    });
        }
    }

    @Test
    public void deniedIsReportedGrantedIsAlsoHandedOn() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        PermissionFragment fragment = new PermissionFragment();
        // commitNow runs onCreate before it returns, so registry is set when handleRequest is
        // called below.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "permissions").commitNow();

        fragment.registry.handleRequest(new String[]{Manifest.permission.CAMERA});
        // Robolectric records the request without answering it, so the test replays a denied
        // answer with the recorded request code and permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(Manifest.permission.CAMERA + "=false"), fragment.calls);

        fragment.calls.clear();
        // The permission is now already held when the second request is made.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        fragment.registry.handleRequest(new String[]{Manifest.permission.CAMERA});
        // Runs the tasks queued on the main looper so that any posted answer reaches the callbacks
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Manifest.permission.CAMERA + "=true", "granted " + Manifest.permission.CAMERA),
                fragment.calls);
    }
}
