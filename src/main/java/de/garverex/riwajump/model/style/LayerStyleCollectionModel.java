/*
 * Behaves as SimpleStyleCollectionModel under its own XStream alias, passing populateStyleModels
 * straight to the parent constructor.
 */
package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("layerSCol")
public class LayerStyleCollectionModel extends SimpleStyleCollectionModel
{

	private static final long	serialVersionUID	= 1L;


	public LayerStyleCollectionModel()
	{

	}

	public LayerStyleCollectionModel(boolean populateStyleModels)
	{
		super(populateStyleModels);
	}

}
