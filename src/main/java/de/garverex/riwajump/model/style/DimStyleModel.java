/*
 * Holds the drawing settings for dimension annotations: reference line, dimension line, text, end
 * symbol and optional tooltip, each with on/off flags, widths, patterns and colors. Every setter
 * stores its value and reports it through fireModelChanged; the two line-width setters fire only
 * when the value actually changes. Each color setter passes its color through
 * ColorHelper.getAlphaColorModel with the shared intAlpha, and setIntAlpha reapplies a new alpha
 * to all four colors. cleanUp may drop the tooltip style when tooltips are off, and readResolve or
 * setShowTooltips recreates it.
 */
package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.util.ColorHelper;

import java.io.Serializable;

@XStreamAlias("dimStyle")
public class DimStyleModel extends StyleModel implements Serializable
{

	private static final long	serialVersionUID	  = 1L;

	/**
	 * Dimension kind codes 0 to 3; no field in this class stores them.
	 */
	public final static int DIM_RANGE    = 0;

    public final static int DIM_ORDINATE = 1;

    public final static int DIM_ABSCISSA = 2;

	public final static int DIM_CHAINAGE = 3;

    public final static int UNIT_PIXEL = 0;

	public final static int UNIT_DRAWING_UNITS = 1;


    /**
     * Angle unit codes reuse 0 and 1, the same values as UNIT_PIXEL and UNIT_DRAWING_UNITS, so a
     * stored int only has meaning together with the field that holds it.
     */
    public final static int UNIT_DEGREE  = 0;

    public final static int UNIT_GON     = 1;

    public final static int SYMBOL_ARROW = 0;

    public final static int SYMBOL_LINE  = 1;

    public final static int SYMBOL_NONE  = 2;

    private boolean				    enabled				= true;

	private int					    lengthUnit			= UNIT_DRAWING_UNITS;

	private int					    oriUnit				= UNIT_PIXEL;

	/**
	 * Alpha applied to the four colors; change it through setIntAlpha so the colors are updated
	 * with it.
	 */
	private int					    intAlpha			= 255;

	private boolean				    bolRefLine			= true;

    /**
     * The pattern flags and pattern strings are set independently, so a flag can be true while its
     * pattern is still null.
     */
    private boolean                 bolRefLinePattern   = false;

    private String                  strRefLinePattern   = null;

	private float				    fltRefLineWidth		= 1;

	private float				    fltRefLineOverDim	= 0;

	private ColorModel				colorRefLine		= new ColorModel(0, 0, 0, 255);

	private boolean				    bolDimLine			= true;

    private boolean                 bolDimLinePattern   = false;

    private String                  strDimLinePattern   = null;

	private float				    fltDimLineWidth		= 1;

	private ColorModel				colorDimLine		= new ColorModel(0, 0, 0, 255);

	private boolean				    bolDimText			= true;

	private float				    fltDimTextHeight	= 10;

	private boolean				    bolDimTextOpaque	= false;

	private int					    intDimTextDecPlaces	= 2;

    /**
     * The default font is the same family as FontModel.DEFAULT_FONT, plain, size 12.
     */
    private FontModel               fontDimText         = new FontModel("Liberation Sans", FontModel.PLAIN, 12);

	private ColorModel				colorDimText		= new ColorModel(0, 0, 0, 255);

	private ColorModel				colorDimTextOpaque	= new ColorModel(0, 0, 0, 255);

	private boolean				    showTooltips		= false;

	private TextStyleModel	        tooltipStyle		= new TextStyleModel();

	private boolean					bolShowSymbol		= true;

	private int					    intSymbolType		= SYMBOL_ARROW;

	private float				    fltSymbolSize		= 10;

	@SuppressWarnings("unused")
    private Object readResolve()
	{
		if ( tooltipStyle == null )
			tooltipStyle = new TextStyleModel();

		return this;
	}

	public DimStyleModel()
	{

	}

	@Override
	public DimStyleModel clone() throws CloneNotSupportedException
	{
		// super.clone copies fields shallowly. The font is rebuilt from its name, style and size,
		// and the tooltip style is cloned, so the copy does not share them. The four ColorModel
		// objects, whose fields are final, stay shared.
		DimStyleModel m = (DimStyleModel)super.clone();

		if ( fontDimText != null )
			m.setFontDimText(new FontModel(fontDimText.getName(), fontDimText.getStyle(), fontDimText.getSize()));

		if ( tooltipStyle != null )
			m.setTooltipStyle(tooltipStyle.clone());

		return m;
	}

