package kd.bos.id;

/**
 * Hands out unique long ids: the current millisecond shifted left by 12 bits plus a counter, so
 * ids keep rising across restarts as long as the clock does.
 */
public class IDService {
    private static final IDService instance = new IDService();
    private long last;

    public static IDService get() {
        return instance;
    }

    public synchronized long genLongId() {
        last = Math.max(last + 1, System.currentTimeMillis() << 12);
        return last;
    }
}
