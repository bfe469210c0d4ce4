package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

@XStreamAlias("symStyle")
public class SymbolStyleModel extends StyleModel implements Serializable {

   private static final long serialVersionUID = 1L;

   @Override
   public SymbolStyleModel clone() throws CloneNotSupportedException {
      // Returns only what super.clone produces. The colour references and strings are not
      // duplicated here.
      return (SymbolStyleModel)super.clone();
   }

   /**
    * Holds nothing that needs releasing.
    */
   @Override
   public void cleanUp() {
      // do nothing
   }

   private boolean enabled = true;

   /**
    * Every name and size string starts as "" rather than null, so the getShow* checks start out
    * false.
    */
   private String             strStorename            = "";

   /**
    * Unit settings start at 0. Their setters accept any int without a range check.
    */
   private int                intUnitSizeSymbol       = 0,
               intUnitSize             = 0,
               intUnitAngle            = 0;

   /**
    * Off by default.
    */
   private boolean              bolRenderLineAreaPoints = false;

   private String             strPtSymbol             = "";

   /**
    * Keep-ratio flags default to true for every symbol kind. The shift-in-orientation flags
    * default to false.
    */
   private boolean              bolPtRatio              = true;

   /**
    * Sizes, orientations and shifts are kept as text. This class never parses or checks them.
    */
   private String             strPtWidth              = "",
               strPtHeight             = "",
               strPtOri                = "",
               strPtShiftLeft          = "",
               strPtShiftTop           = "";

   private boolean              bolPtShiftInOri         = false;

   private String             strStartSymbol          = "";

   private boolean              bolStartRatio           = true;

   private String             strStartWidth           = "",
               strStartHeight          = "",
               strStartOri             = "";

   private String             strEndSymbol            = "";

   private boolean              bolEndRatio             = true;

   private String             strEndWidth             = "",
               strEndHeight            = "",
               strEndOri               = "";

   private String             strLineSymbol           = "";

   private boolean              bolLineRatio            = true;

   private String             strLineWidth            = "",
               strLineHeight           = "",
               strLineDist             = "",
               strLineShift            = "";

   private String             strAreaSymbol           = "";

   private boolean              bolAreaRatio            = true;

   private String             strAreaWidth            = "",
               strAreaHeight           = "",
               strAreaOri              = "",
               strAreaShiftLeft        = "",
               strAreaShiftTop         = "";

   private boolean              bolAreaShiftInOri       = false;

   /**
    * Starts at 0. setIntAreaPos stores any int without checking it.
    */
   private int                intAreaPos              = 0;

   // Farben kombiniert mit Fuelloptionen aus Symbolen
   private boolean bolOverwriteLineColor   = true;

   private ColorModel            lineColor;

   /**
    * Both overwrite-colour flags default to true.
    */
   private boolean bolOverwriteAreaColor   = true;

   private ColorModel            fillColor;

   /**
    * Konstruktur fuer {@link SymbolStyleModel}
    */
   public SymbolStyleModel() {
      // Default line colour for a new symbol style.
      lineColor = ColorModel.BLUE;
      // fillColor takes the same ColorModel reference as lineColor, so both start as
      // ColorModel.BLUE. Assigning either field later does not change the other.
      fillColor = lineColor;
   }

   /**
    * Returns the fillColor.
    * 
    * @return a <code>ColorModel</code> object
    */
   public ColorModel getFillColor() {
      return fillColor;
   }

   /**
    * Returns the intAreaPos.
    * 
    * @return a <code>int</code> object
    */
   public int getIntAreaPos() {
      return intAreaPos;
   }

   /**
    * Returns the intUnitAngle.
    * 
    * @return a <code>int</code> object
    */
   public int getIntUnitAngle() {
      return intUnitAngle;
   }

   /**
    * Returns the intUnitSize.
    * 
    * @return a <code>int</code> object
    */
   public int getIntUnitSize() {
      return intUnitSize;
   }

   /**
    * Returns the intUnitSizeSymbol.
    * 
    * @return a <code>int</code> object
    */
   public int getIntUnitSizeSymbol() {
      return intUnitSizeSymbol;
   }

   /**
    * Returns the lineColor.
    * 
    * @return a <code>ColorModel</code> object
    */
   public ColorModel getLineColor() {
      return lineColor;
   }

