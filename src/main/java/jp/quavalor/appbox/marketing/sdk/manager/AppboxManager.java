/*
 * Static entry points for the marketing SDK's lifecycle: startup, install and upgrade detection,
 * activation, opt-in prompts, push token storage and the API-version sync. startAppbox is the main
 * path. After the privacy check it may mark the SDK active, reapplies XML preference defaults,
 * initializes events and devices, then runs checkAppStatus followed by checkStatus. Whether the
 * "appbox_enabled" key exists separates a new install from an existing one. The stored
 * "appbox_sdk_version" compared with SdkInfo.versionCode detects an upgrade. Background work is
 * requested through AppUtils.sendAction with the same action strings that ServiceIntentHandler's
 * dispatch matches.
 */
package jp.quavalor.appbox.marketing.sdk.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.AppboxCoreUtil;
import jp.quavalor.appbox.core.sdk.common.AppboxCorePrefs;
import jp.quavalor.appbox.core.sdk.net.EventLogApiRequest;
import jp.quavalor.appbox.marketing.sdk.common.AlarmScheduler;
import jp.quavalor.appbox.marketing.sdk.common.AppUtils;
import jp.quavalor.appbox.marketing.sdk.common.AppboxMarketingDialogHelper;
import jp.quavalor.appbox.marketing.sdk.common.FeatureFlags;
import jp.quavalor.appbox.marketing.sdk.common.LifecycleTracker;
import jp.quavalor.appbox.marketing.sdk.common.OptinFragment;
import jp.quavalor.appbox.marketing.sdk.common.PLog;
import jp.quavalor.appbox.marketing.sdk.common.PrefsStore;
import jp.quavalor.appbox.marketing.sdk.common.SdkInfo;
import jp.quavalor.appbox.marketing.sdk.device.DeviceManager;
import jp.quavalor.appbox.marketing.sdk.event.EventManager;
import jp.quavalor.appbox.marketing.sdk.net.TimestampRequest;
import jp.quavalor.appbox.marketing.sdk.net.UserUpdateRequest;

import org.json.JSONException;

public final class AppboxManager
{
    /**
     * Shows the information opt-in at most until its flag is set: it returns on privacy denial or
     * when "appbox_optin_information" is already set. Across the three prompt methods, fragment
     * arguments 0, 1 and 2 pair with dialog arguments 11, 12 and 13 for information, push and
     * location respectively.
     */
    public static void requestOptIn(Activity activity)
    {
        if (AppboxCore.checkPrivacyControlDenied(activity))
        {
            return;
        }
        if (PrefsStore.getFlag(activity, "appbox_optin_information"))
        {
            return;
        }
        if (AppUtils.canShowOptinFragment(activity) )
        {
            new OptinFragment().show(activity, 0);
        }
        else
        {
            AppboxMarketingDialogHelper.showOptinDialog(activity, 11);
        }
    }

    public static void initApplication(Application application)
    {
        LifecycleTracker.register(application);
    }

    /**
     * Branches on whether the "appbox_enabled" key exists, not on its value. Absent means a new
     * install; present means an SDK upgrade check.
     */
    public static void checkAppStatus(Context context)
    {
        PLog.d("<INIT_DBG> check APP Status");
        if (!PrefsStore.contains(context, "appbox_enabled"))
        {
            PLog.d("<INIT_DBG> Marketing SDK New Install");
            onNewInstall(context);
            return;
        }
        else
        {
            checkForUpdate(context);
            return;
        }
    }

    /**
     * The token is stored even under privacy denial; only the registration request is skipped
     * then. Registration is requested only when a user id exists and PrefsStore reports the stored
     * registration as not current. A null context, disabled push, or a null or empty token changes
     * nothing.
     */
    public static void updatePushToken(Context context, String pushToken)
    {
        if (context == null || !FeatureFlags.usesPush(context)) 
            return;
        if (!TextUtils.isEmpty(pushToken))
        {
            PrefsStore.setRegistrationId(context, pushToken);
            if (AppboxCore.checkPrivacyControlDenied(context))
                return;
            if (AppboxCore.getUserId(context) != null && !PrefsStore.isRegistrationCurrent(context))
                AppUtils.sendAction(context, "jp.quavalor.appbox.marketing.sdk.action.REGISTER_GCM_TOKEN");
        }
    }

