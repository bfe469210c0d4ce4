/*
 * Batches modifier-local changes for one Owner and turns them into invalidations. addProvider,
 * removeProvider and addConsumer append a node and key to two parallel vectors, with index i of
 * one matching index i of the other, and ask the owner once for an UpdateTask. When updateAll
 * runs, it walks the subtree below each entry and gathers consumer nodes that read the key and are
 * not shadowed by a nearer provider. It then clears the vectors and invalidates every gathered
 * node once.
 */
package modifierlocal;

import checks.Assertions;

import node.DelegatingNode;
import node.LayoutNode;
import node.ModifierLocalNode;
import node.NodeKind;
import node.NodeUtils;
import node.Owner;

import modifier.Modifier;

import base.Unit;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import functions.Producer;

import runtime.Lambda;

import collection.MutableVector;

public final class ModifierLocalManager {
    /**
     * True from the first scheduled change until updateAll starts, which keeps a second task from
     * being queued.
     */
    private boolean dirty;
    private final Owner owner;
    /**
     * Entries from addProvider, paired by index with providerKeys.
     */
    private final MutableVector<ModifierLocalNode> providerNodes;
    private final MutableVector<ModifierLocalKey<?>> providerKeys;
    /**
     * Layout nodes from addConsumer and removeProvider, paired by index with consumerKeys; their
     * scan starts at the layout node's head.
     */
    private final MutableVector<LayoutNode> consumerNodes;
    private final MutableVector<ModifierLocalKey<?>> consumerKeys;

    public ModifierLocalManager(Owner owner) {
        this.owner = owner;
        this.providerNodes = new MutableVector<>(new ModifierLocalNode[16], 0);
        this.providerKeys = new MutableVector<>(new ModifierLocalKey[16], 0);
        this.consumerNodes = new MutableVector<>(new LayoutNode[16], 0);
        this.consumerKeys = new MutableVector<>(new ModifierLocalKey[16], 0);
    }

    public final void addProvider(ModifierLocalNode node, ModifierLocalKey<?> key) {
        this.providerNodes.add(node);
        this.providerKeys.add(key);
        scheduleUpdate();
    }

    /**
     * A removed provider is recorded as a consumer entry for its layout node, so the rescan covers
     * that node's whole chain from the head instead of starting below the provider.
     */
    public final void removeProvider(ModifierLocalNode node, ModifierLocalKey<?> key) {
        this.consumerNodes.add(NodeUtils.findLayoutNode(node));
        this.consumerKeys.add(key);
        scheduleUpdate();
    }

    // Walks the subtree below the node and collects consumers reading the key,
    // without descending past a node whose scope provides the key itself.
    private final void collectMatching(Modifier.Node node, ModifierLocalKey<?> key, Set<ModifierLocalNode> visited) {
        int mask = NodeKind.of(32);
        if (!node.getCoordinator().isAttached()) {
            Assertions.fail("visitSubtreeIf called on an unattached node");
        }
        // branches is used as a stack. The walk starts at the coordinator's child, or, when there
        // is none, at whatever NodeUtils.pushNode seeds from the coordinator.
        MutableVector<Modifier.Node> branches = new MutableVector<>(new Modifier.Node[16], 0);
        Modifier.Node child = node.getCoordinator().getChild();
        if (child == null) {
            NodeUtils.pushNode(branches, node.getCoordinator());
        } else {
            branches.add(child);
        }
        outer:
        while (branches.isNotEmpty()) {
            Modifier.Node branch = branches.removeAt(branches.getSize() - 1);
            // A branch whose chain holds no node of the masked kind is skipped, but pushNode is
            // still applied to it at the end.
            if ((branch.getAggregateChildKindSet() & mask) != 0) {
                for (Modifier.Node candidate = branch; candidate != null; candidate = candidate.getChild()) {
                    if ((candidate.getKindSet() & mask) != 0) {
                        Modifier.Node current = candidate;
                        MutableVector<Modifier.Node> delegates = null;
                        while (current != null) {
                            if (current instanceof LocalReader) {
                                LocalReader reader = (LocalReader) current;
                                if (reader instanceof ModifierLocalNode) {
                                    ModifierLocalNode localNode = (ModifierLocalNode) reader;
                                    // Only nodes whose element is a LocalConsumer listing this key
                                    // are collected; the Set keeps each node once even when
                                    // several entries reach it.
                                    if (localNode.getElement() instanceof LocalConsumer && localNode.getKeys().contains(key)) {
                                        ((Set) visited).add(reader);
                                    }
                                }
                                // A reader that provides the key shadows it for everything below
                                // it. continue outer drops the rest of this chain and skips the
                                // final pushNode, so the branch's descendants are not visited. The
                                // reader itself was collected first.
                                if (reader.scope().hasKey(key)) {
                                    continue outer;
                                }
                            } else if ((current.getKindSet() & mask) != 0 && current instanceof DelegatingNode) {
                                Modifier.Node delegate = ((DelegatingNode) current).getDelegate();
                                int count = 0;
                                for (; delegate != null; delegate = delegate.getChild()) {
                                    if ((delegate.getKindSet() & mask) != 0) {
                                        if (++count == 1) {
                                            current = delegate;
                                        } else {
                                            if (delegates == null) {
                                                delegates = new MutableVector<>(new Modifier.Node[16], 0);
                                            }
                                            if (current != null) {
                                                delegates.add(current);
                                                current = null;
                                            }
                                            delegates.add(delegate);
                                        }
                                    }
                                }
                                if (count == 1) {
                                    continue;
                                }
                            }
                            current = NodeUtils.popNode(delegates);
                        }
                    }
                }
            }
            // Queues what lies below this branch for later rounds of the outer loop.
            NodeUtils.pushNode(branches, branch);
        }
    }