   /**
    * @return Returns the showAreaSymbol.
    */
   public boolean getShowAreaSymbol() {
      // True only for a non-null, non-empty name. " " has length 1 and counts as shown. The check
      // reads through the getter, so an overriding getStrAreaSymbol also changes this result.
      return getStrAreaSymbol() != null && getStrAreaSymbol().length() > 0;
   }

   /**
    * @return Returns the showEndSymbol.
    */
   public boolean getShowEndSymbol() {
      // Same rule as getShowAreaSymbol, applied to the end symbol name.
      return getStrEndSymbol() != null && getStrEndSymbol().length() > 0;
   }

   /**
    * @return Returns the showLineSymbol.
    */
   public boolean getShowLineSymbol() {
      // Same rule as getShowAreaSymbol, applied to the line symbol name.
      return getStrLineSymbol() != null && getStrLineSymbol().length() > 0;
   }

   /**
    * @return Returns the showPtSymbol.
    */
   public boolean getShowPtSymbol() {
      // Same rule as getShowAreaSymbol, applied to the point symbol name.
      return getStrPtSymbol() != null && getStrPtSymbol().length() > 0;
   }

   /**
    * @return Returns the showStartSymbol.
    */
   public boolean getShowStartSymbol() {
      // Same rule as getShowAreaSymbol, applied to the start symbol name.
      return getStrStartSymbol() != null && getStrStartSymbol().length() > 0;
   }

   /**
    * Returns the strAreaHeight.
    * 
    * @return a <code>String</code> object
    */
   public String getStrAreaHeight() {
      return strAreaHeight;
   }

   /**
    * Returns the strAreaOri.
    * 
    * @return a <code>String</code> object
    */
   public String getStrAreaOri() {
      return strAreaOri;
   }

   /**
    * Returns the strAreaShiftLeft.
    * 
    * @return a <code>String</code> object
    */
   public String getStrAreaShiftLeft() {
      return strAreaShiftLeft;
   }

   /**
    * Returns the strAreaShiftTop.
    * 
    * @return a <code>String</code> object
    */
   public String getStrAreaShiftTop() {
      return strAreaShiftTop;
   }

   /**
    * Returns the strAreaSymbol.
    * 
    * @return a <code>String</code> object
    */
   public String getStrAreaSymbol() {
      return strAreaSymbol;
   }

   /**
    * Returns the strAreaWidth.
    * 
    * @return a <code>String</code> object
    */
   public String getStrAreaWidth() {
      return strAreaWidth;
   }

   /**
    * Returns the strEndHeight.
    * 
    * @return a <code>String</code> object
    */
   public String getStrEndHeight() {
      return strEndHeight;
   }

   /**
    * Returns the strEndOri.
    * 
    * @return a <code>String</code> object
    */
   public String getStrEndOri() {
      return strEndOri;
   }

   /**
    * Returns the strEndSymbol.
    * 
    * @return a <code>String</code> object
    */
   public String getStrEndSymbol() {
      return strEndSymbol;
   }

   /**
    * Returns the strEndWidth.
    * 
    * @return a <code>String</code> object
    */
   public String getStrEndWidth() {
      return strEndWidth;
   }

   /**
    * Returns the strLineDist.
    * 
    * @return a <code>String</code> object
    */
   public String getStrLineDist() {
      return strLineDist;
   }

   /**
    * Returns the strLineHeight.
    * 
    * @return a <code>String</code> object
    */
   public String getStrLineHeight() {
      return strLineHeight;
   }

   /**
    * Returns the strLineShift.
    * 
    * @return a <code>String</code> object
    */
   public String getStrLineShift() {
      return strLineShift;
   }

   /**
    * Returns the strLineSymbol.
    * 
    * @return a <code>String</code> object
    */
   public String getStrLineSymbol() {
      return strLineSymbol;
   }

   /**
    * Returns the strLineWidth.
    * 
    * @return a <code>String</code> object
    */
   public String getStrLineWidth() {
      return strLineWidth;
   }

   /**
    * Returns the strPtHeight.
    * 
    * @return a <code>String</code> object
    */
   public String getStrPtHeight() {
      return strPtHeight;
   }

   /**
    * Returns the strPtOri.
    * 
    * @return a <code>String</code> object
    */
   public String getStrPtOri() {
      return strPtOri;
   }

   /**
    * Returns the strPtShiftLeft.
    * 
    * @return a <code>String</code> object
    */
   public String getStrPtShiftLeft() {
      return strPtShiftLeft;
   }

