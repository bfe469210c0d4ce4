/*
 * Layerable model whose only addition is a final blackboard, created when each instance is
 * constructed.
 */
package de.garverex.riwajump.model.layerable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.Blackboard;

/**
 * XStream maps this class to the element name wmtsLayer; with no constructors declared, a name can
 * only be set through setName.
 */
@XStreamAlias("wmtsLayer")
public class WMTSLayerModel extends AbstractLayerableModel {

    /** blackboard of the layer */
    private final Blackboard blackboard = new Blackboard();
}
