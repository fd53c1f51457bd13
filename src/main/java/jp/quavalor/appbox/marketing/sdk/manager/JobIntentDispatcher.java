package jp.quavalor.appbox.marketing.sdk.manager;

import android.content.Context;
import android.content.Intent;

/**
 * Hands each intent a background service was given to ServiceIntentHandler.
 */
public final class JobIntentDispatcher {
    public static void dispatch(Context context, Class<?> serviceClass, Intent intent) {
        ServiceIntentHandler.handleIntent(context, intent);
    }

    private JobIntentDispatcher() {
    }
}