   /**
    * Returns the strPtShiftTop.
    * 
    * @return a <code>String</code> object
    */
   public String getStrPtShiftTop() {
      return strPtShiftTop;
   }

   /**
    * Returns the strPtSymbol.
    * 
    * @return a <code>String</code> object
    */
   public String getStrPtSymbol() {
      return strPtSymbol;
   }

   /**
    * Returns the strPtWidth.
    * 
    * @return a <code>String</code> object
    */
   public String getStrPtWidth() {
      return strPtWidth;
   }

   /**
    * Returns the strStartHeight.
    * 
    * @return a <code>String</code> object
    */
   public String getStrStartHeight() {
      return strStartHeight;
   }

   /**
    * Returns the strStartOri.
    * 
    * @return a <code>String</code> object
    */
   public String getStrStartOri() {
      return strStartOri;
   }

   /**
    * Returns the strStartSymbol.
    * 
    * @return a <code>String</code> object
    */
   public String getStrStartSymbol() {
      return strStartSymbol;
   }

   /**
    * Returns the strStartWidth.
    * 
    * @return a <code>String</code> object
    */
   public String getStrStartWidth() {
      return strStartWidth;
   }

   /**
    * Returns the strStorename.
    * 
    * @return a <code>String</code> object
    */
   public String getStrStorename() {
      return strStorename;
   }

   /**
    * Returns the bolAreaRatio.
    * 
    * @return a <code>boolean</code> object
    */
   public boolean isBolAreaRatio() {
      return bolAreaRatio;
   }

   /**
    * Returns the bolAreaShiftInOri.
    * 
    * @return a <code>boolean</code> object
    */
   public boolean isBolAreaShiftInOri() {
      return bolAreaShiftInOri;
   }

   /**
    * Returns the bolEndRatio.
    * 
    * @return a <code>boolean</code> object
    */
   public boolean isBolEndRatio() {
      return bolEndRatio;
   }

   /**
    * Returns the bolLineRatio.
    * 
    * @return a <code>boolean</code> object
    */
   public boolean isBolLineRatio() {
      return bolLineRatio;
   }

   /**
    * Returns the bolOverwriteAreaColor.
    * 
    * @return a <code>boolean</code> object
    */
   public boolean isBolOverwriteAreaColor() {
      return bolOverwriteAreaColor;
   }

   /**
    * Returns the bolOverwriteLineColor.
    * 
    * @return a <code>boolean</code> object
    */
   public boolean isBolOverwriteLineColor() {
      return bolOverwriteLineColor;
   }

   /**
    * Returns the bolPtRatio.
    * 
    * @return a <code>boolean</code> object
    */
   public boolean isBolPtRatio() {
      return bolPtRatio;
   }

   /**
    * Returns the bolPtShiftInOri.
    * 
    * @return a <code>boolean</code> object
    */
   public boolean isBolPtShiftInOri() {
      return bolPtShiftInOri;
   }

   /**
    * Returns the bolRenderLineAreaPoints.
    * 
    * @return a <code>boolean</code> object
    */
   public boolean isBolRenderLineAreaPoints() {
      return bolRenderLineAreaPoints;
   }

   /**
    * Returns the bolStartRatio.
    * 
    * @return a <code>boolean</code> object
    */
   public boolean isBolStartRatio() {
      return bolStartRatio;
   }

   @Override
   public boolean isEnabled() {
      return enabled;
   }

   /**
    * Sets the bolAreaRatio.
    * 
    * @param aBolAreaRatio The bolAreaRatio to set
    */
   public void setBolAreaRatio(boolean aBolAreaRatio) {
      // Like every setter here, this assigns the field first and then fires an event named exactly
      // after the field. Listeners calling the getter therefore see the new value.
      bolAreaRatio = aBolAreaRatio;

      fireModelChanged("bolAreaRatio", bolAreaRatio);
   }

   /**
    * Sets the bolAreaShiftInOri.
    * 
    * @param aBolAreaShiftInOri The bolAreaShiftInOri to set
    */
   public void setBolAreaShiftInOri(boolean aBolAreaShiftInOri) {
      bolAreaShiftInOri = aBolAreaShiftInOri;

      fireModelChanged("bolAreaShiftInOri", bolAreaShiftInOri);
   }

   /**
    * Sets the bolEndRatio.
    * 
    * @param aBolEndRatio The bolEndRatio to set
    */
   public void setBolEndRatio(boolean aBolEndRatio) {

      bolEndRatio = aBolEndRatio;

      fireModelChanged("bolEndRatio", bolEndRatio);
   }

