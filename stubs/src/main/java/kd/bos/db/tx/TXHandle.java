// Stand-in: a transaction handle. The outermost handle takes a snapshot of the store; a rollback
// marked on any handle of the transaction restores it when the outermost handle closes.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.stub.Transactions;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private final TXHandle owner;
    private final Object snapshot;
    private boolean rollback;

    private TXHandle(TXHandle owner) {
        this.owner = owner;
        this.snapshot = owner == null ? Transactions.snapshot() : null;
    }

    static TXHandle open(boolean requiresNew) {
        Deque<TXHandle> stack = STACK.get();
        TXHandle h = new TXHandle(requiresNew || stack.isEmpty() ? null : stack.peek().root());
        stack.push(h);
        return h;
    }

    private TXHandle root() {
        return owner == null ? this : owner;
    }

    public void markRollback() {
        root().rollback = true;
    }

    @Override
    public void close() {
        STACK.get().remove(this);
        if (owner == null && rollback) {
            Transactions.restore(snapshot);
        }
    }
}
