/*
 * Replaces an overlay's coordinates with an axis-aligned rectangle spanning two opposite corners,
 * closed by repeating the first. For example, (0,0) and (4,2) give (0,0), (4,0), (4,2), (0,2),
 * (0,0).
 */
package overlay;

import org.locationtech.jts.geom.Coordinate;

public class RectangleDrawer {

    public static void drawRectangle(GeometryOverlay overlay, Coordinate screenCoord1, Coordinate screenCoord2) {
        overlay.clear();
        overlay.addCoordinate(screenCoord1);
        overlay.addCoordinate(new Coordinate(screenCoord2.x, screenCoord1.y));
        overlay.addCoordinate(new Coordinate(screenCoord2.x, screenCoord2.y));
        overlay.addCoordinate(new Coordinate(screenCoord1.x, screenCoord2.y));
        overlay.addCoordinate(screenCoord1);
    }
}
