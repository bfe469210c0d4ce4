package app.render;

import app.layer.LayerException;
import de.garverex.riwajump.model.layerable.AbstractLayerableModel;

import app.task2.CancelToken;

/**
 * A layer renderer that also holds an editing session, prepared, offline and error state and a
 * selection flag.
 */
public interface EditableLayerRenderer extends LayerRenderer2 {

	public boolean hasError();
	public boolean isVisibleIn(MapViewport transform);

	public AbstractLayerableModel getModel();

	/**
	 * Called when the renderer is no longer needed.
	 */
	public void release();

	public Object getSession();
	public boolean isPrepared();
	public boolean isOffline();
	public void setError(Throwable t);
	public Throwable getError();

	/**
	 * Must run before drawing; may throw LayerException.
	 */
	public void prepare(MapViewport transform, CancelToken ctoken) throws LayerException;

	public void setSelected(boolean selected);
}
