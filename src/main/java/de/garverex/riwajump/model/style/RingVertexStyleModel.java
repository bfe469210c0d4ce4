/*
 * A vertex style that adds a BasicStrokeModel. The stroke starts as new BasicStrokeModel(5f) and
 * can be swapped out through setStroke.
 */
package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("ringVertexStyle")
public class RingVertexStyleModel extends VertexStyleModel {

   private static final long serialVersionUID = 1L;

   private BasicStrokeModel stroke  = new BasicStrokeModel(5f);

   /**
    * @return stroke
    */
   public BasicStrokeModel getStroke() {
      return stroke;
   }

   /**
    * @param stroke
    * stroke
    * 
    */
   public void setStroke(BasicStrokeModel stroke) {
      this.stroke = stroke;
   }

}
