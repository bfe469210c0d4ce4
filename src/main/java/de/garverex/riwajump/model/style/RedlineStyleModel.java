/*
 * A CAD style whose symbol store name is fixed when the object is built and whose tooltips are
 * always shown.
 */
package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("RedlineStyle")
public class RedlineStyleModel extends AbstractCadStyleModel {

   private static final long serialVersionUID = 1L;

   private final String               storeName;

   public RedlineStyleModel() {
      // The no-argument constructor uses the store name "_buildIn".
      this("_buildIn");
   }

   public RedlineStyleModel(String aStoreName) {
      super();

      storeName = aStoreName;
   }

   // Implementierung von AbstractCadStyleModel

   @Override
   public String getStrSymStore() {
      // Returns the name passed to the constructor, which cannot change later because the field is
      // final.
      return storeName;
   }

   @Override
   public boolean isShowTooltips() {
      return true;
   }


}
