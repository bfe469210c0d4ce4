/*
 * Checks under a plain Application that the app's strings resolve and that AppTheme maps
 * appcompat's colorPrimary attribute to the app's own primary colour. A library attribute can only
 * resolve to an app colour if both sets of resources end up in one table.
 */
package de.garverex.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The resource step: the app's own resources and a library theme attribute are linked into one table. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    public void appThemeResolvesLibraryAttributeToAppColor() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Garverex Map", context.getString(R.string.app_name));

        // Wraps the context in AppTheme, because the application itself runs without that theme
        // here.
        ContextThemeWrapper themed = new ContextThemeWrapper(context, R.style.AppTheme);
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed down to the final colour, whose ARGB
        // value lands in value.data.
        assertTrue(themed.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true));
        assertEquals(context.getColor(R.color.primary), value.data);
    }
}
