package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Transactions per thread. The innermost open handle is the one DB calls on this thread use.
 */
public class TX {
    private static final ThreadLocal<Deque<TXHandle>> handles = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Starts a transaction of its own, apart from any enclosing one, which goes on after it.
     */
    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(handles.get());
        handles.get().push(handle);
        return handle;
    }

    public static TXHandle current() {
        return handles.get().peek();
    }
}
