package w0;

import androidx.compose.ui.input.nestedscroll.NestedScrollConnection;
import androidx.compose.ui.input.nestedscroll.NestedScrollDispatcher;
import androidx.compose.ui.input.nestedscroll.NestedScrollNode;
import androidx.compose.ui.node.DelegatableNode;

public final class d_2 {
    /**
     * Builds a new NestedScrollNode on every call; nothing is cached or shared.
     */
    public static final DelegatableNode a(NestedScrollConnection source, NestedScrollDispatcher base) {
        return new NestedScrollNode(source, base);
    }
}