	@Override
	public void cleanUp()
	{
		// With tooltips off the style is discarded rather than kept; setShowTooltips(true) or
		// readResolve makes a fresh one.
		if ( !showTooltips )
			tooltipStyle = null;

		if ( tooltipStyle != null )
			tooltipStyle.cleanUp();
	}

	public ColorModel getColorDimLine()
	{
		return colorDimLine;
	}

	public ColorModel getColorDimText()
	{
		return colorDimText;
	}

	public ColorModel getColorDimTextOpaque()
	{
		return colorDimTextOpaque;
	}

	public ColorModel getColorRefLine()
	{
		return colorRefLine;
	}

	public float getFltDimLineWidth()
	{
		return fltDimLineWidth;
	}

	public float getFltDimTextHeight()
	{
		return fltDimTextHeight;
	}

	public float getFltRefLineOverDim()
	{
		return fltRefLineOverDim;
	}

	public float getFltRefLineWidth()
	{
		return fltRefLineWidth;
	}

	public float getFltSymbolSize()
	{
		return fltSymbolSize;
	}

	public FontModel getFontDimText()
	{
		return fontDimText;
	}

	public int getIntAlpha()
	{
		return intAlpha;
	}

	public int getIntDimTextDecPlaces()
	{
		return intDimTextDecPlaces;
	}

	public int getIntSymbolType()
	{
		return intSymbolType;
	}

	public int getLengthUnit()
	{
		return lengthUnit;
	}

	public int getOriUnit()
	{
		return oriUnit;
	}

    public String getStrDimLinePattern()
    {
        return strDimLinePattern;
    }

    public String getStrRefLinePattern()
    {
        return strRefLinePattern;
    }

	public TextStyleModel getTooltipStyle()
    {
        return tooltipStyle;
    }

	public boolean isBolDimLine()
	{
		return bolDimLine;
	}

    public boolean isBolDimLinePattern()
    {
        return bolDimLinePattern;
    }

	public boolean isBolDimText()
	{
		return bolDimText;
	}

	public boolean isBolDimTextOpaque()
	{
		return bolDimTextOpaque;
	}

	public boolean isBolRefLine()
	{
		return bolRefLine;
	}

    public boolean isBolRefLinePattern()
    {
        return bolRefLinePattern;
    }

	public boolean isBolShowSymbol()
	{
		return bolShowSymbol;
	}

	@Override
	public boolean isEnabled()
	{
		return enabled;
	}

	public boolean isShowTooltips()
	{
		return showTooltips;
	}

	public void setBolDimLine(boolean bol)
	{
		bolDimLine = bol;
		fireModelChanged("bolDimLine", bol);
	}

    public void setBolDimLinePattern(boolean bol)
    {
        bolDimLinePattern = bol;
        fireModelChanged("bolDimLinePattern", bol);
    }

	public void setBolDimText(boolean bol)
	{
		bolDimText = bol;
		fireModelChanged("bolDimText", bol);
	}

	public void setBolDimTextOpaque(boolean bol)
	{
		bolDimTextOpaque = bol;
		fireModelChanged("bolDimTextOpaque", bol);
	}

	public void setBolRefLine(boolean bol)
	{
		bolRefLine = bol;
		fireModelChanged("bolRefLine", bol);
	}

    public void setBolRefLinePattern(boolean bol)
    {
        bolRefLinePattern = bol;
        fireModelChanged("bolRefLinePattern", bol);
    }

	public void setBolShowSymbol(boolean bol)
	{
		bolShowSymbol = bol;
		fireModelChanged("bolShowSymbol", bol);
	}

	public void setColorDimLine(ColorModel m)
	{
		// The stored color carries intAlpha, but the event reports the color as passed in; e.g.
		// with intAlpha 128, setColorDimLine(ColorModel.RED) fires RED but stores the result of
		// getAlphaColorModel(RED, 128).
		colorDimLine = ColorHelper.getAlphaColorModel(m, intAlpha);
		fireModelChanged("colorDimLine", m);
	}

