/*
 * Reads and drives Compose UI in every attached window without a Compose test rule. windows
 * reflects into WindowManagerGlobal's list of root views and reverses it so that the newest window
 * comes first. roots finds every Compose root in each view tree, and nodes flattens their
 * semantics trees depth-first in that order, so a dialog's button is found before one in the
 * activity behind it. click presses a node and then lets the looper settle. tap only presses, and
 * step runs single tasks while a popup keeps the looper from idling. type fills the first editable
 * field.
 */
package de.garverex.android.applib.backup.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.robolectric.shadows.ShadowLooper;

/** Finds and presses the nodes of the Compose windows on screen (activity, dialogs, popups), newest window first. */
final class ComposeScreen {

    private ComposeScreen() {
    }

    static void idle() {
        // Advances the main looper's clock by 50 ms ten times, 500 ms in all, running each task
        // that falls due, so delayed work such as animations can finish.
        for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            // Copies the list before reversing it, so the window manager's own list keeps its
            // order.
            List<View> list = new ArrayList<>((List<View>) views.get(instance));
            Collections.reverse(list);
            return list;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void roots(View view, List<RootForTest> out) {
        // Keeps searching below a match, so Compose roots nested inside one another are all
        // collected.
        if (view instanceof RootForTest) out.add((RootForTest) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) roots(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** All merged semantics nodes, the newest window's first, each window in tree order. */
    static List<SemanticsNode> nodes() {
        List<RootForTest> roots = new ArrayList<>();
        for (View window : windows()) roots(window, roots);
        List<SemanticsNode> out = new ArrayList<>();
        for (RootForTest root : roots) collect(root.getSemanticsOwner().getRootSemanticsNode(), out);
        return out;
    }

    private static void collect(SemanticsNode node, List<SemanticsNode> out) {
        out.add(node);
        for (SemanticsNode child : node.getChildren()) collect(child, out);
    }

    static String text(SemanticsNode node) {
        SemanticsConfiguration config = node.getConfig();
        // Returns null when the node has no Text property. Otherwise every part is followed by a
        // newline, so "OK" becomes "OK\n", and callers match with contains, not equals.
        if (!config.contains(SemanticsProperties.INSTANCE.getText())) return null;
        StringBuilder text = new StringBuilder();
        for (AnnotatedString part : config.get(SemanticsProperties.INSTANCE.getText())) text.append(part.getText()).append('\n');
        return text.toString();
    }

    static boolean clickable(SemanticsNode node) {
        // Counts any node that has an OnClick action, without checking whether it is enabled.
        return node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick());
    }

    static SemanticsNode find(String text) {
        for (SemanticsNode node : nodes()) {
            String shown = text(node);
            // Takes the first match in newest-window order and returns null when none matches,
            // whereas button throws instead.
            if (shown != null && shown.contains(text)) return node;
        }
        return null;
    }

    /** The newest clickable node whose text holds the given text. */
    static SemanticsNode button(String text) {
        for (SemanticsNode node : nodes()) {
            String shown = text(node);
            if (clickable(node) && shown != null && shown.contains(text)) return node;
        }
        throw new AssertionError("no button " + text);
    }

    static void click(String text) {
        click(button(text));
    }

    static void click(SemanticsNode node) {
        tap(node);
        idle();
    }

    /** Presses the node and leaves the looper alone. */
    @SuppressWarnings("unchecked")
    static void tap(SemanticsNode node) {
        ((AccessibilityAction<Function0<Boolean>>) node.getConfig().get(SemanticsActions.INSTANCE.getOnClick())).getAction().invoke();
    }

    static boolean popupShown() {
        for (SemanticsNode node : nodes()) {
            if (node.getConfig().contains(SemanticsProperties.INSTANCE.getIsPopup())) return true;
        }
        return false;
    }

    /** Runs the main looper's tasks one by one until the condition holds (a shown popup keeps the looper from idling). */
    static void step(BooleanSupplier done) {
        // Runs at most 5000 tasks, checking the condition before each one, then fails if the
        // condition still does not hold.
        for (int i = 0; i < 5000 && !done.getAsBoolean(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue("looper never reached the state", done.getAsBoolean());
    }

    /** Buttons without a text (icons; the rows' check boxes have no button role), in tree order. */
    static List<SemanticsNode> iconButtons() {
        List<SemanticsNode> out = new ArrayList<>();
        for (SemanticsNode node : nodes()) {
            if (clickable(node) && text(node) == null && node.getConfig().contains(SemanticsProperties.INSTANCE.getRole())) out.add(node);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static void type(String text) {
        for (SemanticsNode node : nodes()) {
            // Only the first field with a SetText action in newest-window order gets the text; the
            // looper then settles as after a click.
            if (node.getConfig().contains(SemanticsActions.INSTANCE.getSetText())) {
                ((AccessibilityAction<Function1<AnnotatedString, Boolean>>) node.getConfig().get(SemanticsActions.INSTANCE.getSetText()))
                        .getAction().invoke(new AnnotatedString(text, Collections.emptyList(), Collections.emptyList()));
                idle();
                return;
            }
        }
        throw new AssertionError("no text field");
    }
}
