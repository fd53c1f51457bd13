// Stand-in for the point-card login SDK (a sign-in service, not served). Its login intent opens
// RPCLoginActivity, which opens the app's LoginWebViewActivity; the code that screen finishes with
// is kept as the session, which makes isLoggedIn() true and the barcode call answer a number for
// that login. No server.
package jp.co.valvilio.pointpartner.partnersdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public final class RPCManager {
    private static String barcodeClientId;
    private static String serviceId;
    private static String loginCode;

    public static Builder initialize(Application application) {
        return new Builder();
    }

    public static Intent newLoginIntent(Activity activity) {
        return new Intent(activity, RPCLoginActivity.class);
    }

    public static boolean isLoggedIn() {
        return loginCode != null;
    }

    /** Answers on the main thread; fails when no barcode client is configured. */
    public static void getCurrentBarcodeNumberWithoutCache(RPCBarcodeListener listener) throws RPCNotLoggedInException {
        if (!isLoggedIn()) {
            throw new RPCNotLoggedInException();
        }
        final String code = loginCode;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (barcodeClientId == null || barcodeClientId.isEmpty()) {
                listener.onError();
            } else {
                listener.onSuccess(String.format("%016d", Math.abs((long) (serviceId + ":" + code).hashCode())));
            }
        });
    }

    public static void logout(RPCLogoutListener listener) {
        loginCode = null;
        new Handler(Looper.getMainLooper()).post(listener::onLoggedOut);
    }

    static void keepLogin(String code) {
        loginCode = code;
    }

    public static final class Builder {
        public Builder appClient(String clientId, String clientSecret) {
            return this;
        }

        public Builder barcodeClient(String clientId, String clientSecret) {
            barcodeClientId = clientId;
            return this;
        }

        public Builder serviceId(String id) {
            serviceId = id;
            return this;
        }

        public void apply() {
        }
    }
}
