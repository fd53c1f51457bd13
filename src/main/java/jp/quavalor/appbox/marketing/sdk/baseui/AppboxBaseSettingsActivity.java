package jp.quavalor.appbox.marketing.sdk.baseui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.AppboxCoreUtil;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.model.AppboxError;
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUiUtils;
import jp.quavalor.appbox.marketing.sdk.AppboxSettingUtils;
import jp.quavalor.appbox.marketing.sdk.common.AppUtils;
import jp.quavalor.appbox.marketing.sdk.common.AppboxMarketingDialogHelper;
import jp.quavalor.appbox.marketing.sdk.common.FeatureFlags;
import jp.quavalor.appbox.marketing.sdk.common.PLog;

/**
 * @brief A utility activity for customizing options about functions below.
 * <ul>
 * <li> Push message and the icon at notification bar </li>
 * <li> Location context </li>
 * <li> Data collection </li>
 * <li> Token value </li>
 * </ul>
 * How it works:
 * <ul>
 * <li> Display a setting activity for customizing options about functions </li>
 * <li> By inheriting this class, {@code onPreferenceChanged} callback is invoked and callers can handle in order to perform the same operations as usual. </li>
 * </ul>
 */
public class AppboxBaseSettingsActivity extends AppboxActivity {

    /**
     * Retrieves the view by view name.
     * @param viewName Name of the view. "id.{viewName}"
     * @return View object. or null.
     */
    private <T extends View> T findViewByName(String viewName) {
        int id = AppUtils.getResourceId(this, viewName, "id");
        return id == 0 ? null : (T) findViewById(id);
    }

