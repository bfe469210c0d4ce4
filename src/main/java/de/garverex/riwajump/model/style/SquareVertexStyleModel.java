/*
 * A vertex style that XStream writes under the alias "squareVertexStyle" and that adds no state of
 * its own.
 */
package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("squareVertexStyle")
public class SquareVertexStyleModel extends VertexStyleModel {

   private static final long serialVersionUID = 1L;

}
