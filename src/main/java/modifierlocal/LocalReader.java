/*
 * Modifier-node interface covering both sides of modifier locals: scope() is what a node provides,
 * and getLocal reads what an ancestor provides. The search moves from the parent of
 * getCoordinator() up its own chain. It then goes through each ancestor layout node's chain from
 * tail to head, stopping at the first LocalReader whose scope has the key.
 */
package modifierlocal;

import checks.Assertions;

import node.DelegatableNode;
import node.DelegatingNode;
import node.LayoutNode;
import node.NodeChain;
import node.NodeKind;
import node.NodeUtils;

import modifier.Modifier;

import collection.MutableVector;

public interface LocalReader extends LocalReadable, DelegatableNode {
    // Searches the ancestors, across layout nodes, for the nearest scope providing the key;
    // falls back to the key's factory.
    @Override // modifierlocal.LocalReadable
    default <T> T getLocal(ModifierLocalKey<T> key) {
        // An unattached node first gets a warning and then the IllegalStateException below, so
        // lookups need an attached node.
        if (!getCoordinator().isAttached()) {
            Assertions.warn("ModifierLocal accessed from an unattached node");
        }
        int mask = NodeKind.of(32);
        if (!getCoordinator().isAttached()) {
            throw new IllegalStateException("visitAncestors called on an unattached node".toString());
        }
        Modifier.Node parent = getCoordinator().getParent();
        LayoutNode layoutNode = NodeUtils.findLayoutNode(this);
        Modifier.Node node = parent;
        while (layoutNode != null) {
            // Skips a whole layout node whose chain, judged by its head's aggregate kind set,
            // holds no node of the masked kind.
            if ((layoutNode.getNodes().getHead().getAggregateChildKindSet() & mask) != 0) {
                while (node != null) {
                    if ((node.getKindSet() & mask) != 0) {
                        Modifier.Node node2 = node;
                        MutableVector mutableVector = null;
                        while (node2 != null) {
                            if (node2 instanceof LocalReader) {
                                LocalReader localReader = (LocalReader) node2;
                                if (localReader.scope().hasKey(key)) {
                                    return localReader.scope().getLocal(key);
                                }
                            } else if (((node2.getKindSet() & mask) != 0) && (node2 instanceof DelegatingNode)) {
                                int i = 0;
                                for (Modifier.Node delegate = ((DelegatingNode) node2).getDelegate(); delegate != null; delegate = delegate.getChild()) {
                                    if ((delegate.getKindSet() & mask) != 0) {
                                        i++;
                                        if (i == 1) {
                                            node2 = delegate;
                                        } else {
                                            if (mutableVector == null) {
                                                mutableVector = new MutableVector(new Modifier.Node[16], 0);
                                            }
                                            if (node2 != null) {
                                                mutableVector.add(node2);
                                                node2 = null;
                                            }
                                            mutableVector.add(delegate);
                                        }
                                    }
                                }
                                if (i == 1) {
                                    continue;
                                }
                            }
                            node2 = NodeUtils.popNode(mutableVector);
                        }
                    }
                    // Moves one step toward the head of the current chain.
                    node = node.getParent();
                }
            }
            // Past the head, the search continues at the tail of the parent layout node's chain;
            // with no parent, node becomes null and the loop ends.
            layoutNode = layoutNode.getParent();
            if (layoutNode != null) {
                NodeChain nodes = layoutNode.getNodes();
                if (nodes != null) {
                    node = nodes.getTail();
                    continue;
                }
            }
            node = null;
        }
        // The factory runs on every lookup that finds no provider; its result is not cached.
        return key.getFactory().produce();
    }

    /**
     * Implementers override this to provide values; another node's search stops only at a
     * LocalReader whose scope has the key.
     */
    default LocalScope scope() {
        return EmptyLocalScope.INSTANCE;
    }
}
