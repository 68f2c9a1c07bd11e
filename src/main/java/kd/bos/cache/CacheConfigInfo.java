package kd.bos.cache;

public class CacheConfigInfo {
    private int timeout;
    private int maxMemSize;

    /**
     * @param timeout seconds an entry lives after it is put; 0 for no limit
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * @param maxMemSize the most entries kept; the least recently used goes first; 0 for no limit
     */
    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }

    int getTimeout() {
        return timeout;
    }

    int getMaxMemSize() {
        return maxMemSize;
    }
}
