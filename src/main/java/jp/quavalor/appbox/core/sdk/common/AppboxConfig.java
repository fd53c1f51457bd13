/*
 * Holds one process-wide settings object whose fields are public and written directly, so whatever
 * getInstance returns is the same shared instance every caller reads and changes.
 */
package jp.quavalor.appbox.core.sdk.common;

import java.util.concurrent.ExecutorService;

/**
 * The settings AppboxCore.init is given, and the executors the asynchronous tasks share.
 */
public final class AppboxConfig {
    private static final AppboxConfig instance = new AppboxConfig();

    public String tenantId;
    public String appId;
    public String appKey;
    public String tenantUid;
    public String callbackClassName;
    public ExecutorService singleThreadExecutor;
    public ExecutorService fixedThreadPool;

    public static AppboxConfig getInstance() {
        return instance;
    }

    public String getTenantId() {
        return tenantId;
    }
}
