package app.render;

import app.layer.LayerException;

import app.task2.CancelToken;

/**
 * A layer renderer that also holds an editing session, dirty and error state and a selection flag.
 */
public interface EditableLayerRenderer extends LayerRenderer2 {

	public Object getSession();
	public boolean isEditing();
	public boolean isDirty();
	public void setError(Throwable t);
	public Throwable getError();

	/**
	 * Must run before drawing; may throw LayerException.
	 */
	public void prepare(MapViewport transform, CancelToken ctoken) throws LayerException;

	public void setSelected(boolean selected);
}
