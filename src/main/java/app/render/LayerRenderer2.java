/*
 * Declares the single call that paints a layer onto a canvas for a viewport.
 */
package app.render;

import android.graphics.Canvas;

import app.task2.CancelToken;
import app.selection.RenderContext;

public interface LayerRenderer2 {

	public void draw(MapViewport transform, Canvas canvas, CancelToken ctoken, RenderContext ctx);
}
