/*
 * Picks the renderer for a layer model by testing its class in a fixed order and returning the
 * first match. Redline, dimension and raster image models get null. A model matching no test
 * raises IllegalArgumentException naming its class.
 */
package app.render;

import android.content.Context;

import de.garverex.riwajump.model.layerable.AbstractLayerableModel;
import de.garverex.riwajump.model.layerable.CadLayerModel;
import de.garverex.riwajump.model.layerable.DimLayerModel;
import de.garverex.riwajump.model.layerable.LayerModel;
import de.garverex.riwajump.model.layerable.RasterImageLayerModel;
import de.garverex.riwajump.model.layerable.RedlineLayerModel;
import de.garverex.riwajump.model.layerable.WMSLayerModel;
import de.garverex.riwajump.model.layerable.WMTSLayerModel;

import app.cad.render.CadLayerRenderer;
import app.wms.WmsLayerRenderer;
import app.wms.WmtsLayerRenderer;

public class RendererFactory {

	static EditableLayerRenderer createRenderer(AbstractLayerableModel model, Context context, String mapUuid)
	{
		if (model instanceof RedlineLayerModel)
			return null;
		if (model instanceof CadLayerModel)
			return new CadLayerRenderer((CadLayerModel) model, context, mapUuid);
		if (model instanceof DimLayerModel)
			return null;
		if (model instanceof RasterImageLayerModel)
			return null;
		// This is tested before WMSLayerModel, so a model passing both checks gets the WMTS
		// renderer.
		if (model instanceof WMTSLayerModel)
			return new WmtsLayerRenderer(model, context, mapUuid);
		if (model instanceof WMSLayerModel)
			return new WmsLayerRenderer(model, context, mapUuid);
		// This is checked after every other model type, so a model matching an earlier test never
		// reaches it.
		if (model instanceof LayerModel) {
			return new LayerRenderer(model, context, mapUuid);
		}
		throw new IllegalArgumentException("Kein RootRenderer definiert für " + model.getClass().getName());
	}
}
