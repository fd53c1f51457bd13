/*
 * Runs SDK intents on the IntentService worker thread under the name "appbox" and hands each one
 * to ServiceIntentHandler, with the service as the context. Intents that are null or have no
 * action are ignored. In SDK debug mode every extra is logged before the intent is handled.
 */
package jp.quavalor.appbox.marketing.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import jp.quavalor.appbox.marketing.sdk.common.PLog;
import jp.quavalor.appbox.marketing.sdk.manager.ServiceIntentHandler;

public final class AppboxService extends IntentService {

    public AppboxService() {
        super("appbox");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to the service; it can only be started with
        // intents.
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        PLog.d("[AppboxService] onHandleIntent()");
        PLog.i("[AppboxService] Intent: " + intent.getAction());
        // Extras are logged only when SDK debugging is on and extras exist, since getExtras() can
        // be null.
        if (PLog.isDebugSdk() && intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                PLog.v(key + ": " + intent.getExtras().get(key));
            }
        }

        ServiceIntentHandler.handleIntent(this, intent);
    }

}