    /**
     * Activation sends SEND_USER_STATUS only on a transition from inactive, and isActive also
     * reads false under privacy denial. The check must run before the flag is written, or the send
     * would never happen. Deactivation clears the flag and cancels the alarms.
     */
    public static void setActive(Context context, boolean flag)
    {
        if (flag)
        {
            PLog.d("<INACTIVATE_DBG> appbox active!");

            if (!isActive(context))
            {
                AppUtils.sendAction(context, "jp.quavalor.appbox.marketing.sdk.action.SEND_USER_STATUS");
            }
            PrefsStore.setActive(context, true);
        }
        else
        {
            PLog.d("<INACTIVATE_DBG> appbox inactivate!");
            PrefsStore.setActive(context, false);
            AlarmScheduler.cancelAlarms(context);
        }
    }

    public static void requestLocationPermission(Activity activity)
    {
        if (AppboxCore.checkPrivacyControlDenied(activity))
        {
            return;
        }
        if (!FeatureFlags.usesLocation(activity))
        {
            return;
        }
        // Once location opt-in is recorded, the only remaining prompt is Bluetooth. It is shown as
        // fragment argument 2 when Bluetooth is available and its flag is unset, and this path has
        // no dialog fallback.
        if (PrefsStore.getFlag(activity, "appbox_optin_location"))
        {
            if (AppUtils.isBluetoothAvailable(activity))
            {
                if (!PrefsStore.getFlag(activity, "appbox_optin_bluetooth"))
                {
                    OptinFragment fragment = new OptinFragment();
                    fragment.show(activity, 2);
                }
            }
            return;
        }

        if (AppUtils.canShowOptinFragment(activity))
        {
            new OptinFragment().show(activity, 2);
        }
        else
        {
            AppboxMarketingDialogHelper.showOptinDialog(activity, 13);
        }
    }

    /**
     * Starts the alarms on every call. The version-change send is requested only for an
     * initialized SDK whose stored API version is not 1.
     */
    public static void checkStatus(Context context)
    {
        PLog.i("Checking status");
        AlarmScheduler.startAlarms(context);
        if (UserManager.isSdkInitialized(context) && needsApiVersionUpdate(context))
        {
            AppUtils.sendAction(context, "jp.quavalor.appbox.marketing.sdk.action.ACTION_SEND_SDK_VERSION_CHANGED");
        }
    }

    /**
     * Same shape as requestOptIn, with the push feature flag checked first and the
     * "appbox_optin_push" flag guarding the prompt.
     */
    public static void requestPushPermission(Activity activity)
    {
        if (AppboxCore.checkPrivacyControlDenied(activity))
        {
            return;
        }
        else if (!FeatureFlags.usesPush(activity))
        {
            return;
        }
        else
        {
            if (PrefsStore.getFlag(activity, "appbox_optin_push"))
            {
                return;
            }
            if (AppUtils.canShowOptinFragment(activity))
            {
                new OptinFragment().show(activity, 1);
            }
            else
            {
                AppboxMarketingDialogHelper.showOptinDialog(activity, 12);
            }
        }
    }

    public static void startAppbox(Context context)
    {
        PLog.i("Starting appbox");

        if (AppboxCore.checkPrivacyControlDenied(context))
        {
            return;
        }

        // Only an Activity context activates the SDK. A start from a service or receiver context
        // leaves the active flag as it is.
        if (UserManager.isSdkInitialized(context) && (context instanceof Activity))
        {
            setActive(context, true);
        }

        // For an existing install, defaults from the "appbox_prefs_default_values" XML are
        // reapplied with readAgain true, so keys newly added to that resource get their defaults.
        // setDefaultValues never overwrites values already stored.
        if (PrefsStore.contains(context, "appbox_enabled"))
        {
            int defaultIndex = AppUtils.getResourceId(context, "appbox_prefs_default_values", "xml");
            PreferenceManager.setDefaultValues(context, AppboxCoreUtil.getPreferenceName(), Context.MODE_PRIVATE, defaultIndex, true);
        }

        EventManager.initialize(context);
        DeviceManager.initialize(context);
        // checkAppStatus runs before checkStatus, so an upgrade's onSdkVersionChanged completes
        // before the alarms are started.
        checkAppStatus(context);
        checkStatus(context);
    }

    /**
     * Any stored value other than 1 makes this true. onSendApiVersionChanged calls
     * AppboxCorePrefs.setApiVersion only after sendApiVersion succeeds.
     */
    public static boolean needsApiVersionUpdate(Context context)
    {
        return AppboxCorePrefs.getApiVersion(context) != 1;
    }

    public static boolean isActive(Context context)
    {
        // Privacy denial overrides the stored flag and reports the SDK as inactive.
        if (AppboxCore.checkPrivacyControlDenied(context))
        {
            return false;
        }
        return PrefsStore.isActive(context);
    }

