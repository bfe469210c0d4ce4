package de.garverex.riwajump.model.style;

import de.garverex.riwajump.model.util.ColorHelper;

import java.io.Serializable;

public class LineStyleModel extends StyleModel implements Serializable
{
	
	private int						intAlpha			= 255;
	
	private boolean					enabled				= true;
	
	private boolean					renderingLinePattern;
	
	private String					lineWidth;
	
	private ColorModel				lineColor;
	
	private String					linePattern;

	/**
	 * The length unit starts as 0; no constants for it are defined in this class.
	 */
	private int								lengthUnit;

	public LineStyleModel()
	{
		super();
		this.renderingLinePattern = false;
		this.lineWidth = "1";
		// Red is the default and also the fallback for a null colour.
		this.lineColor = ColorModel.RED;
		this.linePattern = null;
		this.lengthUnit = 0;
	}
	
	@Override
	public LineStyleModel clone() throws CloneNotSupportedException
	{
		return (LineStyleModel)super.clone();
	}
	
	@Override
	public void cleanUp()
	{
		// The pattern is kept only while pattern rendering is on.
		if ( !renderingLinePattern )
			linePattern = null;
	}
	
	public int getIntAlpha()
	{
		return intAlpha;
	}

  /**
   * @return the length unit
   */
  public int getLengthUnit()
  {
    return lengthUnit;
  }

  /**
   * @return the line color, fully opaque.
   */
  public ColorModel getLineColor()
  {
    // Alpha is forced to 255 here; use the alpha variant for rendering.
    return ColorHelper.getAlphaColorModel(lineColor, 255);
  }
	
	/**
	 * @return the line color used for rendering.
	 */
	public ColorModel getLineColorWithAlpha()
	{
		return lineColor;
	}
	
	/**
	 * @return the line pattern as a string containing comma separated integer values.
	 */
	public String getLinePattern()
	{
		return linePattern;
	}
	
	/**
	 * @return the line width.
	 */
	public String getLineWidth()
	{
		return lineWidth;
	}
	
	public float getLineWidthFloat()
	{
		try
		{
			// A null or non-numeric width falls back to 1, e.g. "abc" gives 1.
			return Float.parseFloat(lineWidth);
		}
		catch (Exception e)
		{
			// not a number, fall back to the default width
		}
		
		return 1;
	}
	
	@Override
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public boolean isRenderingLinePattern()
	{
		return renderingLinePattern;
	}
	
	public void setEnabled(boolean enabled)
	{
		// This setter fires no change event.
		this.enabled = enabled;
	}

  /**
   * @param lengthUnit
   *            the length unit to set.
   */
  public void setLengthUnit(int lengthUnit)
  {
    this.lengthUnit = lengthUnit;
    fireModelChanged("lengthUnit", lengthUnit);
  }

  /**
   * @param color
   *            the line color; null falls back to red.
   */
  public void setLineColor(ColorModel color)
	{
		if ( color == null )
			color = ColorModel.RED;
		
		lineColor = ColorHelper.getAlphaColorModel(color, intAlpha);
		fireModelChanged("lineColor", color);
	}
	
	/**
	 * @param linePattern
	 *            the line pattern as a string containing comma separated integer values.
	 */
	public LineStyleModel setLinePattern(String linePattern)
	{
		this.linePattern = linePattern;
		fireModelChanged("linePattern", linePattern);
		
		return this;
	}
	
	public void setIntAlpha(int i)
	{
		this.intAlpha = i;

		// Reapplies the stored colour so it picks up the new alpha.
		setLineColor(this.lineColor);

		fireModelChanged("intAlpha", i);
	}

	/**
	 * @param lineWidth
	 *            the line width to set.
	 */
	public final void setLineWidth(String lineWidth)
	{
		this.lineWidth = lineWidth;
		fireModelChanged("lineWidth", lineWidth);
	}
	
	public void setLineWidthFloat(float lineWidth)
	{
		// Stored as text, so 2 becomes "2.0".
		setLineWidth("" + lineWidth);
	}

	/**
	 * @param renderingLinePattern
	 *            if true, line patterns will be used for rendering.
	 */
	public void setRenderingLinePattern(boolean renderingLinePattern)
	{
		this.renderingLinePattern = renderingLinePattern;
		
		// Turning patterns on with none set installs the pattern "3".
		if ( (linePattern == null) && renderingLinePattern )
			setLinePattern("3");
		
		fireModelChanged("renderingLinePattern", renderingLinePattern);
	}
	
}
