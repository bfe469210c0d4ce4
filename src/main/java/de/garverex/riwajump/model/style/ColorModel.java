/*
 * Holds an RGBA color whose fields are all final, optionally paired with a script string, plus
 * shared constants for common opaque colors. The shorter constructors chain to the five-argument
 * one, filling in alpha 255 and no script when those are omitted. Channel values are stored
 * without range checks.
 */
package de.garverex.riwajump.model.style;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public final class ColorModel extends JumpModel implements Serializable
{
	
	private static final long	serialVersionUID	= 1L;
	
	public static final ColorModel	BLACK	= new ColorModel(0, 0, 0, 255);
	
	public static final ColorModel	WHITE	= new ColorModel(255, 255, 255, 255);

    public static final ColorModel	BLUE	= new ColorModel(0, 0, 255, 255);

    public static final ColorModel	GREEN	= new ColorModel(0, 255, 0, 255);

    public static final ColorModel	RED	     = new ColorModel(255, 0, 0, 255);
	
	private final int				red;
	
	private final int				green;
	
	private final int				blue;
	
	private final int				alpha;
	
	/**
	 * Null unless a constructor supplies it; a script-only color still carries black, opaque
	 * channels.
	 */
	private final String			bsh;
	
	public ColorModel()
	{
		this(0, 0, 0, 255);
	}
	
	public ColorModel(int red, int green, int blue)
	{
		this(red, green, blue, 255);
	}
	
	public ColorModel(int red, int green, int blue, int alpha, String bsh)
	{
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
		this.bsh = bsh;
	}
	
	@Override
	public ColorModel clone() throws CloneNotSupportedException
	{
		// A shallow copy is enough because every field of this class is final.
		return (ColorModel)super.clone();
	}
	
	public ColorModel(int red, int green, int blue, int alpha)
	{
		this(red, green, blue, alpha, null);
	}
	
	public ColorModel(String bsh)
	{
		this(0, 0, 0, 255, bsh);
	}
	
	public int getAlpha()
	{
		return alpha;
	}
	
	public int getBlue()
	{
		return blue;
	}
	
	/**
	 * @return the beanshell script used to get the color
	 */
	public String getBsh()
	{
		return bsh;
	}
	
	public int getGreen()
	{
		return green;
	}
	
	public int getRed()
	{
		return red;
	}
	
	public boolean isBshColor()
	{
		// Blank counts as absent: null, "" and "  " all give false.
		return StringUtils.isNotBlank(bsh);
	}
	
}