   /**
    * Sets the bolLineRatio.
    * 
    * @param aBolLineRatio The bolLineRatio to set
    */
   public void setBolLineRatio(boolean aBolLineRatio) {

      bolLineRatio = aBolLineRatio;

      fireModelChanged("bolLineRatio", bolLineRatio);
   }

   /**
    * Sets the bolOverwriteAreaColor.
    * 
    * @param aBolOverwriteAreaColor The bolOverwriteAreaColor to set
    */
   public void setBolOverwriteAreaColor(boolean aBolOverwriteAreaColor) {

      bolOverwriteAreaColor = aBolOverwriteAreaColor;

      fireModelChanged("bolOverwriteAreaColor", bolOverwriteAreaColor);
   }

   /**
    * Sets the bolOverwriteLineColor.
    * 
    * @param aBolOverwriteLineColor The bolOverwriteLineColor to set
    */
   public void setBolOverwriteLineColor(boolean aBolOverwriteLineColor) {

      bolOverwriteLineColor = aBolOverwriteLineColor;

      fireModelChanged("bolOverwriteLineColor", bolOverwriteLineColor);
   }

   /**
    * Sets the bolPtRatio.
    * 
    * @param aBolPtRatio The bolPtRatio to set
    */
   public void setBolPtRatio(boolean aBolPtRatio) {

      bolPtRatio = aBolPtRatio;

      fireModelChanged("bolPtRatio", bolPtRatio);
   }

   /**
    * Sets the bolPtShiftInOri.
    * 
    * @param aBolPtShiftInOri The bolPtShiftInOri to set
    */
   public void setBolPtShiftInOri(boolean aBolPtShiftInOri) {

      bolPtShiftInOri = aBolPtShiftInOri;

      fireModelChanged("bolPtShiftInOri", bolPtShiftInOri);
   }

   /**
    * Sets the bolRenderLineAreaPoints.
    * 
    * @param aBolRenderLineAreaPoints The bolRenderLineAreaPoints to set
    */
   public void setBolRenderLineAreaPoints(boolean aBolRenderLineAreaPoints) {

      bolRenderLineAreaPoints = aBolRenderLineAreaPoints;

      fireModelChanged("bolRenderLineAreaPoints", bolRenderLineAreaPoints);
   }

   /**
    * Sets the bolStartRatio.
    * 
    * @param aBolStartRatio The bolStartRatio to set
    */
   public void setBolStartRatio(boolean aBolStartRatio) {

      bolStartRatio = aBolStartRatio;

      fireModelChanged("bolStartRatio", bolStartRatio);
   }

   public void setEnabled(final boolean newEnabled) {
      // Uses the event key "enabled", the same key RasterStyleModel.setEnabled fires.
      this.enabled = newEnabled;

      fireModelChanged("enabled", newEnabled);
   }

   /**
    * Sets the fillColor.
    * 
    * @param aFillColor The fillColor to set
    */
   public void setFillColor(ColorModel aFillColor) {

      // Leaves lineColor alone, even though both colours began as one reference.
      fillColor = aFillColor;

      fireModelChanged("fillColor", fillColor);
   }

   /**
    * Sets the intAreaPos.
    * 
    * @param aIntAreaPos The intAreaPos to set
    */
   public void setIntAreaPos(int aIntAreaPos) {

      // No range is enforced. Negative or unexpected positions are stored unchanged.
      intAreaPos = aIntAreaPos;

      fireModelChanged("intAreaPos", intAreaPos);
   }

   /**
    * Sets the intUnitAngle.
    * 
    * @param aIntUnitAngle The intUnitAngle to set
    */
   public void setIntUnitAngle(int aIntUnitAngle) {

      // Stored as given. No unit values are checked here.
      intUnitAngle = aIntUnitAngle;

      fireModelChanged("intUnitAngle", intUnitAngle);
   }

   /**
    * Sets the intUnitSize.
    * 
    * @param aIntUnitSize The intUnitSize to set
    */
   public void setIntUnitSize(int aIntUnitSize) {

      intUnitSize = aIntUnitSize;

      fireModelChanged("intUnitSize", intUnitSize);
   }

   /**
    * Sets the intUnitSizeSymbol.
    * 
    * @param aIntUnitSizeSymbol The intUnitSizeSymbol to set
    */
   public void setIntUnitSizeSymbol(int aIntUnitSizeSymbol) {

      intUnitSizeSymbol = aIntUnitSizeSymbol;

      fireModelChanged("intUnitSizeSymbol", intUnitSizeSymbol);
   }

