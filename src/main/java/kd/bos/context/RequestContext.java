package kd.bos.context;

/**
 * The current request's context, one per thread. A caller sets it with {@link #set} before it
 * calls the library on that thread.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

    private final String accountId;
    private final String userId;

    public RequestContext(String accountId, String userId) {
        this.accountId = accountId;
        this.userId = userId;
    }

    public static RequestContext get() {
        return current.get();
    }

    public static void set(RequestContext rc) {
        current.set(rc);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The user id as a number; 0 when there is no user or the id is not a number.
     */
    public long getCurrUserId() {
        try {
            return userId == null ? 0L : Long.parseLong(userId);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
