package jp.quavalor.appbox.core.sdk.exception;

/**
 * An SDK module that a call needs is not in the app.
 */
public class AppboxSdkDependencyException extends RuntimeException {
    public AppboxSdkDependencyException(String moduleName, Throwable cause) {
        super(moduleName, cause);
    }
}