   /**
    * Sets the lineColor.
    * 
    * @param aLineColor The lineColor to set
    */
   public void setLineColor(ColorModel aLineColor) {

      // Leaves fillColor alone, even though both colours began as one reference.
      lineColor = aLineColor;

      fireModelChanged("lineColor", lineColor);
   }

   /**
    * Sets the strAreaHeight.
    * 
    * @param aStrAreaHeight The strAreaHeight to set
    */
   public void setStrAreaHeight(String aStrAreaHeight) {

      // Any string, null included, is stored without a format check.
      strAreaHeight = aStrAreaHeight;

      fireModelChanged("strAreaHeight", strAreaHeight);
   }

   /**
    * Sets the strAreaOri.
    * 
    * @param aStrAreaOri The strAreaOri to set
    */
   public void setStrAreaOri(String aStrAreaOri) {

      strAreaOri = aStrAreaOri;

      fireModelChanged("strAreaOri", strAreaOri);
   }

   /**
    * Sets the strAreaShiftLeft.
    * 
    * @param aStrAreaShiftLeft The strAreaShiftLeft to set
    */
   public void setStrAreaShiftLeft(String aStrAreaShiftLeft) {

      strAreaShiftLeft = aStrAreaShiftLeft;

      fireModelChanged("strAreaShiftLeft", strAreaShiftLeft);
   }

   /**
    * Sets the strAreaShiftTop.
    * 
    * @param aStrAreaShiftTop The strAreaShiftTop to set
    */
   public void setStrAreaShiftTop(String aStrAreaShiftTop) {

      strAreaShiftTop = aStrAreaShiftTop;

      fireModelChanged("strAreaShiftTop", strAreaShiftTop);
   }

   /**
    * Sets the strAreaSymbol.
    * 
    * @param aStrAreaSymbol The strAreaSymbol to set
    */
   public void setStrAreaSymbol(String aStrAreaSymbol) {

      // A null or "" name makes getShowAreaSymbol false. Any other string, even blank, makes it
      // true.
      strAreaSymbol = aStrAreaSymbol;

      fireModelChanged("strAreaSymbol", strAreaSymbol);
   }

   /**
    * Sets the strAreaWidth.
    * 
    * @param aStrAreaWidth The strAreaWidth to set
    */
   public void setStrAreaWidth(String aStrAreaWidth) {

      strAreaWidth = aStrAreaWidth;

      fireModelChanged("strAreaWidth", strAreaWidth);
   }

   /**
    * Sets the strEndHeight.
    * 
    * @param aStrEndHeight The strEndHeight to set
    */
   public void setStrEndHeight(String aStrEndHeight) {

      strEndHeight = aStrEndHeight;

      fireModelChanged("strEndHeight", strEndHeight);
   }

   /**
    * Sets the strEndOri.
    * 
    * @param aStrEndOri The strEndOri to set
    */
   public void setStrEndOri(String aStrEndOri) {

      strEndOri = aStrEndOri;

      fireModelChanged("strEndOri", strEndOri);
   }

   /**
    * Sets the strEndSymbol.
    * 
    * @param aStrEndSymbol The strEndSymbol to set
    */
   public void setStrEndSymbol(String aStrEndSymbol) {

      // A null or "" name makes getShowEndSymbol false.
      strEndSymbol = aStrEndSymbol;

      fireModelChanged("strEndSymbol", strEndSymbol);
   }

   /**
    * Sets the strEndWidth.
    * 
    * @param aStrEndWidth The strEndWidth to set
    */
   public void setStrEndWidth(String aStrEndWidth) {

      strEndWidth = aStrEndWidth;

      fireModelChanged("strEndWidth", strEndWidth);
   }

   /**
    * Sets the strLineDist.
    * 
    * @param aStrLineDist The strLineDist to set
    */
   public void setStrLineDist(String aStrLineDist) {

      // Kept as text. No numeric check is made on the distance.
      strLineDist = aStrLineDist;

      fireModelChanged("strLineDist", strLineDist);
   }

   /**
    * Sets the strLineHeight.
    * 
    * @param aStrLineHeight The strLineHeight to set
    */
   public void setStrLineHeight(String aStrLineHeight) {

      strLineHeight = aStrLineHeight;

      fireModelChanged("strLineHeight", strLineHeight);
   }

