package jp.quavalor.appbox.core.sdk.callback;

import jp.quavalor.appbox.core.sdk.model.AppboxError;

/**
 * Receives the outcome of an asynchronous SDK call: the result, or the error.
 */
public interface AppboxAsyncCallback<T> {
    void onComplete(T result);

    void onError(AppboxError error);
}
