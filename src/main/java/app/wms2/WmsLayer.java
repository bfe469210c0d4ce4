/*
 * Models a node in a WMS layer tree, with a name, title, SRS list, sublayers, bounding boxes and a
 * queryable flag. The constructor links each given sublayer back to the new node through parent.
 * getBoundingBox uses that link to inherit a box from the nearest ancestor that has one, and
 * findLayer searches the sublayers depth-first by name.
 */
package app.wms2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class WmsLayer {

	private String name;

	private String title;
	
	private ArrayList subLayers;
	
	private ArrayList srsList;
	
	private boolean queryable = false;
	
	private boolean enabled = false;
	
	private WmsBounds boundingBox;
	
	private WmsBounds defaultBbox;

	private WmsLayer parent = null;

	private ArrayList extraLayers;

	public WmsLayer(String name, String title, Collection srsList, Collection subLayers, WmsBounds boundingBox, WmsBounds defaultBbox, boolean queryable) {
		this.name = name;
		this.title = title;
		// The lists are copied, but the sublayer objects are shared, and each has its parent
		// overwritten to point at this node.
		this.srsList = new ArrayList(srsList);
		this.subLayers = new ArrayList(subLayers);
		Iterator it = subLayers.iterator();
		while (it.hasNext()) {
			WmsLayer layer = (WmsLayer) it.next();
			layer.parent=this;
		}
		this.boundingBox = boundingBox;
		this.defaultBbox = defaultBbox;
		this.queryable = queryable;
	}

	public WmsLayer(String name, String title, Collection srsList, Collection subLayers, WmsBounds boundingBox, WmsBounds defaultBbox, ArrayList extraLayers, boolean queryable) {
		this(name,title,srsList,subLayers,boundingBox,defaultBbox,queryable);
		this.extraLayers = extraLayers;
	}

	public WmsBounds getBoundingBox() {
		// Walks up through parent until a box is found, and returns null when neither this layer
		// nor any ancestor has one.
		if(boundingBox!=null) {
			return boundingBox;
		} else if(parent!=null) {
			return parent.getBoundingBox();
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public boolean isQueryable() {
		return queryable;
	}

	/**
	 * The search is depth-first and pre-order. Each child's name is compared before its subtree is
	 * searched, so the first match in that order wins, and this layer's own name is never checked.
	 */
	public WmsLayer findLayer(String search) {
		if (subLayers == null) {
			return null;
		}
		for (Iterator it = subLayers.iterator(); it.hasNext();) {
			WmsLayer layer = (WmsLayer) it.next();
			if (layer.getName() != null && layer.getName().equals(search)) {
				return layer;
			}
			layer = layer.findLayer(search);
			if (layer != null) {
				return layer;
			}
		}
		return null;
	}

	public String toString() {
		StringBuffer sb;
		sb = new StringBuffer();
		sb.append("WMSLayer {\n");
		sb.append("  name: \"" + this.name + "\"\n");
		sb.append("  title: \"" + this.title + "\"\n");
		sb.append("  srsList: " + this.srsList.toString() + "\n");
		sb.append("  subLayers: [\n");
		// Each sublayer is rendered through its own toString, so the output nests the whole
		// subtree.
		for (int i = 0; i < subLayers.size(); i++) {
			sb.append(subLayers.get(i).toString() + ", ");
		}
		sb.append("  ]\n");
		sb.append("  bbox: ");
		if(this.boundingBox!=null) {
			sb.append(this.boundingBox.toString());
		} else {
			sb.append("null");
		}
		sb.append("\n");
		sb.append("}\n");
		return sb.toString();
	}

	
}
