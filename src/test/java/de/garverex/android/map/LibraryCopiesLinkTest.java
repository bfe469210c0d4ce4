/*
 * Loads and initializes every class selected by COPIES through the test class loader and reflects
 * on its members. This forces supertypes, member signatures and static initializers to resolve
 * against the libraries on the classpath. A linkage error fails the test at the class that causes
 * it. The final count makes a class that was added, removed or no longer matched visible.
 */
package de.garverex.android.map;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The decompiled library copies are built against the real libraries; each must also load and link
 * there (supertypes, signatures, static initializers), or a wrong library name only shows at run time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryCopiesLinkTest {

    /** A folder ending in "/" stands for all its classes, otherwise one class with its nested ones. */
    private static final String[] COPIES = {
            "animation/", "app/buffers/", "app/camera/settings/", "app/collect/", "app/color/",
            "app/coroutine/", "app/documents/", "app/egl/", "app/egl2/", "app/fragment/error/",
            "app/input/", "app/pipeline/", "app/relocation/", "app/render3/",
            "app/resourceids/", "app/ui/effect/", "app/ui/touch/", "app/values/", "app/view/expand/",
            "app/viewlisteners/", "app/zip/", "modifierlocal/", "w0/",
            "app/concurrent/ListenableTask", "app/log/LogDispatcher", "app/log/LogEntry", "app/log/LogField",
            "app/log/WritingThread", "app/error/WrappedException", "app/exception/ThrowableCompat",
            "app/overlay/ElevationOverlay", "app/resources/ResourceIds", "app/task/TaskThread",
            "app/theme/ThemeColors", "app/thread/MainThreadUtils", "app/util/mapentry/MapEntrySetBase",
            "app/widget/MaterialThemeCheckBox", "res/ResourceIds", "threads/MainThreadRunner",
            "ui/bitmap/ResourceBitmaps", "ui/cursor/CursorAnimationState"};

    @Test
    public void copiesLoadAgainstRealLibraries() throws Exception {
        // getResource must return a directory Uri with the file scheme, since new File(URI)
        // accepts only those; classes inside a jar would not be listed.
        ClassLoader loader = getClass().getClassLoader();
        int loaded = 0;
        for (String entry : COPIES) {
            // For "app/zip/" folder becomes "app/zip" and base is empty, so every class there is
            // loaded. For "app/log/LogEntry" folder is "app/log" and base is "LogEntry".
            int slash = entry.lastIndexOf('/');
            String folder = entry.substring(0, slash);
            String base = entry.substring(slash + 1);
            for (String file : new File(loader.getResource(folder).toURI()).list()) {
                // Cuts the six characters of ".class" off the file name to get the simple class
                // name.
                String name = file.substring(0, file.length() - ".class".length());
                // Base "LogEntry" matches LogEntry and nested names such as LogEntry$1, but not
                // LogEntryX.
                if (base.isEmpty() || name.equals(base) || name.startsWith(base + "$")) {
                    // initialize true runs the static initializers, so failures inside them
                    // surface here.
                    Class<?> type = Class.forName(folder.replace('/', '.') + "." + name, true, loader);
                    // The getDeclared calls resolve every type used in method, field and
                    // constructor signatures.
                    type.getDeclaredMethods();
                    type.getDeclaredFields();
                    type.getDeclaredConstructors();
                    loaded++;
                }
            }
        }
        // The total over all entries must be recounted whenever a listed folder gains or loses a
        // class.
        assertEquals(132, loaded);
    }
}
