/*
 * Draws an SVG from SvgCache with Robolectric's native graphics and reads single pixels to check
 * that a line paint recolours only the stroke. A square with a green fill and a red stroke is
 * registered under module 77 and drawn into a bitmap of the same size as the SVG. The test then
 * checks one pixel in the middle of the fill and one on the stroke.
 */
package app.svg;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The renderers hand SvgCache the line paint first: it recolours strokes, never fills. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SvgRecolourTest {

    /**
     * The stroke is 10 wide and centred on the rectangle's edge at x = 10, so it covers x 5 to 15;
     * pixel (10, 50) lies on it, and (50, 50) lies inside the fill.
     */
    static final String SQUARE = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100\" viewBox=\"0 0 100 100\">"
            + "<rect x=\"10\" y=\"10\" width=\"80\" height=\"80\" fill=\"#00ff00\" stroke=\"#ff0000\" stroke-width=\"10\"/></svg>";

    /**
     * A 100 × 100 bitmap matches the SVG's width, height and viewBox, so picture coordinates equal
     * pixel coordinates.
     */
    static Bitmap draw(Picture picture) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawPicture(picture);
        return bitmap;
    }

    @Test
    public void lineColourOverrideKeepsTheFill() {
        Map<String, byte[]> symbols = new HashMap<>();
        symbols.put("square", SQUARE.getBytes(StandardCharsets.UTF_8));
        // getPicture below uses the same module number 77 and name "square", so it finds these
        // bytes.
        SvgCache.getInstance().addModule(77, symbols);
        Paint line = new Paint();
        line.setColor(Color.BLUE);

        Bitmap bitmap = draw(SvgCache.getInstance().getPicture(RuntimeEnvironment.getApplication(), "square", line, null, true, 77, null));

        // The fill keeps its own colour, while the stroke pixel takes the line paint's blue.
        assertEquals(Color.GREEN, bitmap.getPixel(50, 50));
        assertEquals(Color.BLUE, bitmap.getPixel(10, 50));
    }
}
