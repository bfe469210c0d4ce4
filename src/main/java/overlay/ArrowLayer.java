/*
 * Draws the stake-out helpers from the overlay's coordinate list in view space: the axis form for
 * the TELTANEX_AXIS type, the target form for any other type. Only the drawn axis is shifted by
 * offset; the stored coordinates and the position-to-foot line stay as given.
 */
package overlay;

import android.graphics.Canvas;
import android.graphics.Path;

import org.locationtech.jts.geom.Coordinate;

import app.render.MapViewport;

/**
 * Stake-out overlay. TELTANEX_POINTS holds {target, position}: a ring around the target and a
 * line from the position to the target. TELTANEX_AXIS holds {axis start, axis end, perpendicular
 * foot, position}: the axis (shifted by the offset) and a line from the position to its foot.
 */
public class ArrowLayer extends GeometryOverlay {
    private double offset = 0;

    public ArrowLayer(String type) {
        super(type);
    }

    /** Shift of the drawn axis to the right of its direction, in map units. */
    public void setOffset(double offset) {
        this.offset = offset;
    }

    /** Stake-out coordinates are not turned into geometries. */
    @Override
    public String addCoordinatesToGeometries() {
        return null;
    }

    @Override
    public boolean draw(MapViewport viewport, Canvas canvas) {
        if (!enabled || coordinates.isEmpty()) {
            return false;
        }
        Coordinate[] c = coordinates.toArray(new Coordinate[0]);
        if ("TELTANEX_AXIS".equals(getType())) {
            if (c.length >= 2) {
                // Both ends are shifted along the same normal of c[0]->c[1], so the drawn axis
                // stays parallel to the stored one.
                drawLine(viewport, canvas, shifted(c[0], c[0], c[1]), shifted(c[1], c[0], c[1]));
            }
            if (c.length >= 4) {
                // Drawn only once foot and position exist; with three coordinates only the axis
                // shows.
                drawLine(viewport, canvas, c[3], c[2]);
            }
        } else {
            // When the target can't be mapped to the view, the ring is skipped but the line is
            // still tried.
            float[] target = viewport.toViewCoords(c[0]);
            if (target != null) {
                // The ring radius is three stroke widths, e.g. 12 for a stroke of 4.
                canvas.drawCircle(target[0], target[1], getStrokePaint().getStrokeWidth() * 3f, getStrokePaint());
            }
            if (c.length >= 2) {
                drawLine(viewport, canvas, c[1], c[0]);
            }
        }
        return true;
    }

    private Coordinate shifted(Coordinate p, Coordinate a, Coordinate b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        // Axis (0,0)->(0,10) with offset 2 moves points to x+2, the same side as
        // CoordinateMath.offsetPoint.
        double len = Math.hypot(dx, dy);
        if (offset == 0 || len == 0) {
            return p;
        }
        // right-hand normal of the axis direction
        return new Coordinate(p.x + dy / len * offset, p.y - dx / len * offset);
    }

    private void drawLine(MapViewport viewport, Canvas canvas, Coordinate from, Coordinate to) {
        float[] xy = viewport.toViewCoords(from, to);
        if (xy != null) {
            drawPolyline(canvas, xy, getStrokePaint(), new Path());
        }
    }
}
