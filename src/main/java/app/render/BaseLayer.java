package app.render;

import android.content.Context;

import de.garverex.android.feature.Feature;
import de.garverex.riwajump.model.layerable.AbstractLayerableModel;
import de.garverex.riwajump.model.style.SimpleStyleCollectionModel;

import app.util.TaskModelHelper;

import java.util.List;

public abstract class BaseLayer implements EditableLayerRenderer {

    protected AbstractLayerableModel layerModel;
    protected Context context;

    // reported by isPrepared(), reset whenever the selection changes
    protected boolean ready = false;
    // errors recorded for this layer
    protected Throwable error = null;
    protected Throwable fault = null;

    protected BaseLayer(AbstractLayerableModel layerModel, Context context) {
        // pre-load resources based on the provided context here
        ScaleUtils.loadDensity(context);
        this.layerModel = layerModel;
        this.context = context;
    }

    @Override
    public boolean isOffline() {
        return false;
    }

    @Override
    public AbstractLayerableModel getModel() {
        return layerModel;
    }

    @Override
    public void setSelected(boolean selected) {
        // Any selection change, true or false, clears the ready flag.
        ready = false;
    }

    @Override
    public boolean isPrepared() {
        // Reports the ready flag, which this class only ever sets to false.
        return ready;
    }

    @Override
    public Object getSession() {
        return layerModel;
    }

    @Override
    public boolean isVisibleIn(MapViewport v) {
        return TaskModelHelper.isVisibleAtScale(layerModel, v.getMapScale());
    }

    @Override
    public boolean hasError() {
        // True only when an error or fault has been recorded.
        return error != null || fault != null;
    }

    @Override
    public void setError(Throwable ex) {
        this.error = ex;
    }

    @Override
    public void release() {
        // Clears both recorded errors; layer and context references are kept.
        error = null;
        fault = null;
    }

    @Override
    public Throwable getError() {
        return error;
    }

    public SimpleStyleCollectionModel getStyleCollection(MapViewport v) {
        // The style collection depends on the current map scale, so it may change on every zoom.
        return layerModel.getStyleCollectionByScale( v.getMapScale() );
    }

    protected void prepareFeatures(List<Feature> features, MapViewport viewport) {
        // no preparation by default
    }
}
