/*
 * A mutable font description made of a name, a style code and a size, whose setters report each
 * change through fireModelChanged.
 */
package de.garverex.riwajump.model.style;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;

public class FontModel extends JumpModel implements Serializable
{
	
	private static final long	serialVersionUID	= 1L;
	
	public static final String	DEFAULT_FONT		= "Liberation Sans";
	
	public static final int		PLAIN				= 0;
	
	public static final int		BOLD				= 1;
	
	public static final int		ITALIC				= 2;
	
	/**
	 * The combined style: BOLD | ITALIC is 1 | 2 = 3.
	 */
	public static final int		BOLD_ITALIC			= 3;
	
	private String				name;
	
	private int					style;
	
	private int					size;
	
	/**
	 * Leaves the name null and style and size at 0, i.e. PLAIN at size 0, until the setters are
	 * used.
	 */
	public FontModel()
	{
	}
	
	public FontModel(final String name, final int style, final int size)
	{
		this.name = name;
		this.style = style;
		this.size = size;
	}
	
	@Override
	public FontModel clone() throws CloneNotSupportedException
	{
		// A shallow copy; the copy shares the immutable name string.
		return (FontModel)super.clone();
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public int getStyle()
	{
		return style;
	}
	
	public void setName(String name)
	{
		this.name = name;
		fireModelChanged("name", name);
	}
	
	public void setSize(int size)
	{
		this.size = size;
		fireModelChanged("size", size);
	}
	
	public void setStyle(int style)
	{
		this.style = style;
		fireModelChanged("style", style);
	}
	
}