    /**
     * Helper method to recursively set the ViewGroup.
     * @param viewGroup ViewGroup that holds the wrapper components to be changed.
     * @param state Components to be changed to enable.
     * */
    private void setChildrenEnabled(ViewGroup viewGroup, boolean state) {
        if (viewGroup == null) { return; }

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View v = viewGroup.getChildAt(i);
            if (v instanceof ViewGroup) {
                setChildrenEnabled((ViewGroup)v, state);
            }
            else {
                v.setEnabled(state);
            }
        }
    }

    /**
     * Helper method for performing the click event listener binding and link count addition.
     * @param viewName Name of the view.
     * @param linkNo Key of the counter to increment, or null.
     * @param listener An implementation of OnClickListener method.
     * */
    private void bindClickListener(String viewName, String linkNo, View.OnClickListener listener) {
        View view = findViewByName(viewName);
        if (view != null) {
            view.setOnClickListener(listener);
            if (linkNo != null && counters.containsKey(linkNo)) {
                int count = counters.get(linkNo);
                counters.put(linkNo, ++count);
            }
        }
    }

    /**
     * Removes map entries from entriesName, entriesValue
     * @param cond condition for finding correct key.
     * @param entriesName holder (arraylist wrapper).
     * @param entriesValue holder (arraylist wrapper).
     */
    private void removeLocationEntry(String cond,
                                     List<CharSequence> entriesName, List<CharSequence> entriesValue) {
        int index = entriesValue.indexOf(cond);
        if (index >= 0) {
            entriesName.remove(index);
            entriesValue.remove(index);
        }
    }

    /**
     * Sets CheckBox checked property by viewName.
     * @param viewName Name of the CheckBox control to set.
     * @param checked State of the setting.
     */
    private void setCheckBoxChecked(String viewName, boolean checked) {
        CompoundButton view = findViewByName(viewName);
        if (view != null) {
            view.setChecked(checked);
        }
    }

    /**
     * Tracking number of registered events by features for later use.
     */
    private HashMap<String, Integer> counters = new HashMap<>();

    private void initSettings() {
        counters.clear();
        counters.put("appbox_enabled_layout", 0);
        counters.put("appbox_receive_layout", 0);
        counters.put("appbox_location_layout", 0);
        counters.put("appbox_segment_settings_layout", 0);

        if (!AppboxCore.checkPrivacyControlDenied(this)) {
            setupPushSection();
            setupLocationSection();
        }

        if (!AppboxCore.checkPrivacyControlDenied(this) && FeatureFlags.isFeatureEnabled(this, "APPBOX_USES_SEGMENT_SETTINGS")) {
            bindClickListener("appbox_segment_settings_text_layout", "appbox_segment_settings_layout", new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AppboxMarketingUiUtils.showSegmentSettings(AppboxBaseSettingsActivity.this);
                }
            });
        } else {
            hideView("appbox_segment_settings_text_layout");
        }

        bindClickListener("appbox_about_token_layout", "appbox_segment_settings_layout", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppboxMarketingDialogHelper.showDialog(AppboxBaseSettingsActivity.this, 8);
            }
        });


        // Hide unused resources and management screen.
        hideDisabledLayouts();
        refreshStates();
    }

    /**
     * Hide layout for following reasons.
     * <ul>
     * <li> Reason1: Resources not allocated or will be displayed is few. </li>
     * <li> Reason2: Unused features for application side.</li>
     * </ul>
     *
     * Heuristic approach:
     * <ul>
     * <li> Count the number of attached event-listener in the initialization phase. </li>
     * <li> If no event-listener was attached for a section, its layout is hidden. </li>
     * </ul>
     */
    private void hideDisabledLayouts() {
        if (counters.get("appbox_enabled_layout") == 0) {
            hideView("appbox_enabled_layout");
        }
        if (counters.get("appbox_receive_layout") == 0) {
            hideView("appbox_receive_layout");
            // Hide device notification layout.
            hideView("appbox_device_notification_layout");
        }
        if (counters.get("appbox_location_layout") == 0) {
            hideView("appbox_location_layout");
        }
        if (counters.get("appbox_segment_settings_layout") == 0) {
            hideView("appbox_segment_settings_layout");
            hideView("appbox_about_token_layout");
        }
    }

    private void hideView(String viewName) {
        LinearLayout layout = findViewByName(viewName);
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }        
    }

    /**
     * Make the view given by {@code id} enabled/disabled.
     * @param viewName Name of the View (Widget) to be changed.
     * @param enabled Flag to make the view enabled. Note that when this
     *                value is false, all descendant Views will be disabled.
     */
    private void setViewEnabled(String viewName, boolean enabled) {
        View view = findViewByName(viewName);
        if (view != null) {
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                setChildrenEnabled((ViewGroup) view, enabled);
            }
        }
    }

    /*
     * Updates the appearance of the view for location settings.
     *
     * The {@code appbox_location_layout} layout element contains:
     * <ul>
     *     <li>A {@code CheckBox} view to change the location enabled state.</li>
     * </ul>
     */
    final void refreshLocationState() {
        boolean locationEnabled = AppboxSettingUtils.isLocationEnabled(this);

        setCheckBoxChecked("appbox_location_enabled_check", locationEnabled);
        // Disable location areas, if library is disabled.
        setViewEnabled("appbox_location_mode_layout", locationEnabled);
    }

    /*
     * Handle events for location-related components.
     */
    private void setupLocationSection() {
        if (!FeatureFlags.isLocationFeatureEnabled(this)) { return; }

        // Set onClick event for layout element as a hitbox
        bindClickListener("appbox_location_check_layout", "appbox_location_layout", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean curVal = AppboxSettingUtils.isLocationEnabled(AppboxBaseSettingsActivity.this);
                onClickLocationEnable(AppboxBaseSettingsActivity.this, !curVal);
            }
        });

        bindClickListener("appbox_location_mode_layout", "appbox_location_layout", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocationModeDialog();
            }
        });
    }

    /*
     * Updates the push CheckBox view and the related settings views.
     */
    final void refreshPushState() {
        // Initialize entries for CheckBox view and notification settings view.
        boolean isPushEnabled = AppboxSettingUtils.isPushEnabled(this);
        setCheckBoxChecked("appbox_enabled_check", isPushEnabled);

        setViewEnabled("appbox_sound_enabled_layout", isPushEnabled);
        setViewEnabled("appbox_vibration_enabled_layout", isPushEnabled);
    }

    /**
     * Set up the proxy event operation for push feature categories.
     *
     * <ul>
     *   <li>The number of associative registered events for menus is recorded in the {@code counters} variable.</li>
     * </ul>
     */
    private void setupPushSection() {
        if (!FeatureFlags.isPushFeatureEnabled(this)) { return; }

        bindClickListener("appbox_enabled_check_layout", "appbox_enabled_layout", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean curVal = AppboxSettingUtils.isPushEnabled(AppboxBaseSettingsActivity.this);
                onClickPushEnable(AppboxBaseSettingsActivity.this, !curVal);
            }
        });

        if (AppUtils.hasNotificationChannels()) {
            hideView("appbox_sound_enabled_layout");
        } else {
            bindClickListener("appbox_sound_enabled_layout", "appbox_receive_layout", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean curVal = AppboxSettingUtils.isSoundEnabled(AppboxBaseSettingsActivity.this);
                    boolean newVal = !curVal;
                    AppboxSettingUtils.setSoundEnabled(AppboxBaseSettingsActivity.this, newVal);
                    setCheckBoxChecked("appbox_sound_enabled_check", newVal);
                }
            });
        }

        if (AppUtils.hasNotificationChannels()) {
            hideView("appbox_vibration_enabled_layout");
        } else {
            bindClickListener("appbox_vibration_enabled_layout", "appbox_receive_layout", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean curVal = AppboxSettingUtils.isVibrationEnabled(AppboxBaseSettingsActivity.this);
                    boolean newVal = !curVal;
                    AppboxSettingUtils.setVibrationEnabled(AppboxBaseSettingsActivity.this, newVal);
                    setCheckBoxChecked("appbox_vibration_enabled_check", newVal);
                }
            });
        }

        if (AppUtils.hasNotificationChannels()) {
            bindClickListener("appbox_device_notification_text_layout", "appbox_receive_layout", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppboxMarketingUiUtils.showChannelNotificationSettings(AppboxBaseSettingsActivity.this);
                }
            });
        } else {
            hideView("appbox_device_notification_layout");
        }
    }

    /**
     * Initial evaluation on component(UI) level.
     */
    private void refreshStates()
    {
      refreshPushState();
      setCheckBoxChecked("appbox_sound_enabled_check", AppboxSettingUtils.isSoundEnabled(this));      
      setCheckBoxChecked("appbox_vibration_enabled_check", AppboxSettingUtils.isVibrationEnabled(this));
      refreshLocationState();
    }

    /**
     * Displays a location setting change confirmation dialog.
     */
    private void showLocationModeDialog() {
        final int resIdSource = AppUtils.getResourceId(this, "appbox_location_source_values", "array");
        final int resIdSourceName = AppUtils.getResourceId(this, "appbox_location_source_entries", "array");
        CharSequence entriesValue[] = getResources().getTextArray(resIdSource);
        CharSequence entriesName[] = getResources().getTextArray(resIdSourceName);
        final List<CharSequence> entriesNameList = new ArrayList<>(Arrays.asList(entriesName));
        final List<CharSequence> entriesValueList = new ArrayList<>(Arrays.asList(entriesValue));
        // Remove the entries that are not included.
        if (!FeatureFlags.isFusedLocationSupported(this)) {
            removeLocationEntry("fused", entriesNameList, entriesValueList);
        }
        if (!FeatureFlags.isWifiLocationSupported(this)) {
            removeLocationEntry("wifi", entriesNameList, entriesValueList);
        }
        if (!FeatureFlags.isBluetoothLocationSupported(this)) {
            removeLocationEntry("bluetooth", entriesNameList, entriesValueList);
        }

        // Prepare variables for dialog.
        final int entryNumbers = entriesNameList.size();
        PLog.d("<showLocationModeDialog> entries" + entriesNameList.toString());
        PLog.d("<showLocationModeDialog> entryValues" + entriesValueList.toString());
        final List<Integer> selected = new ArrayList<>();

        // Get current settings.
        String locationMode = AppboxSettingUtils.getLocationMode(this);
        boolean[] checkedItems = new boolean[entriesValueList.size()];

        // Checked if the condition matches in each search.
        for (int i=0; i<entriesValueList.size(); i++) {
            String key = entriesValueList.get(i).toString();
            if (locationMode.equals("all")) {
                checkedItems[i] = true;
                selected.add(i);
            } else if (locationMode.contains("|" + key+ "|")) {
                checkedItems[i] = true;
                selected.add(i);
            }
        }
        PLog.d("<showLocationModeDialog> locationMode:" + locationMode);
        PLog.d("<showLocationModeDialog> SelectedItems:" + selected.toString() );

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppUtils.getResourceId(this, "appbox_location_mode_title", "string"))
                .setMultiChoiceItems(entriesNameList.toArray(new CharSequence[entryNumbers]), checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                        if (isChecked) {
                            selected.add(which);
                        } else if (selected.contains(which)) {
                            selected.remove((Integer) which);
                        }
                    }
                })

                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        String newVal;
                        ArrayList<String> selectedItemName=  new ArrayList<>();
                        if (selected.size() >= entriesValueList.size()) {
                            newVal = "all";
                        } else {
                            for (int i = 0; i< selected.size(); i++) {
                                int index = selected.get(i);
                                selectedItemName.add(entriesValueList.get(index).toString());
                            }
                            newVal =  "|" + TextUtils.join("|", selectedItemName) + "|";
                        }

                        PLog.d("<showLocationModeDialog> newValue :" + newVal);
                        AppboxSettingUtils.setLocationSource(AppboxBaseSettingsActivity.this, newVal, new AppboxAsyncCallback<Boolean>() {
                            @Override
                            public void onComplete(Boolean aBoolean) {}
                            @Override
                            public void onError(AppboxError appboxError) {}
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .show();
    }

    /**
     Shows a dialog to change the notification setting.
     <p>
     When the notification permission is not granted, a dialog box is opened for the user to
     manually change the notification setting in the device settings screen.
     </p>
     @param context context
     */
    public static void showAppNotificationSettingsDialog(final Context context) {
        if (PermissionChecker.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PermissionChecker.PERMISSION_GRANTED) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(AppUtils.getResourceString(context, "appbox_enabled_mismatch_title"))
                .setMessage(AppUtils.getResourceString(context, "appbox_enabled_mismatch_message"))
                .setPositiveButton(AppUtils.getResourceString(context, "appbox_enabled_mismatch_positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // go notification setting.
                        Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                        intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // No operation
                    }
                })
                .show();
    }

    /**
     * Event callback when enable/ disable the location function.
     * In override process, caller can retrieve values from {@code AppboxSettingUtils.isLocationEnabled} when needed.
     * Use {@code onPreferenceChanged}. If need to notify to UI thread with result value, wrap it with {@code AppboxCoreUtil.runOnUiThread}.
     * @param context - Context
     * @param enabled - Action state to change the location state.
     */
    protected void onClickLocationEnable(final Context context, final boolean enabled) {
        AppboxSettingUtils.setLocationEnabled(context, enabled, new AppboxAsyncCallback<Boolean>() {
            @Override
            public void onComplete(final Boolean result) {
                AppboxCoreUtil.runOnUiThread(new Runnable() {
                    public void run() {
                        if (!result) return;
                        refreshLocationState();
                        onPreferenceChanged("location_enabled", enabled);
                    }
                });
            }
            @Override
            public void onError(AppboxError appboxError) {}
        });
    }

    /**
     * Event callback when enable/ disable the push function.
     * In override process, caller can retrieve values from {@code AppboxSettingUtils.isPushEnabled} when needed.
     * Use {@code onPreferenceChanged}. If need to notify to UI thread with result value, wrap it with {@code AppboxCoreUtil.runOnUiThread}.
     * @param context - Context
     * @param enabled - Action state to change the default push state.
     */
    protected void onClickPushEnable(final Context context, final boolean enabled) {
        AppboxSettingUtils.setPushEnabled(context, enabled, new AppboxAsyncCallback<Boolean>() {
            @Override
            public void onComplete(final Boolean result) {
                AppboxCoreUtil.runOnUiThread(new Runnable() {
                    public void run() {
                        if (!result) return;
                        refreshPushState();
                        onPreferenceChanged("push_enabled", enabled);
                    }
                });
            }
            @Override
            public void onError(AppboxError appboxError) {}
        });
    }

    /**
     * Initialize the activity.
     * <ul>
     * <li> You can customize resources by extending {@code ~"appbox_settings_activity"} layout
     * in your application. </li>
     * <li> Added component level, observing the number of click listener assignments.
     *      If no click listener is assigned within a section, the container itself is not displayed. </li>
     * </ul>
     * @param savedInstanceState State of binder object, stored in memory.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int settingActivityR = AppUtils.getResourceId(this, "appbox_settings_activity", "layout");
        setContentView(settingActivityR);
        initSettings();
    }

    /**
     * Event implementation when pref is changed.
     * @param prefName Name of the preferences.
     * @param value New state of the preference.
     */
    protected void onPreferenceChanged(String prefName, boolean value) { }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
