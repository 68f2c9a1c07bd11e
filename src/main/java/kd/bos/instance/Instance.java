package kd.bos.instance;

/**
 * This node's names, from the system properties appName and clusterName.
 */
public class Instance {
    public static String getAppName() {
        return System.getProperty("appName", "bos");
    }

    public static String getClusterName() {
        return System.getProperty("clusterName", "local");
    }
}
