package jp.quavalor.appbox.core.sdk.model;

import org.json.JSONObject;

/**
 * An error of an SDK call: one the server answered (code, title, detail, additional) or one the
 * SDK found itself, whose code is the name of its type.
 */
public class AppboxError {
    public enum ErrorType {
        InvalidTenantId,
        InvalidUserId,
        NetworkError,
        PrivacyDenied,
        ResponseError,
        UnAuthorizedError,
        UnKnownError
    }

    public final String code;
    public final String title;
    public final String detail;
    public final JSONObject additional;

    public AppboxError(ErrorType type, String title, String detail) {
        this(type.name(), title, detail, null);
    }

    public AppboxError(String code, String title, String detail, JSONObject additional) {
        this.code = code;
        this.title = title;
        this.detail = detail;
        this.additional = additional;
    }
}
