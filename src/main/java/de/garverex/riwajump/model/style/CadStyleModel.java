/*
 * Keeps two name-to-integer layer maps for a CAD style plus two flags, and reports each change
 * through fireModelChanged with a read-only view of the map that changed. mapLayerID is the master
 * list of known layers. mapLayerVisi can only gain names already in mapLayerID, and takes their
 * integer from there. Removing a layer from mapLayerID removes it from mapLayerVisi first. Getters
 * and events hand out unmodifiable views and setters copy the given map, so outside code can
 * change the maps only through these methods.
 */
package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@XStreamAlias("CadStyle")
public class CadStyleModel extends AbstractCadStyleModel
{	
	private static final long	serialVersionUID	= 1L;
	
	private Map<String, Integer> mapLayerVisi;
	
	private Map<String, Integer> mapLayerID;
	
	private boolean useFiltering;
	
	private boolean loadAllLayers;
	
	
	public CadStyleModel()
	{
		mapLayerVisi = new HashMap<String, Integer>();
		// LinkedHashMap keeps layers in insertion order, unlike the HashMap used for visible
		// layers.
		mapLayerID = new LinkedHashMap<String, Integer>();
		useFiltering = false;
		loadAllLayers = false;
	}
	
	@Override
	public CadStyleModel clone() throws CloneNotSupportedException
	{
		// The copy gets its own layer maps, so changing one model's layers leaves the other's.
		CadStyleModel clone = (CadStyleModel)super.clone();
		clone.mapLayerVisi = new HashMap<String, Integer>(mapLayerVisi);
		clone.mapLayerID = new LinkedHashMap<String, Integer>(mapLayerID);
		return clone;
	}
	
	public void addMapLayerID(String layerName, Integer layerId)
	{
		// A name already present is ignored and no event fires, so the first id stored for a name
		// wins.
		if ( !mapLayerID.containsKey(layerName) )
		{
			mapLayerID.put(layerName, layerId);
			fireModelChanged("mapLayerID_add", Collections.unmodifiableMap(mapLayerID));
		}
	}
	
	public void addMapLayerVisi(String layerName)
	{
		if ( !mapLayerVisi.containsKey(layerName) )
		{
			// Names unknown to mapLayerID are dropped silently; e.g. after addMapLayerID("A", 5),
			// addMapLayerVisi("A") stores A=5, but addMapLayerVisi("B") does nothing.
			if ( mapLayerID.containsKey(layerName) )
			{
				mapLayerVisi.put(layerName, mapLayerID.get(layerName));
				fireModelChanged("mapLayerVisi_add", Collections.unmodifiableMap(mapLayerVisi));
			}
		}
	}
	
	public Map<String, Integer> getMapLayerID()
	{
		return Collections.unmodifiableMap(mapLayerID);
	}
	
	public Map<String, Integer> getMapLayerVisi()
	{
		return Collections.unmodifiableMap(mapLayerVisi);
	}
	
	public boolean isLoadAllLayers()
	{
		return loadAllLayers;
	}
	
	public boolean isUseFiltering()
	{
		return useFiltering;
	}
	
	public void removeMapLayerID(String layerName)
	{
		if ( mapLayerID.containsKey(layerName) )
		{
			// This runs before the id is removed, so listeners see mapLayerVisi_remove before
			// mapLayerID_remove.
			removeMapLayerVisi(layerName);
			
			mapLayerID.remove(layerName);
			fireModelChanged("mapLayerID_remove", Collections.unmodifiableMap(mapLayerID));
		}
	}
	
	public void removeMapLayerVisi(String layerName)
	{
		if ( mapLayerVisi.containsKey(layerName) )
		{
			mapLayerVisi.remove(layerName);
			fireModelChanged("mapLayerVisi_remove", Collections.unmodifiableMap(mapLayerVisi));
		}
	}
	
	public void setLoadAllLayers(boolean loadAllLayers)
	{
		this.loadAllLayers = loadAllLayers;
		fireModelChanged("loadAllLayers", loadAllLayers);
	}
	
	public void setMapLayerID(Map<String, Integer> mapLayerID)
	{
		// Copies the argument; setMapLayerVisi does not check its names against this map.
		this.mapLayerID = new LinkedHashMap<String, Integer>(mapLayerID);
		fireModelChanged("mapLayerID", Collections.unmodifiableMap(this.mapLayerID));
	}
	
	public void setMapLayerVisi(Map<String, Integer> mapLayerVisi)
	{
		this.mapLayerVisi = new HashMap<String, Integer>(mapLayerVisi);
		fireModelChanged("mapLayerVisi", Collections.unmodifiableMap(this.mapLayerVisi));
	}
	
	public void setUseFiltering(boolean useFiltering)
	{
		this.useFiltering = useFiltering;
		fireModelChanged("useFiltering", useFiltering);
	}
	
}
