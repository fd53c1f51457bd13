/*
 * Runs a BaseApiRequest as an async task step and routes the outcome to an optional callback.
 * doInBackground executes the request and returns its raw response text, or reports an IOException
 * through onError and returns null. onPostExecute then checks that text for an API error and, if
 * there is none, passes the request's parsed result to onComplete. JSON failures become a
 * ResponseError. With no callback, onPostExecute returns at once.
 */
package jp.quavalor.appbox.core.sdk.manager;

import androidx.annotation.Nullable;

import java.io.IOException;

import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncTask;
import jp.quavalor.appbox.core.sdk.common.ResponseParser;
import jp.quavalor.appbox.core.sdk.exception.AppboxUnAuthorizedException;
import jp.quavalor.appbox.core.sdk.model.AppboxError;
import jp.quavalor.appbox.core.sdk.net.BaseApiRequest;

import org.json.JSONException;

public final class ApiRequestTask implements AppboxAsyncTask.ApiListener {
    public final BaseApiRequest request;
    public final AppboxAsyncCallback callback;

    public ApiRequestTask(BaseApiRequest request, AppboxAsyncCallback callback) {
        this.request = request;
        this.callback = callback;
    }

    @Nullable
    @Override
    public final String doInBackground() {
        try {
            return this.request.execute();
        } catch (IOException e) {
            if (this.callback != null) {
                // AppboxUnAuthorizedException maps to UnAuthorizedError; every other IOException
                // maps to NetworkError, with the exception message carried over in both cases.
                callback.onError(
                        e instanceof AppboxUnAuthorizedException
                                ? new AppboxError(AppboxError.ErrorType.UnAuthorizedError, null, e.getMessage())
                                : new AppboxError(AppboxError.ErrorType.NetworkError, null, e.getMessage())
                );
            }
            return null;
        }
    }

    @Override
    public final void onPostExecute(@Nullable String responseText) {

        if (callback == null) {
            return;
        }

        try {
            // parseError returns null when the text holds no API error, and that is the only path
            // to onComplete.
            AppboxError apiError = ResponseParser.parseError(responseText);
            if (apiError == null) {
                callback.onComplete(this.request.parse(responseText));
            } else {
                callback.onError(apiError);
            }
        } catch (JSONException e) {
            callback.onError(new AppboxError(AppboxError.ErrorType.ResponseError, null, e.getMessage()));
        }
    }
}