    public static void onDailyAlarm(Context context)
    {
        PLog.d("onDailyAlarm()");
        DeviceManager.onDailyAlarm(context);
    }

    /**
     * Runs synchronously on the calling thread. I/O and JSON failures are only logged and not
     * retried.
     */
    public static void syncTimeStamp(Context context)
    {
        try
        {
            new TimestampRequest(context).syncExecute();
        }
        catch (IOException | JSONException e)
        {
            PLog.e(e);
        }
    }

    /**
     * Records the current version first, so checkForUpdate doesn't fire again on the next start.
     * It then resets the message and location limits from resources.
     */
    public static void onSdkVersionChanged(Context context)
    {
        PLog.d("AppboxManager.onSdkVersionChanged()");
        PrefsStore.putInt(context, "appbox_sdk_version", SdkInfo.versionCode);
        applyDefaultIntervals(context);
    }

    /**
     * Uploads the stored events, the device's environment (_install.sdk, _update.env) among them.
     */
    public static void sendDeviceInfo(Context context)
    {
        AppboxCoreUtil.sendAsyncTrackedEvents(context, EventLogApiRequest.TRIGGER_GET_USER_ID);
    }

    /**
     * Returns early when the version is already current, so a retry that fires after a success
     * does nothing. On failure it schedules a retry alarm and leaves the stored version untouched,
     * so the next attempt sends again.
     */
    public static void onSendApiVersionChanged(Context context)
    {
        PLog.d("AppboxManager.onSendApiVersionChanged()");
        if (!needsApiVersionUpdate(context)) {
            return;
        }
        if (!sendApiVersion(context))
        {
            PLog.d("sendApiVersionChanged Failed. retrying after 5min.");
            AlarmScheduler.scheduleSdkVersionChangedRetry(context);
        }
        else
        {
            AppboxCorePrefs.setApiVersion(context);
        }
    }

    /**
     * Applies the same defaults as startAppbox and stamps the version, so the next start doesn't
     * treat the install as an upgrade. In WorkManager mode, ApiSyncer is scheduled unless
     * ApiVersionChecker reports registration.
     */
    private static void onNewInstall(Context context)
    {
        PrefsStore.putInt(context, "appbox_sdk_version", SdkInfo.versionCode);
        int defaultIndex = AppUtils.getResourceId(context, "appbox_prefs_default_values", "xml");
        PreferenceManager.setDefaultValues(context, AppboxCoreUtil.getPreferenceName(), Context.MODE_PRIVATE, defaultIndex, true);
        if (AppUtils.usesWorkManager() && !ApiVersionChecker.isRegistered(context)) {
            ApiSyncer.schedule(context);
        }
    }

    /**
     * Only a stored version lower than SdkInfo.versionCode triggers the update path; an equal or
     * higher value is left alone.
     */
    private static void checkForUpdate(Context context)
    {
        if (PrefsStore.getInt(context, "appbox_sdk_version") < SdkInfo.versionCode)
        {
            PLog.d("<INIT_DBG> Marketing SDK UPDATE");
            onSdkVersionChanged(context);
        }
    }

    /**
     * Executes a UserUpdateRequest with a null second argument on the calling thread. Either
     * checked failure maps to false, and true is returned once syncExecute returns without
     * throwing.
     */
    public static boolean sendApiVersion(Context context)
    {
        try
        {
            new UserUpdateRequest(context, null).syncExecute();
        }
        catch (IOException e)
        {
            PLog.e(e);
            return false;
        }
        catch (JSONException e)
        {
            PLog.e(e);
            return false;
        }
        return true;
    }

    /**
     * Each limit is parsed separately, so a bad message count doesn't block the location interval.
     * A non-numeric or null resource string throws NumberFormatException and falls back to 1000
     * messages or an interval of 5.
     */
    private static void applyDefaultIntervals(Context context)
    {
        try
        {
            int interval = Integer.parseInt(AppUtils.getResourceString(context, "appbox_messages_num_default"));
            LimitConfig.setMessagesNum(context, interval);
        }
        catch (NumberFormatException e)
        {
            PLog.e(e);
            LimitConfig.setMessagesNum(context, 1000);
        }

        try
        {
            int interval = Integer.parseInt(AppUtils.getResourceString(context, "appbox_location_interval_default"));
            LimitConfig.setLocationInterval(context, interval);
        }
        catch (NumberFormatException e)
        {
            PLog.e(e);
            LimitConfig.setLocationInterval(context, 5);
        }
    }
}
