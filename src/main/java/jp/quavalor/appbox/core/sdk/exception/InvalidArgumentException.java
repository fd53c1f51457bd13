/*
 * Checked exception for a bad argument, built from a cause or a message.
 */
package jp.quavalor.appbox.core.sdk.exception;

public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(Throwable cause) {
        super(cause);
    }

    public InvalidArgumentException(String message) {
        super(message);
    }
}
