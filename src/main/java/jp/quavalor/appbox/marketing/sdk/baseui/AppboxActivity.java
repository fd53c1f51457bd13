package jp.quavalor.appbox.marketing.sdk.baseui;

import android.app.Activity;
import android.app.Dialog;

/**
 * Base of the SDK's screens: keeps the one dialog a screen shows while it works, to dismiss it
 * later.
 */
public class AppboxActivity extends Activity {
    private Dialog dialog;

    protected void setDialog(Dialog dialog) {
        dismissDialog();
        this.dialog = dialog;
    }

    protected void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
