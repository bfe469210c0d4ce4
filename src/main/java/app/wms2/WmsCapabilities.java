/*
 * Holds a parsed WMS capabilities result: the root of the layer tree, layer names, supported
 * formats and two indices that default to -1. getService narrows the base class's service to
 * WmsClient2, and findLayer checks the root's name before searching its sublayers depth-first.
 */
package app.wms2;

import de.garverex.android.map.rendering.raster.ows.Capabilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class WmsCapabilities extends Capabilities {

  private WmsLayer rootLayer;
  private ArrayList layerNames;
  private ArrayList formats;
  private int primaryIndex = -1;
  private int secondaryIndex = -1;

  public WmsCapabilities(WmsClient2 service, String version, WmsLayer rootLayer, Collection layerNames,
      Collection formats) {
    this(service, version, rootLayer, layerNames, formats, -1, -1);
  }

  public WmsCapabilities(WmsClient2 service, String version, WmsLayer rootLayer, Collection layerNames,
      Collection formats, int primaryIndex, int secondaryIndex) {
    super(version, service);
    this.rootLayer = rootLayer;
    // The collections are copied, so later changes to the caller's collections do not reach this
    // object; passing null throws here.
    this.layerNames = new ArrayList(layerNames);
    this.formats = new ArrayList(formats);
    this.primaryIndex = primaryIndex;
    this.secondaryIndex = secondaryIndex;
  }

  @Override
  public WmsClient2 getService() {
    return (WmsClient2)super.getService();
  }

  public WmsLayer getRootLayer() {
    return rootLayer;
  }

  public String[] getFormats() {
    if(formats == null) {
      return new String[0];
    }
    String[] result = new String[formats.size()];
    int count = 0;
    for(Iterator i = formats.iterator(); i.hasNext();) {
      result[count] = (String) i.next();
      count++;
    }
    return result;
  }

  public WmsLayer findLayer(String name) {
    // This check is null-safe, so a root without a name is never matched itself and only its
    // descendants are searched.
    if(this.rootLayer.getName()!=null && this.rootLayer.getName().equals(name)) {
      return this.rootLayer;
    }
    return this.rootLayer.findLayer(name);
  }

}