	public void setColorDimText(ColorModel m)
	{
		colorDimText = ColorHelper.getAlphaColorModel(m, intAlpha);
		fireModelChanged("colorDimText", m);
	}

	public void setColorDimTextOpaque(ColorModel m)
	{
		colorDimTextOpaque = ColorHelper.getAlphaColorModel(m, intAlpha);
		fireModelChanged("colorDimTextOpaque", m);
	}

	public void setColorRefLine(ColorModel m)
	{
		colorRefLine = ColorHelper.getAlphaColorModel(m, intAlpha);
		fireModelChanged("colorRefLine", m);
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		fireModelChanged("enabled", enabled);
	}

	public void setFltDimLineWidth(float f)
	{
        // Only this setter and setFltRefLineWidth skip the event when the value is unchanged; all
        // other setters always fire.
        if ( fltDimLineWidth != f )
        {
	        fltDimLineWidth = f;
	        fireModelChanged("fltDimLineWidth", f);
        }
	}

	public void setFltDimTextHeight(float f)
	{
		fltDimTextHeight = f;
		fireModelChanged("fltDimTextHeight", f);
	}

	public void setFltRefLineOverDim(float f)
	{
		fltRefLineOverDim = f;
		fireModelChanged("fltRefLineOverDim", f);
	}

	public void setFltRefLineWidth(float f)
    {
        if ( fltRefLineWidth != f )
        {
	        fltRefLineWidth = f;
	        fireModelChanged("fltRefLineWidth", f);
        }
    }

	public void setFltSymbolSize(float f)
	{
		fltSymbolSize = f;
		fireModelChanged("fltSymbolSize", f);
	}

	public void setFontDimText(FontModel f)
	{
		fontDimText = f;
		fireModelChanged("fontDimText", f);
	}

	public void setIntAlpha(int i)
	{
		// The alpha is stored first so that later color setters also use the new value.
		intAlpha = i;

		// Null colors are skipped. Each present color is rebuilt from its stored value with the
		// new alpha, and only one event fires at the end, for the alpha rather than for each
		// color.
		if ( colorDimLine != null )
			colorDimLine = ColorHelper.getAlphaColorModel(colorDimLine, i);

		if ( colorRefLine != null )
			colorRefLine = ColorHelper.getAlphaColorModel(colorRefLine, i);

		if ( colorDimText != null )
			colorDimText = ColorHelper.getAlphaColorModel(colorDimText, i);

		if ( colorDimTextOpaque != null )
			colorDimTextOpaque = ColorHelper.getAlphaColorModel(colorDimTextOpaque, i);

		fireModelChanged("intAlpha", intAlpha);
	}

	public void setIntDimTextDecPlaces(int i)
	{
		intDimTextDecPlaces = i;
		fireModelChanged("intDimTextDecPlaces", i);
	}

	public void setIntSymbolType(int i)
	{
		intSymbolType = i;
		fireModelChanged("intSymbolType", i);
	}

	public void setLengthUnit(int i)
	{
		lengthUnit = i;
		fireModelChanged("lengthUnit", i);
	}

	public void setOriUnit(int i)
	{
		oriUnit = i;
		fireModelChanged("oriUnit", i);
	}

	public void setShowTooltips(boolean showTooltips)
	{
		this.showTooltips = showTooltips;

		// Turning tooltips on recreates a style that cleanUp removed; turning them off leaves the
		// style in place until the next cleanUp.
		if ( (tooltipStyle == null) && showTooltips )
			tooltipStyle = new TextStyleModel();

		fireModelChanged("showTooltips", showTooltips);
	}

    public void setStrDimLinePattern(String strDimLinePattern)
    {
        this.strDimLinePattern = strDimLinePattern;
        fireModelChanged("strDimLinePattern", this.strDimLinePattern);
    }

    public void setStrRefLinePattern(String strRefLinePattern)
    {
        this.strRefLinePattern = strRefLinePattern;
        fireModelChanged("strRefLinePattern", this.strRefLinePattern);
    }

	public void setTooltipStyle(TextStyleModel tooltipStyle)
    {
        this.tooltipStyle = tooltipStyle;
        fireModelChanged("tooltipStyle", tooltipStyle);
    }

}
