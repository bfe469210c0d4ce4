/*
 * Holds the display settings for a raster layer: an enabled flag, an alpha value, a clear color
 * and a switch for using that color. XStream writes it under the alias "rasterStyle". Each setter
 * stores the new value first and then calls fireModelChanged with the property name and that
 * value.
 */
package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

@XStreamAlias("rasterStyle")
public class RasterStyleModel extends StyleModel implements Serializable {

   private static final long serialVersionUID = 1L;

   @Override
   public RasterStyleModel clone() throws CloneNotSupportedException {
      return (RasterStyleModel)super.clone();
   }

   @Override
   public void cleanUp() {
      // do nothing
   }

   private boolean enabled = true;

   /**
    * Starts at 255. setAlpha accepts any int and does not clamp it.
    */
   private int alpha = 255;

   /**
    * Defaults to ColorModel.BLUE, while useClearColor starts as false.
    */
   private ColorModel clearColor = ColorModel.BLUE;

   private boolean useClearColor = false;

   public int getAlpha() {
      return alpha;
   }

   public ColorModel getClearColor() {
      return clearColor;
   }

   @Override
   public boolean isEnabled() {
      return enabled;
   }

   public boolean isUseClearColor() {
      return useClearColor;
   }

   public void setAlpha(final int alpha) {
      this.alpha = alpha;

      fireModelChanged("alpha", alpha);
   }

   public void setClearColor(final ColorModel color) {
      clearColor = color;

      fireModelChanged("clearColor", color);
   }

   public void setEnabled(final boolean enabled) {
      this.enabled = enabled;

      fireModelChanged("enabled", enabled);
   }

   public void setUseClearColor(final boolean useClearColor) {
      this.useClearColor = useClearColor;

      fireModelChanged("useClearColor", useClearColor);
   }

}
