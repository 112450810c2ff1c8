// Stand-in of the platform's transactions over the in-memory store.
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    /** Joins the open transaction of this thread, or opens one. */
    public static TXHandle required() {
        return TXHandle.open(false);
    }

    /** Opens a transaction of its own. */
    public static TXHandle requiresNew() {
        return TXHandle.open(true);
    }
}
