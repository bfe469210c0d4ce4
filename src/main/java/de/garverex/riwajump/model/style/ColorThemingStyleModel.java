/*
 * Themes features by one attribute. The per-value styles, labels and default style live in a
 * ThemeSourceModel; this class stores the attribute name and two flags and forwards the default
 * label and default style calls to that source. The map constructors wrap the given styles in a
 * StaticDiscreteThemeSourceModel. The default-label, default-style and cleanUp calls need a theme
 * source, which the no-arg constructor leaves null until setThemeSource is called.
 */
package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.style.theme.StaticDiscreteThemeSourceModel;
import de.garverex.riwajump.model.style.theme.ThemeSourceModel;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

@XStreamAlias("themingStyle")
public class ColorThemingStyleModel extends StyleModel implements Serializable
{
	
	private static final long		serialVersionUID	= 1L;
	
	private String					attributeName;
	
	private ThemeSourceModel		themeSource;
	
	private boolean					enabled				= false;
	
	private boolean					useElseFilter		= true;
	
	public ColorThemingStyleModel()
	{
	}
	
	public ColorThemingStyleModel(String attributeName, Map<Object, BasicStyleModel> map, BasicStyleModel defaultStyle)
	{
		// Each label defaults to the text form of its attribute value.
		this(attributeName, map, attributeValueToLabelMap(map), defaultStyle);
	}
	
	public ColorThemingStyleModel(String attributeName, Map<Object, BasicStyleModel> map, Map<Object, Object> labelMap, BasicStyleModel defaultStyle)
	{
		setAttributeName(attributeName);
		setThemeSource(new StaticDiscreteThemeSourceModel(map, labelMap, defaultStyle));
	}
	
	private static Map<Object, Object> attributeValueToLabelMap(Map<?, BasicStyleModel> map)
	{
		// The label map is a new instance of the style map's own class, created through its public
		// no-argument constructor; a map class without one, such as an unmodifiable wrapper, ends
		// in a RuntimeException.
		Map<Object, Object> result = (Map<Object, Object>)newInstance(map.getClass());
		
		for (Object o : map.keySet())
		{
			// Example: {1 → styleA, "x" → styleB} yields {1 → "1", "x" → "x"}; a null key throws a
			// NullPointerException here.
			result.put(o, o.toString());
		}
		
		return result;
	}
	
	private static Object newInstance(Class<?> c)
	{
		try
		{
			Constructor<?> ctor = c.getConstructor(new Class[] {});
			return ctor.newInstance(new Object[] {});
		}
		catch (IllegalAccessException | IllegalArgumentException | InstantiationException | NoSuchMethodException | SecurityException | InvocationTargetException e)
		{
			throw new RuntimeException("Could not instanciate type with empty ctor", e);
		}
	}
	
	@Override
	public ColorThemingStyleModel clone() throws CloneNotSupportedException
	{
		ColorThemingStyleModel ret = (ColorThemingStyleModel)super.clone();
		
		// The copy gets its own cloned theme source; a model without a source keeps null.
		if ( themeSource != null )
			ret.setThemeSource((ThemeSourceModel)themeSource.clone());
		
		return ret;
	}
	
	@Override
	public void cleanUp()
	{
		themeSource.cleanUp();
	}
	
	public String getAttributeName()
	{
		return attributeName;
	}
	
	public String getDefaultLabel()
	{
		return themeSource.getDefaultLabel();
	}
	
	public BasicStyleModel getDefaultStyle()
	{
		return themeSource.getDefaultStyle();
	}
	
	public ThemeSourceModel getThemeSource()
	{
		return themeSource;
	}
	
	@Override
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public boolean isUseElseFilter()
	{
		return useElseFilter;
	}
	
	/**
	 * Because this method is final it cannot be overridden, so the constructor's call always runs
	 * this code.
	 */
	public final void setAttributeName(final String attributeName)
	{
		this.attributeName = attributeName;
		fireModelChanged("attributeName", attributeName);
	}
	
	public void setDefaultLabel(String label)
	{
		themeSource.setDefaultLabel(label);
	}
	
	public final void setDefaultStyle(final BasicStyleModel defaultStyle)
	{
		themeSource.setDefaultStyle(defaultStyle);
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		fireModelChanged("enabled", enabled);
	}
	
	public void setThemeSource(ThemeSourceModel themeSource)
	{
		// The old source is cleaned up before the new one is stored and announced.
		if ( this.themeSource != null )
			this.themeSource.cleanUp();
		
		this.themeSource = themeSource;
		fireModelChanged("themeSource", themeSource);
	}
	
	public void setUseElseFilter(boolean useElseFilter)
	{
		this.useElseFilter = useElseFilter;
		fireModelChanged("useElseFilter", useElseFilter);
	}
	
}
