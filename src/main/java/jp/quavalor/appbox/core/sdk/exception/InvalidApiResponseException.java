/*
 * IOException subtype for API responses, built from either a cause or a message.
 */
package jp.quavalor.appbox.core.sdk.exception;

import java.io.IOException;

public class InvalidApiResponseException extends IOException {
    public InvalidApiResponseException(Throwable cause) {
        super(cause);
    }

    public InvalidApiResponseException(String message) {
        super(message);
    }
}
