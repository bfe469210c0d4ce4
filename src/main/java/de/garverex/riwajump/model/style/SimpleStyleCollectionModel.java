package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;
import de.garverex.riwajump.model.layerable.AbstractLayerableModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Die SStyleCollection dient dazu Einstellungen für Styles zusammenzufassen. Sie
 * enthält spezielle Parameter wie z.B. Sichtbarkeitsbereiche und die Liste
 * der Styles.
 */
@XStreamAlias("simpleSCol")
public class SimpleStyleCollectionModel extends JumpModel implements
   Serializable, Comparable<SimpleStyleCollectionModel> {

   private static final long serialVersionUID = 1L;

   /**
    * Transient, so Java serialisation leaves it out. It is null after deserialising until
    * setLayerable is called.
    */
   private transient AbstractLayerableModel layerable;

   /**
    * Liste von Styles für diese Bereichsdefinition
    */
   private List<StyleModel>          lstStyles   = new ArrayList<StyleModel>();

   /**
    * Enthält den Wert fuer den kleinsten Massstab, ab dem etwas angezeigt wird.
    */
   private Double                minScale    = null;

   /**
    * Enthält den Wert fuer den größten Massstab, ab dem etwas angezeigt wird.
    */
   private Double                maxScale    = null;

   /**
    * Diese Stilsammlung ist der Standard ? Dann braucht sie auch keine Scale
    * Aussagen wie Min oder Max Scale.
    */
   private boolean                 bolDefault;

   /**
    * Konstruktor fuer SCol
    */
   public SimpleStyleCollectionModel() {

      // Ohne Angabe ist dies die Standardcollection.
      bolDefault = true;

   }

   /**
    * Orders collections by maxScale truncated to int, with a null maxScale counted as 0. Example:
    * 2500.9 against 1000 gives 2500 - 1000 = 1500, so this one sorts after. Null against 500 gives
    * -500.
    */
   @Override
   public int compareTo(SimpleStyleCollectionModel model) {
      if (!(model instanceof SimpleStyleCollectionModel)) {
         throw new ClassCastException("SimpleStyleCollectionModel object expected.");
      }

      int thisValue, otherValue;
      thisValue = getMaxScale() != null
         ? (int) getMaxScale().doubleValue()
         : 0;
      otherValue = model.getMaxScale() != null
         ? (int) model.getMaxScale().doubleValue()
         : 0;

      return (thisValue - otherValue);
   }

   @Override
   public SimpleStyleCollectionModel clone() throws CloneNotSupportedException {
      SimpleStyleCollectionModel model = (SimpleStyleCollectionModel) super.clone();

      // super.clone leaves both objects pointing at one list. Building a new list of cloned styles
      // means edits to the clone's styles leave the original untouched.
      final List<StyleModel> lstTemp = new ArrayList<StyleModel>();
      // A null style list becomes an empty list in the clone.
      if (null != lstStyles) {
         for (final StyleModel style : lstStyles) {
            lstTemp.add((StyleModel) style.clone());
         }
      }

      model.lstStyles = lstTemp;


      return model;
   }

   /**
    * Konstruktor mit direkter Definition, ob es sich um die Standardcollection
    * handelt oder nicht.
    * 
    * @param aBolDefault
    */
   public SimpleStyleCollectionModel(boolean aBolDefault) {

      bolDefault = aBolDefault;

   }

   /**
    * Fuegt dieser Range einen neuen Stil hinzu
    * 
    * @param aStyle
    */
   public boolean addStyle(StyleModel aStyle) {
      // ArrayList.add always returns true, so the event always fires and the same style can be
      // added more than once.
      if (lstStyles.add(aStyle)) {
         fireModelChanged("styles_add", aStyle);
         return true;
      }
      return false;
   }

   /**
    * Returns the layerable.
    * 
    * @return a <code>AbstractLayerableModel</code> object
    */
   public AbstractLayerableModel getLayerable() {
      return layerable;
   }

   /**
    * Liefert nur eine unmodifizierbare Liste von Styles. Delegierte Methoden
    * existieren fuer das direkte Hinzufuegen oder Loeschen.
    * 
    * @return the Liste von Styles
    */
   public List<StyleModel> getLstStyles() {

      // Read-only live view. Later addStyle and removeStyle calls show through it, and writing to
      // it throws UnsupportedOperationException. All changes therefore go through the methods that
      // fire events.
      return Collections.unmodifiableList(lstStyles);

   }

   /**
    * Returns the maxScale.
    * 
    * @return a <code>Double</code> object
    */
   public Double getMaxScale() {

      return maxScale;

   }

   /**
    * Returns the minScale.
    * 
    * @return a <code>Double</code> object
    */
   public Double getMinScale() {

      return minScale;

   }

   public <T extends StyleModel> T getStyle(Class<T> clazz) {
      // Returns the first style in list order that is an instance of clazz, subclasses included.
      // Returns null when none matches, or at once when the list is empty.
      for (StyleModel style : lstStyles) {
         if (clazz.isInstance(style)) {
            return clazz.cast(style);
         }
      }
      return null;
   }

   /**
    * Returns the bolDefault.
    * 
    * @return a <code>boolean</code> object
    */
   public boolean isBolDefault() {

      return bolDefault;

   }

   /**
    * Entfernt den übergebenen Stil aus der Collection.
    * 
    * @param aStyle
    */
   public boolean removeStyle(StyleModel aStyle) {
      // Removes only the first equal occurrence, and fires the event only when something was
      // actually removed.
      if (lstStyles.remove(aStyle)) {
         fireModelChanged("styles_remove", aStyle);
         return true;
      }
      return false;
   }

   /**
    * Sets the bolDefault.
    * 
    * @param aBolDefault The bolDefault to set
    */
   public void setBolDefault(boolean aBolDefault) {
      bolDefault = aBolDefault;
      // The event is fired even if the flag already had this value.
      fireModelChanged("bolDefault", bolDefault);
   }

   /**
    * Sets the layerable.
    * 
    * @param aLayerable The layerable to set
    */
   public void setLayerable(AbstractLayerableModel aLayerable) {
      layerable = aLayerable;

      fireModelChanged("layerable", layerable);
   }

   /**
    * Sets the maxScale.
    * 
    * @param aMaxScale The maxScale to set
    */
   public void setMaxScale(Double aMaxScale) {
      maxScale = aMaxScale;
      fireModelChanged("maxScale", maxScale);
   }

   /**
    * Sets the minScale.
    * 
    * @param aMinScale The minScale to set
    */
   public void setMinScale(Double aMinScale) {
      minScale = aMinScale;
      fireModelChanged("minScale", minScale);
   }

}
