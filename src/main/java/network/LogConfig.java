package network;

/**
 * Whether the network helpers log.
 */
public final class LogConfig {
    public static boolean loggingEnabled = false;

    private LogConfig() {
    }
}
