/*
 * Settings screen whose back button returns to the app's main activity. It reacts to preference
 * changes reported by the base class only for the push key. On Android 13 or later, switching that
 * key on shows the base class's app notification settings dialog.
 */
package jp.quavalor.appbox.marketing.sdk.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUiUtils;
import jp.quavalor.appbox.marketing.sdk.R;
import jp.quavalor.appbox.marketing.sdk.baseui.AppboxBaseSettingsActivity;

/**
 * アプリボックス通知設定画面のアクティビティです。
 */
@SuppressWarnings({"WeakerAccess", "DeprecatedIsStillUsed", "unused"})
@Deprecated
public class AppboxSettingsActivity extends AppboxBaseSettingsActivity {

    private static final String KEY_PUSH_ENABLED = "push_enabled";
    private static final String KEY_LOCATION_ENABLED = "location_enabled";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupDefaultWidgets();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPreferenceChanged(final String s, final boolean newValueBoolean) {
        // For example, push_enabled set to true on API 33 shows the dialog, while false, another
        // key, or any change below API 33 does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && s.equals(KEY_PUSH_ENABLED)) {
            if (newValueBoolean) showAppNotificationSettingsDialog(this);
        }
    }

    private void setupDefaultWidgets() {
        final ImageButton backBtn = (ImageButton) findViewById(R.id.appbox_imgbtn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AppboxMarketingUiUtils.goToMainActivity(AppboxSettingsActivity.this);
            }
        });
    }

}
