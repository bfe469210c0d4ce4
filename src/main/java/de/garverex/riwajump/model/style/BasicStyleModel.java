package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.util.ColorHelper;

import java.io.Serializable;

/**
 * Serialized as "basicStyle". Keeps fill, line, text, symbol, tooltip and link settings together.
 * intAlpha is pushed into the child models whenever it or its flags change.
 */
@XStreamAlias("basicStyle")
public class BasicStyleModel extends StyleModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /// Fill properties
    /** Indicate if fill should be rendered, default is true */
    private boolean renderingFill = true;

    /** Indicate if fill pattern image should be rendered, default is false*/
    private boolean renderingFillPattern = false;

    /** Indicate if polygon features should also be selected as line, default is false*/
    private boolean selectPolygonAsLine = false;

    /** String containing the source of the symbole for fill pattern */
    private String strFillSymStore = null;

    /** String contains the name of the fill pattern symbol, which should be fetched from the strFillSymStore resource */
    private String strFillSymName = null;

    /** Indicates the width of the fill symbol */
    private String strFillSymWidth = "10";

    /** Allows ovewrite the symbol color (is done by default) */
    private boolean bolFillSymColorOverwrite = true;

    /// Alpha properties
    private boolean bolUseAlphaArea = true;
    /**
     * Each flag decides whether intAlpha or a fixed 255 is applied to its part. Area and line
     * default to using intAlpha; text and symbol default to 255.
     */
    private boolean bolUseAlphaLine = true;
    private boolean bolUseAlphaText = false;
    private boolean bolUseAlphaSymbol = false;

    /** 0 for full transparent; 255 for total opaque */
    private int intAlpha = 255 ;

    /// Color properties
    private ColorModel fillColor = new ColorModel(0, 0, 0, 255);

    /// Transition properties
    private boolean enabled = true;

    /// Line properties
    private LineStyleModel lineForeground = null;
    /**
     * Only the base line exists by default. Foreground and background are created only through
     * their setters.
     */
    private LineStyleModel lineBase = new LineStyleModel();
    private LineStyleModel lineBackground = null;

    /// Unit properties
    private int lengthUnit = 0;
    private int oriUnit = 0;

    /// Tooltips
    private boolean showTooltips = false;
    private TextStyleModel tooltipStyle = null;

    /// Text properties
    private boolean renderingText = false;
    private TextStyleModel textStyle = null;

    /// Symbol properties
    private boolean renderingSymbol = false;
    private SymbolStyleModel symStyle = null;

    /// Hyperlink properties
    private boolean bolUseUrl = false;
    private String strUrl = null;


    /**
     * Field initializers still run, so the new style has a black fill with alpha 255 and a default
     * base line.
     */
    public BasicStyleModel() {
    }

    // setzt intAlpha und danach die einzelnen Alpha-Flags
    public void setIntAlpha(int intAlpha, boolean bolUseAlphaArea, boolean bolUseAlphaLine, boolean bolUseAlphaText,
            boolean bolUseAlphaSymbol) {
        // intAlpha is set first because each flag setter below re-applies the alpha it finds. With
        // the calls reversed, the flags would re-apply the old alpha.
        setIntAlpha(intAlpha);
        setBolUseAlphaArea(bolUseAlphaArea);
        setBolUseAlphaLine(bolUseAlphaLine);
        setBolUseAlphaText(bolUseAlphaText);
        setBolUseAlphaSymbol(bolUseAlphaSymbol);
    }

    /**
     * Child styles are cloned and set through the setters. The clone does not share them with this
     * instance, and its children take on its length unit and alpha.
     */
    public BasicStyleModel clone() throws CloneNotSupportedException {
        BasicStyleModel clone = (BasicStyleModel) super.clone();

        if(tooltipStyle != null)
            clone.setTooltipStyle((TextStyleModel) tooltipStyle.clone());
        if(textStyle != null)
            clone.setTextStyle((TextStyleModel) textStyle.clone());
        if(symStyle != null)
            clone.setSymStyle((SymbolStyleModel) symStyle.clone());
        if(lineForeground != null)
            clone.setLineForeground(lineForeground.clone());
        if(lineBase != null)
            clone.setLineBase(lineBase.clone());
        if(lineBackground != null)
            clone.setLineBackground(lineBackground.clone());
        return clone;
    }


    /**
     * @param intAlpha
     *            The intAlpha to set. 0 for full transparent; 255 for total opaque
     */
    public void setIntAlpha(int intAlpha) {
        // The field is stored before the parts are refreshed, because setFillColor, setTextColor
        // and setSymbolColor all read this.intAlpha.
        this.intAlpha = intAlpha;

        // renew alpha values
        setFillColor(fillColor);
        int alphaToSet;
        // For example, intAlpha 128 with bolUseAlphaLine false gives 255 to every line, so lines
        // stay opaque.
        alphaToSet = (isBolUseAlphaLine()) ? intAlpha : 255;
        if(lineBackground != null)
            lineBackground.setIntAlpha(alphaToSet);
        if(lineBase != null)
            lineBase.setIntAlpha(alphaToSet);
        if(lineForeground != null)
            lineForeground.setIntAlpha(alphaToSet);

        setTextColor();
        setSymbolColor();

        // One event reports the new alpha, even though child models may have fired their own
        // events first.
        fireModelChanged("intAlpha", intAlpha);
    }

    /**
     * Field initializers have already run, so lineBase exists here. setFillColor is final because
     * it is called from this constructor.
     */
    public BasicStyleModel(ColorModel fillColor) {
        this.setFillColor(fillColor);
        this.lineBase.setLineColor(fillColor);
        this.lineBase.setLineWidth("1");
    }

    /**
     * @return Returns a new symbol style using the current units.
     */
    private SymbolStyleModel createSymStyle() {
        // New symbol styles take the current length unit both for size and for symbol size, and
        // the current orientation unit for angle.
        SymbolStyleModel symMod = null;

        symMod = new SymbolStyleModel();
        symMod.setIntUnitSize(lengthUnit);
        symMod.setIntUnitSizeSymbol(lengthUnit);
        symMod.setIntUnitAngle(oriUnit);


        return symMod;
    }



    /**
     * @return Returns a new text style using the current units.
     */
    private TextStyleModel createTextStyle() {
        // New text styles take the current length and orientation units.
        TextStyleModel modStyle = null;

        modStyle = new TextStyleModel();
        modStyle.setIntUnitLength(lengthUnit);
        modStyle.setIntUnitOrient(oriUnit);

        return modStyle;
    }



    /**
     * Has no effect unless a symbol style exists and symbols are rendered. When it applies, the
     * fill and line colors get intAlpha or 255 depending on bolUseAlphaSymbol.
     */
    private void setSymbolColor() {


        if (this.symStyle != null) {
            if (this.renderingSymbol) {
                if (this.bolUseAlphaSymbol) {
                    //Symbol
                    this.symStyle.setFillColor(ColorHelper.getAlphaColorModel(symStyle.getFillColor(), this.intAlpha));
                    this.symStyle.setLineColor(ColorHelper.getAlphaColorModel(symStyle.getLineColor(), this.intAlpha));
                } else {
                    this.symStyle.setFillColor(ColorHelper.getAlphaColorModel(symStyle.getFillColor(),
                            255));
                    this.symStyle.setLineColor(ColorHelper.getAlphaColorModel(symStyle.getLineColor(),
                            255));
                }
            }
        }
    }

    /**
     * Has no effect unless a text style exists and text is rendered. When it applies, the opaque
     * and text colors get intAlpha or 255 depending on bolUseAlphaText.
     */
    private void setTextColor() {


        if (this.textStyle != null){
            if (this.renderingText) {
                if (this.bolUseAlphaText) {
                    //Text
                    this.textStyle.setColorOpaque(ColorHelper.getAlphaColorModel(this.textStyle.getColorOpaque(), this.intAlpha));
                    this.textStyle.setColorText(ColorHelper.getAlphaColorModel(this.textStyle.getColorText(), this.intAlpha));
                } else {
                    this.textStyle.setColorOpaque(ColorHelper.getAlphaColorModel(this.textStyle.getColorOpaque(),
                            255));
                    this.textStyle.setColorText(ColorHelper.getAlphaColorModel(this.textStyle.getColorText(),
                            255));
                }
            }

        }
    }

    /**
     * Drops sub-styles whose rendering flag is off. Their settings are lost and must be recreated
     * if the flag is turned back on.
     */
    public void cleanUp() {

        if (renderingSymbol == false) {
            symStyle = null;
        }

        if (renderingText == false) {
            textStyle = null;
        }

        if (showTooltips  == false) {
            tooltipStyle = null;
        }

        // The fill pattern symbol is kept only when both fill and fill pattern are rendered.
        if (renderingFill  == false || renderingFillPattern == false) {
            strFillSymName  = null;
            strFillSymStore = null;
        }

    }

    /**
     * True if any of the three line layers is set, even if its width or color would draw nothing.
     */
    public boolean doesRenderLine() {
        return (lineBase != null || lineBackground != null || lineForeground != null);
    }

    /**
     * @return Returns the fillColor.
     */
    public ColorModel getFillColor() {
        // Returns the fill color forced to alpha 255. Use getFillColorWithAlpha for the stored
        // alpha.
        return ColorHelper.getAlphaColorModel(fillColor,
                255);
    }

    public ColorModel getFillColorWithAlpha() {

        return fillColor;
    }

    /**
     * @return Returns the strFillSymWidth.
     */
    public String getFillSymWidth() {
        return strFillSymWidth;
    }

    /**
     * @return Returns the intAlpha.
     */
    public int getIntAlpha() {
        return this.intAlpha;
    }


    /**
     * @return Returns the lengthUnit.
     */
    public int getLengthUnit() {
        return lengthUnit;
    }

    /**
     * @return Returns the lineBackground.
     */
    public LineStyleModel getLineBackground() {
        return lineBackground;
    }

    /**
     * @return Returns the lineBase.
     */
    public LineStyleModel getLineBase() {
        return lineBase;
    }




    /**
     * @return Returns the lineForeground.
     */
    public LineStyleModel getLineForeground() {
        return lineForeground;
    }

    /**
     * @return Returns the oriUnit.
     */
    public int getOriUnit() {
        return oriUnit;
    }



    /**
     * @return Returns the strFillSymName.
     */
    public String getStrFillSymName() {
        return strFillSymName;
    }

    /**
     * @return Returns the strFillSymStore.
     */
    public String getStrFillSymStore() {
        return strFillSymStore;
    }

    /**
     * @return Returns the symStyle.
     */
    public SymbolStyleModel getSymStyle() {
        return symStyle;
    }



    /**
     * @return Returns the textStyle.
     */
    public TextStyleModel getTextStyle() {
        return textStyle;
    }

    /**
     * @return Returns the tooltip.
     */
    public TextStyleModel getTooltipStyle() {
        return tooltipStyle;
    }



    /**
     * @return Returns the strUrl.
     */
    public String getUrl() {
        return strUrl;
    }




    public boolean isBolFillSymColorOverwrite() {
        return bolFillSymColorOverwrite;
    }

    /**
     * @return Returns the bolUseAlphaArea.
     */
    public boolean isBolUseAlphaArea() {
        return bolUseAlphaArea;
    }

    /**
     * @return Returns the bolUseAlphaLine.
     */
    public boolean isBolUseAlphaLine() {
        return bolUseAlphaLine;
    }

    /**
     * @return Returns the bolUseAlphaSymbol.
     */
    public boolean isBolUseAlphaSymbol() {
        return bolUseAlphaSymbol;
    }

    /**
     * @return Returns the bolUseAlphaText.
     */
    public boolean isBolUseAlphaText() {
        return bolUseAlphaText;
    }


    /**
     * @return Returns the enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }


    /**
     * @return Returns the renderFill.
     */
    public boolean isRenderingFill() {
        return this.renderingFill;
    }

    /**
     * @return Returns the renderFillPattern.
     */
    public boolean isRenderingFillPattern() {
        return this.renderingFillPattern;
    }

    /**
     * @return Returns the rendering Symbol.
     */
    public boolean isRenderingSymbol() {
        return this.renderingSymbol;
    }



    /**
     * @return Returns the renderingText.
     */
    public boolean isRenderingText() {
        return this.renderingText;
    }




    /**
     * @return Returns the selectPolygonAsLine.
     */
    public boolean isSelectPolygonAsLine() {
        return selectPolygonAsLine;
    }

    /**
     * @return Returns the showTooltips.
     */
    public boolean isShowTooltips() {
        return showTooltips;
    }


    /**
     * @return Returns the isUrl.
     */
    public boolean isUseUrl() {
        return bolUseUrl;
    }





    /**
     * @return Returns the leading linestyle. Baseline is preferred over foreground, foreground is preferred over background
     */
    public LineStyleModel retrieveLeadingLineStyle() {
        // Preference order: base, then foreground, then background. Returns null when all three
        // are null.
        if (lineBase != null) {
            return lineBase;
        } else if (lineForeground != null) {
            return lineForeground;
        } else {
            return lineBackground;
        }
    }





    /**
     * @param bolFillSymColorOverwrite
     *            The bolFillSymColorOverwrite to set.
     */
    public void setBolFillSymColorOverwrite(boolean bolFillSymColorOverwrite) {
        this.bolFillSymColorOverwrite = bolFillSymColorOverwrite;
        fireModelChanged("bolFillSymColorOverwrite", bolFillSymColorOverwrite);
    }

    /**
     * @param bolUseAlphaArea
     *            The bolUseAlphaArea to set.
     */
    public void setBolUseAlphaArea(boolean bolUseAlphaArea) {
        // Calling setIntAlpha re-derives every part and fires "intAlpha" before this event.
        this.bolUseAlphaArea = bolUseAlphaArea;
        //To renew Alpha values
        setIntAlpha(this.intAlpha);

        fireModelChanged("bolUseAlphaArea", bolUseAlphaArea);
    }

    /**
     * @param bolUseAlphaLine
     *            The bolUseAlphaLine to set.
     */
    public void setBolUseAlphaLine(boolean bolUseAlphaLine) {
        this.bolUseAlphaLine = bolUseAlphaLine;
        //To renew Alpha values
        setIntAlpha(this.intAlpha);

        fireModelChanged("bolUseAlphaLine", bolUseAlphaLine);
    }

    /**
     * @param bolUseAlphaSymbol
     *            The bolUseAlphaSymbol to set.
     */
    public void setBolUseAlphaSymbol(boolean bolUseAlphaSymbol) {
        // Only the symbol colors depend on this flag, so only they are refreshed.
        this.bolUseAlphaSymbol = bolUseAlphaSymbol;
        //To renew Alpha values
        setSymbolColor();

        fireModelChanged("bolUseAlphaSymbol", bolUseAlphaSymbol);
    }

    /**
     * @param bolUseAlphaText
     *            The bolUseAlphaText to set.
     */
    public void setBolUseAlphaText(boolean bolUseAlphaText) {
        this.bolUseAlphaText = bolUseAlphaText;
        //To renew Alpha values
        setTextColor();

        fireModelChanged("bolUseAlphaText", bolUseAlphaText);
    }

    /**
     * @param enabled
     *            The enabled to set.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        fireModelChanged("enabled", enabled);
    }

    /**
     * Without Alpha!
     * @param fillColor
     *            The fillColor to set.
     */
    public final void setFillColor(ColorModel fillColor) {

        //bArea useAlphaArea
        if (this.bolUseAlphaArea) {
            this.fillColor = ColorHelper.getAlphaColorModel(fillColor, this.intAlpha) ;
        } else {
            this.fillColor = ColorHelper.getAlphaColorModel(fillColor, 255) ;
        }

        fireModelChanged("fillColor", fillColor);
    }



    /**
     * @param strFillSymWidth
     *            The strFillSymWidth to set.
     */
    public void setFillSymWidth(String strFillSymWidth) {
        this.strFillSymWidth = strFillSymWidth;
        fireModelChanged("strFillSymWidth", strFillSymWidth);
    }


    /**
     * @param newStd
     *            The lengthUnit to set.
     */
    public void setLengthUnit(int newStd) {
        // Pushes the unit into the existing line styles only. Existing text and symbol styles keep
        // their units; only new ones use this value.
        this.lengthUnit = newStd;
        if(lineForeground != null)
            lineForeground.setLengthUnit(newStd);
        if(lineBase != null)
            lineBase.setLengthUnit(newStd);
        if(lineBackground != null)
            lineBackground.setLengthUnit(newStd);
        fireModelChanged("lengthUnit", newStd);
    }

    /**
     * @param lineBackground
     *            The lineBackground to set.
     */
    public void setLineBackground(LineStyleModel lineBackground) {

        // Stores the given instance itself and adjusts it, so the caller's object changes too.
        if (lineBackground != null) {
            this.lineBackground = lineBackground;
            this.lineBackground.setLengthUnit(this.lengthUnit);
            this.lineBackground.setIntAlpha((isBolUseAlphaLine()) ? this.intAlpha : 255);
        } else {
            this.lineBackground = null;
        }

        fireModelChanged("lineBackground", this.lineBackground);
    }

    /**
     * @param lineBase
     *            The lineBase to set.
     */
    public void setLineBase(LineStyleModel lineBase) {

        if (lineBase != null) {
            // Stores a copy, so the caller's object is not changed by the unit and alpha
            // adjustments below.
            this.lineBase = (LineStyleModel) lineBase.cloneModel();
            this.lineBase.setLengthUnit(this.lengthUnit);
            this.lineBase.setIntAlpha((isBolUseAlphaLine()) ? this.intAlpha : 255);
        } else {
            this.lineBase = null;
        }

        fireModelChanged("lineBase", this.lineBase);
    }

    /**
     * @param lineForeground
     *            The lineForeground to set.
     */
    public void setLineForeground(LineStyleModel lineForeground) {

        if (lineForeground != null) {
            // Stores a copy, like setLineBase, and applies the current length unit and line alpha
            // to it.
            this.lineForeground = (LineStyleModel) lineForeground.cloneModel();
            this.lineForeground.setLengthUnit(this.lengthUnit);
            this.lineForeground.setIntAlpha((isBolUseAlphaLine()) ? this.intAlpha : 255);
        } else {
            this.lineForeground = null;
        }

        fireModelChanged("lineForeground", this.lineForeground);
    }

    /**
     * @param newStd
     *            The oriUnit to set.
     */
    public void setOriUnit(int newStd) {
        this.oriUnit = newStd;
        fireModelChanged("oriUnit", newStd);
    }

    /**
     * @param renderingFill
     *            The renderingFill to set.
     */
    public void setRenderingFill(boolean renderingFill) {
        this.renderingFill = renderingFill;
        fireModelChanged("renderingFill", renderingFill);
    }

    /**
     * @param renderingFillPattern
     *            The renderingFillPattern to set.
     */
    public BasicStyleModel setRenderingFillPattern(boolean renderingFillPattern) {
        this.renderingFillPattern = renderingFillPattern;
        fireModelChanged("renderingFillPattern",
                renderingFillPattern);
        return this;
    }

    /**
     * @param renderingSymbol
     *            The renderingSymbol to set.
     */
    public void setRenderingSymbol(boolean renderingSymbol) {
        this.renderingSymbol = renderingSymbol;

        // A symbol style is created on first enable. Turning it off keeps the style until cleanUp
        // runs.
        if(symStyle == null && renderingSymbol == true)
            symStyle = createSymStyle();

        setSymbolColor();

        fireModelChanged("renderingSymbol", renderingSymbol);
    }

    /**
     * @param renderingText
     *            The renderingText to set.
     */
    public void setRenderingText(boolean renderingText) {
        this.renderingText = renderingText;

        // A text style is created on first enable with the current units. Turning it off keeps the
        // style until cleanUp runs.
        if(textStyle == null && renderingText == true)
            textStyle = createTextStyle();

        setTextColor();

        fireModelChanged("renderingText", renderingText);
    }

    /**
     * @param selectPolygonAsLine
     *            The selectPolygonAsLine to set.
     */
    public void setSelectPolygonAsLine(boolean selectPolygonAsLine) {
        this.selectPolygonAsLine = selectPolygonAsLine;
        fireModelChanged("selectPolygonAsLine", selectPolygonAsLine);
    }

    /**
     * @param showTooltips
     *            The showTooltips to set.
     */
    public void setShowTooltips(boolean showTooltips) {
        this.showTooltips = showTooltips;

        // A default TextStyleModel is created here. Unlike createTextStyle, it does not take this
        // style's units.
        if(tooltipStyle == null && showTooltips == true)
            setTooltipStyle(new TextStyleModel());

        fireModelChanged("showTooltips", showTooltips);
    }

    /**
     * @param strFillSymName
     *            The strFillSymName to set.
     */
    public void setStrFillSymName(String strFillSymName) {
        this.strFillSymName = strFillSymName;
        fireModelChanged("strFillSymName", strFillSymName);
    }

    /**
     * @param strFillSymStore
     *            The strFillSymStore to set.
     */
    public void setStrFillSymStore(String strFillSymStore) {
        this.strFillSymStore = strFillSymStore;
        fireModelChanged("strFillSymStore", strFillSymStore);
    }

    /**
     * @param symStyle
     *            The symStyle to set.
     */
    public void setSymStyle(SymbolStyleModel symStyle) {
        // The given symbol style is stored and its colors are adjusted to the current alpha
        // settings.
        this.symStyle = symStyle;
        setSymbolColor();
        fireModelChanged("symStyle", symStyle);
    }

    /**
     * @param textStyle
     *            The textStyle to set.
     */
    public void setTextStyle(TextStyleModel textStyle) {

        this.textStyle = textStyle;

        setTextColor();

        fireModelChanged("textStyle", textStyle);
    }

    /**
     * @param tooltip
     *            The tooltip to set.
     */
    public void setTooltipStyle(TextStyleModel tooltip) {
        this.tooltipStyle = tooltip;
        fireModelChanged("tooltipStyle", tooltip);
    }


    /**
     * @param strUrl
     *            The strUrl to set.
     */
    public void setUrl(String strUrl) {
        this.strUrl = strUrl;
        // The event name "url" differs from the field name strUrl; listeners must match on "url".
        fireModelChanged("url", strUrl);
    }

    /**
     * @param isUrl
     *            The isUrl to set.
     */
    public void setUseUrl(boolean isUrl) {
        this.bolUseUrl = isUrl;
        fireModelChanged("useUrl", isUrl);
    }



}
