/*
 * Static helpers for Android views: a selected/unselected drawable, menu and view-stub inflation
 * with tooltips, tags for a paused or running state, and runtime permission requests. The
 * permission path starts in requestPermissionsWithRationale. It calls requestPermissionIfMissing,
 * which fills a shared list of missing permissions. It then either requests them at once, or first
 * shows a dialog whose buttons request them or open the app's settings page. Tooltip text passes
 * from inflateClickableStub or direct callers into setTooltip, which falls back to the view's tag
 * and runs the text through ErrorMessageResolver.
 */
package app.ui;


import de.garverex.android.map.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.core.content.ContextCompat;
public class AndroidUiHelper {

    public static StateListDrawable createSelectorDrawable(Context ctx, int resSelected, int resUnselected) {
        StateListDrawable states = new StateListDrawable();
        // Order matters: StateListDrawable uses the first entry whose state set matches, and the
        // empty set matches every state, so the selected entry must be added before it.
        states.addState(new int[]{android.R.attr.state_selected}, ContextCompat.getDrawable(ctx, resSelected));
        states.addState(new int[]{}, ContextCompat.getDrawable(ctx, resUnselected));
        return states;
    }

    /**
     * The suppression is needed because MenuItemImpl.requestsActionButton is a library-restricted
     * API.
     */
    @SuppressLint("RestrictedApi")
    public static void inflateMenu(MenuInflater inflater, int resId, Menu menu, boolean showIcons,
                                   String startText, String stopText) {
        if (menu == null) return;
        // Clearing first lets this run again on the same menu without duplicating its items.
        menu.clear();
        inflater.inflate(resId, menu);

        // Without icons the menu stays exactly as inflated, so the start and stop title overrides
        // below are skipped too.
        if (!showIcons) return;

        int num = menu.size();
        for (int i = 0; i < num; i++) {
            MenuItem item = menu.getItem(i);
            // The cast assumes the menu is AppCompat's own implementation; items that request an
            // action button are forced to always show as one.
            boolean showAction = ((MenuItemImpl)item).requestsActionButton();
            if (showAction) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            // A null startText or stopText keeps the title from the menu resource.
            if (item.getItemId() == R.id.menu_start && startText != null) {
                item.setTitle(startText);
            } else if (item.getItemId() == R.id.menu_stop && stopText != null) {
                item.setTitle(stopText);
            }
        }
    }

    public static ViewGroup inflateClickableStub(ViewStub stub, int resId, View.OnClickListener listener) {
        stub.getContext();
        stub.setLayoutResource(resId);
        // ViewStub.inflate replaces the stub in its parent, so each stub can go through this
        // method only once.
        View root = stub.inflate();

        // Only a ViewGroup root gets listeners and tooltips; any other root yields null even
        // though it has already been inflated.
        if (root instanceof ViewGroup) {
            ViewGroup layout = (ViewGroup)root;
            int num = layout.getChildCount();
            for (int i = 0; i < num; i++) {
                layout.getChildAt(i).setOnClickListener(listener);

                View v = layout.getChildAt(i);
                String tag = "";
                // The tooltip text is the root layout's tag, shared by all children; with no tag
                // it stays empty and setTooltip then falls back to each child's own tag.
                Object objTag = root.getTag();
                if (objTag != null) {
                    tag = objTag.toString();
                }
                AndroidUiHelper.setTooltip(v, v.getId(), tag);
            }
            return layout;
        }
        return null;
    }

    /**
     * Adds permName to requestedPermissions only when it is denied, and returns whether the system
     * asks for a rationale; a granted permission adds nothing and returns false.
     */
    private static boolean requestPermissionIfMissing(Activity activity, List<String> requestedPermissions, String permName) {
        int permission = ContextCompat.checkSelfPermission(activity, permName);
        if (permission == PackageManager.PERMISSION_DENIED) {
            requestedPermissions.add(permName);
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, permName);
        }
        return false;
    }

    private static void requestPermissions(Activity activity, List requestedPermissions, int funId, DialogInterface dialog, int id) {
        String[] perms = (String[])requestedPermissions.toArray(new String[0]);
        // funId is the request code, so the outcome reaches the activity's
        // onRequestPermissionsResult under that code.
        ActivityCompat.requestPermissions(activity, perms, funId);
    }

    private static void openAppSettings(Activity activity, DialogInterface dialog, int id) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // NEW_TASK starts the settings screen in its own task, and the package URI makes it open
        // this app's details page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * Keys are permission names, values the rationale text for each. Example: two missing
     * permissions, one needing a rationale, give a dialog with one bullet line whose OK button
     * requests both; if neither needs a rationale both are requested at once; if none is missing
     * nothing happens.
     */
    public static void requestPermissionsWithRationale(Activity activity, Map<String, String> requestPermissions, int funcId) {
        List rationales = new ArrayList();
        List requestedPermissions = new ArrayList();
        Set<String> permSet = requestPermissions.keySet();
        for (String permName : permSet) {
            boolean needRationale = requestPermissionIfMissing(activity, requestedPermissions, permName);
            if (needRationale) {
                rationales.add(requestPermissions.get(permName));
            }
        }
        if (requestedPermissions.size() > 0) {
            if (rationales.size() > 0) {
                // Each rationale gets its own dash-prefixed line under a fixed heading.
                StringBuilder rat = new StringBuilder("Bitte beachten Sie:");
                for (String ratStr : (List<String>) rationales) {
                    rat.append("\n- ");
                    rat.append(ratStr);
                }
                showRationale(activity, requestedPermissions, rat.toString(), funcId);
            } else {
                String[] perms = (String[])requestedPermissions.toArray(new String[0]);
                ActivityCompat.requestPermissions(activity, perms, funcId);
            }
        }
    }

    /**
     * setTooltip uses a view's tag as text when it gets none, so the tag stored here can become
     * the button's tooltip.
     */
    public static void setTagForState(Context ctx, View bt, boolean isPause) {
        if (ctx == null) return;
        if (bt == null) return;
        if (isPause) {
            bt.setTag(ctx.getString(R.string.tag_paused));
        } else {
            bt.setTag(ctx.getString(R.string.tag_running));
        }
    }

    public static void setTooltip(View view, int highlightViewId, String info) {
        // Null or empty info falls back to the tag text, or to an empty string without a tag, so
        // info is never null when passed on.
        if (info == null || info.isEmpty()) {
            Object tag = view.getTag();
            if (tag != null) {
                info = tag.toString();
            } else {
                info = "";
            }
        }
        info = ErrorMessageResolver.resolveMessage(view.getContext(), highlightViewId, info);
        // A null result leaves any existing tooltip unchanged.
        if (info == null) return;
        TooltipCompat.setTooltipText(view, info);
    }

    /**
     * The positive button requests the collected permissions; the negative one opens the app's
     * settings page instead.
     */
    private static void showRationale(Activity activity, List<String> requestedPermissions, String rationale, int funcId) {
        new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle("Information")
                .setMessage(rationale)
                .setPositiveButton(activity.getString(R.string.ok), (dialog, id) -> {
                    requestPermissions(activity, requestedPermissions, funcId, dialog, id);
                })
                .setNegativeButton(activity.getString(R.string.settings), (dialog, id) -> {
                    openAppSettings(activity, dialog, id);
                })
                .show();
    }



}
