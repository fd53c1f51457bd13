/*
 * Shows privacy terms from a bundled asset in a WebView, with accept and deny buttons. Tapping
 * either button asks AppboxCore to store the matching privacy control status asynchronously. When
 * the callback reports true, the activity returns RESULT_OK; on false or on error it returns
 * RESULT_CANCELED, and in every callback case it then finishes. The caller therefore learns only
 * whether the chosen status was saved, not which button was tapped.
 */
package jp.quavalor.appbox.marketing.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.model.AppboxError;
import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.AppboxPrivacyControlStatus;
import jp.quavalor.appbox.marketing.sdk.R;

public class AppboxPrivacyControlActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.appbox_marketing_privacy_control_activity);
        // Runs after setContentView because the views it looks up by id come from that layout.
        setupDefaultLayout();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void setupDefaultLayout() {

        WebView webView = (WebView) findViewById(R.id.appbox_privacy_control_webview);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Together with the wide viewport below, the page is laid out at its own width and then
        // zoomed out to fit the screen.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // The android_asset file URL loads the page from the app's assets folder.
        webView.loadUrl("file:///android_asset/privacy_terms_sample.html");

        Button acceptButton = (Button) findViewById(R.id.appbox_privacy_control_accept_button);
        Button denyButton = (Button) findViewById(R.id.appbox_privacy_control_deny_button);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The status is saved asynchronously, so the activity stays open until one of the
                // callbacks below runs.
                AppboxCore.setPrivacyControlStatus(AppboxPrivacyControlActivity.this, AppboxPrivacyControlStatus.Accepted, new AppboxAsyncCallback<Boolean>() {
                    @Override
                    public void onComplete(Boolean result) {
                        if (result) {
                            setResult(RESULT_OK);
                        } else {
                            setResult(RESULT_CANCELED);
                        }
                        finish();
                    }

                    @Override
                    public void onError(AppboxError error) {
                        // Any error is reported to the caller as not saved.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            }
        });

        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Handled exactly like accept; only the status sent differs.
                AppboxCore.setPrivacyControlStatus(AppboxPrivacyControlActivity.this, AppboxPrivacyControlStatus.Denied, new AppboxAsyncCallback<Boolean>() {
                    @Override
                    public void onComplete(Boolean result) {
                        if (result) {
                            setResult(RESULT_OK);
                        } else {
                            setResult(RESULT_CANCELED);
                        }
                        finish();
                    }

                    @Override
                    public void onError(AppboxError error) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            }
        });
    }
}