    public final void addConsumer(ModifierLocalNode node, ModifierLocalKey<?> key) {
        this.consumerNodes.add(NodeUtils.findLayoutNode(node));
        this.consumerKeys.add(key);
        scheduleUpdate();
    }

    /**
     * Several changes made before the task runs share one request; for example, addProvider
     * followed by addConsumer calls requestUpdate once.
     */
    public final void scheduleUpdate() {
        if (!this.dirty) {
            this.dirty = true;
            this.owner.requestUpdate(new UpdateTask());
        }
    }

    public final void updateAll() {
        // dirty is cleared first, so any change recorded from here on schedules a new task.
        this.dirty = false;
        HashSet<ModifierLocalNode> visited = new HashSet<>();
        MutableVector<LayoutNode> mutableVector = this.consumerNodes;
        // i stays 0 through the consumer loop and then indexes the provider loop.
        int i = 0;
        int size2 = mutableVector.getSize();
        if (size2 > 0) {
            Object[] content = mutableVector.getContent();
            int i2 = 0;
            do {
                LayoutNode node = (LayoutNode) content[i2];
                ModifierLocalKey<?> key = (ModifierLocalKey<?>) this.consumerKeys.getContent()[i2];
                // Entries whose layout node head has been detached are skipped, but they are still
                // cleared below.
                if (node.getNodes().getHead().isAttached()) {
                    collectMatching(node.getNodes().getHead(), key, visited);
                }
                i2++;
            } while (i2 < size2);
        }
        this.consumerNodes.clear();
        this.consumerKeys.clear();
        MutableVector<ModifierLocalNode> mutableVector2 = this.providerNodes;
        int size3 = mutableVector2.getSize();
        if (size3 > 0) {
            Object[] content2 = mutableVector2.getContent();
            do {
                ModifierLocalNode node2 = (ModifierLocalNode) content2[i];
                ModifierLocalKey<?> key2 = (ModifierLocalKey<?>) this.providerKeys.getContent()[i];
                // Provider entries scan from below the provider node itself, and only while that
                // node is attached.
                if (node2.isAttached()) {
                    collectMatching(node2, key2, visited);
                }
                i++;
            } while (i < size3);
        }
        this.providerNodes.clear();
        this.providerKeys.clear();
        // Each collected consumer is invalidated once, after both passes; for example, a node
        // reading two changed keys is invalidated one time.
        Iterator<ModifierLocalNode> it = visited.iterator();
        while (it.hasNext()) {
            it.next().invalidate();
        }
    }

    /**
     * Task handed to the owner; producing it runs updateAll and returns Unit.
     */
    final class UpdateTask extends Lambda implements Producer<Unit> {
        UpdateTask() {
            super(0);
        }

        public void run() {
            ModifierLocalManager.this.updateAll();
        }

        @Override // functions.Producer
        public Unit produce() {
            run();
            return Unit.INSTANCE;
        }
    }
}