   /**
    * Sets the strLineShift.
    * 
    * @param aStrLineShift The strLineShift to set
    */
   public void setStrLineShift(String aStrLineShift) {

      strLineShift = aStrLineShift;

      fireModelChanged("strLineShift", strLineShift);
   }

   /**
    * Sets the strLineSymbol.
    * 
    * @param aStrLineSymbol The strLineSymbol to set
    */
   public void setStrLineSymbol(String aStrLineSymbol) {

      // A null or "" name makes getShowLineSymbol false.
      strLineSymbol = aStrLineSymbol;

      fireModelChanged("strLineSymbol", strLineSymbol);
   }

   /**
    * Sets the strLineWidth.
    * 
    * @param aStrLineWidth The strLineWidth to set
    */
   public void setStrLineWidth(String aStrLineWidth) {

      strLineWidth = aStrLineWidth;

      fireModelChanged("strLineWidth", strLineWidth);
   }

   /**
    * Sets the strPtHeight.
    * 
    * @param aStrPtHeight The strPtHeight to set
    */
   public void setStrPtHeight(String aStrPtHeight) {

      strPtHeight = aStrPtHeight;

      fireModelChanged("strPtHeight", strPtHeight);
   }

   /**
    * Sets the strPtOri.
    * 
    * @param aStrPtOri The strPtOri to set
    */
   public void setStrPtOri(String aStrPtOri) {

      strPtOri = aStrPtOri;

      fireModelChanged("strPtOri", strPtOri);
   }

   /**
    * Sets the strPtShiftLeft.
    * 
    * @param aStrPtShiftLeft The strPtShiftLeft to set
    */
   public void setStrPtShiftLeft(String aStrPtShiftLeft) {

      strPtShiftLeft = aStrPtShiftLeft;

      fireModelChanged("strPtShiftLeft", strPtShiftLeft);
   }

   /**
    * Sets the strPtShiftTop.
    * 
    * @param aStrPtShiftTop The strPtShiftTop to set
    */
   public void setStrPtShiftTop(String aStrPtShiftTop) {

      strPtShiftTop = aStrPtShiftTop;

      fireModelChanged("strPtShiftTop", strPtShiftTop);
   }

   /**
    * Sets the strPtSymbol.
    * 
    * @param aStrPtSymbol The strPtSymbol to set
    */
   public void setStrPtSymbol(String aStrPtSymbol) {

      // A null or "" name makes getShowPtSymbol false.
      strPtSymbol = aStrPtSymbol;

      fireModelChanged("strPtSymbol", strPtSymbol);
   }

   /**
    * Sets the strPtWidth.
    * 
    * @param aStrPtWidth The strPtWidth to set
    */
   public void setStrPtWidth(String aStrPtWidth) {

      strPtWidth = aStrPtWidth;

      fireModelChanged("strPtWidth", strPtWidth);
   }

   /**
    * Sets the strStartHeight.
    * 
    * @param aStrStartHeight The strStartHeight to set
    */
   public void setStrStartHeight(String aStrStartHeight) {

      strStartHeight = aStrStartHeight;

      fireModelChanged("strStartHeight", strStartHeight);
   }

   /**
    * Sets the strStartOri.
    * 
    * @param aStrStartOri The strStartOri to set
    */
   public void setStrStartOri(String aStrStartOri) {

      strStartOri = aStrStartOri;

      fireModelChanged("strStartOri", strStartOri);
   }

   /**
    * Sets the strStartSymbol.
    * 
    * @param aStrStartSymbol The strStartSymbol to set
    */
   public void setStrStartSymbol(String aStrStartSymbol) {

      // A null or "" name makes getShowStartSymbol false.
      strStartSymbol = aStrStartSymbol;

      fireModelChanged("strStartSymbol", strStartSymbol);
   }

   /**
    * Sets the strStartWidth.
    * 
    * @param aStrStartWidth The strStartWidth to set
    */
   public void setStrStartWidth(String aStrStartWidth) {

      strStartWidth = aStrStartWidth;

      fireModelChanged("strStartWidth", strStartWidth);
   }

   /**
    * Sets the strStorename.
    * 
    * @param aStrStorename The strStorename to set
    */
   public void setStrStorename(String aStrStorename) {

      // Stored as given. No check is made that the named store exists.
      strStorename = aStrStorename;

      // The event carries the stored value, so a null argument reaches listeners as null.
      fireModelChanged("strStorename", strStorename);
   }
}
