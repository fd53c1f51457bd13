// Stand-in for the point-card login SDK (a sign-in service, not served): its login screen opens the
// app's LoginWebViewActivity and keeps the code that screen returns; its result is that screen's.
package jp.co.valvilio.pointpartner.partnersdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.co.valvilio.sdtd.user.ui.LoginWebViewActivity;

public class RPCLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new LoginWebViewActivity.IntentBuilder(this).setJidWebAlias().build(), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getStringExtra("code") != null) {
            RPCManager.keepLogin(data.getStringExtra("code"));
        }
        setResult(resultCode, data);
        finish();
    }
}
