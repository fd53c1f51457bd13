// Stand-in for the point-card login SDK (a sign-in service, not served). Its login intent opens the
// app's LoginWebViewActivity; the code that screen finishes with is kept as the session, which
// makes isLoggedIn() true and the barcode call answer a number for that login. No server.
package jp.co.valvilio.pointpartner.partnersdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;

import jp.co.valvilio.sdtd.user.ui.LoginWebViewActivity;

public final class RPCManager {
    private static String appClientId;
    private static String barcodeClientId;
    private static String serviceId;
    private static String loginCode;

    public static Builder initialize(Application application) {
        application.registerActivityLifecycleCallbacks(new LoginResultTracker());
        return new Builder();
    }

    public static Intent newLoginIntent(Activity activity) {
        return new LoginWebViewActivity.IntentBuilder(activity).setJidWebAlias().build();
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

    public static final class Builder {
        public Builder appClient(String clientId, String clientSecret) {
            appClientId = clientId;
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

    /** Keeps the code a finishing login screen returns with RESULT_OK. */
    private static final class LoginResultTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPaused(Activity activity) {
            if (!(activity instanceof LoginWebViewActivity) || !activity.isFinishing()) {
                return;
            }
            try {
                Field resultCode = Activity.class.getDeclaredField("mResultCode");
                Field resultData = Activity.class.getDeclaredField("mResultData");
                resultCode.setAccessible(true);
                resultData.setAccessible(true);
                Intent data = (Intent) resultData.get(activity);
                if ((int) resultCode.get(activity) == Activity.RESULT_OK && data != null && data.getStringExtra("code") != null) {
                    loginCode = data.getStringExtra("code");
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }
}
