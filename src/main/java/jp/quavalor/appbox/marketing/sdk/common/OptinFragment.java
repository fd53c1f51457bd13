/*
 * Runs the SDK's opt-in steps through a headless fragment that show adds to an activity under a
 * per-step tag; its onCreate then either shows an OptinDialog or asks the system for permissions.
 * The static hostActivity, set when that fragment attaches, is shared by every instance and by
 * OptinDialog, so a fragment must attach before any dialog or request runs. Button handlers and
 * permission results store the outcome in PrefsStore, notify AppboxCallbackDispatcher and end with
 * endDialogTransaction, which removes that step's dialog and fragment and clears hostActivity. The
 * foreground location result may chain into the background location dialog.
 */
package jp.quavalor.appbox.marketing.sdk.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUiUtils;
import jp.quavalor.appbox.marketing.sdk.device.BluetoothScanner;
import jp.quavalor.appbox.marketing.sdk.device.DeviceManager;
import jp.quavalor.appbox.marketing.sdk.device.WifiScanner;
import jp.quavalor.appbox.marketing.sdk.manager.AppboxManager;

public class OptinFragment extends Fragment {

    /**
     * Strong reference held from the headless fragment's onAttach until endDialogTransaction sets
     * it to null. The tag lookup helpers skip their work when it is null; the other methods use it
     * directly.
     */
    private static Activity hostActivity;

    /**
     * Step code chosen by show; -1 means no step, so onCreate does nothing. It is not written to
     * the instance state, so an instance recreated through the empty constructor starts at -1
     * again.
     */
    private int requestCode = -1;

    public OptinFragment() {

    }

    /**
     * An instance method writing the shared static field, so the last fragment to attach decides
     * which activity every OptinDialog uses.
     */
    private void setHostActivity(Activity hostActivity){
        OptinFragment.hostActivity = hostActivity;

    }

    /**
     * Does nothing when hostActivity is null or no fragment carries the tag; the commit is only
     * queued, not run at once.
     */
    private static void detachFragment(String tag) {
        if(hostActivity != null) {
            FragmentManager fm = hostActivity.getFragmentManager();
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.detach(fragment);
                transaction.commit();
            }
        }
    }

    /**
     * Adds this headless fragment under Optional_Fragment_<requestCode> unless a fragment with
     * that tag is already there, so a second show for a step whose fragment is still added leaves
     * the first in place. Once the transaction runs, onAttach and onCreate do the work.
     */
    private void addFragment(Activity hostActivity) {
        if(hostActivity != null) {
            FragmentManager fm = hostActivity.getFragmentManager();
            Fragment fragment = fm.findFragmentByTag(fragmentTag(requestCode));
            if (fragment == null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(this, fragmentTag(requestCode));
                transaction.commit();
            }
        }
    }

    /**
     * Same rules as detachFragment: a null hostActivity or an unknown tag means nothing is queued.
     */
    private static void removeFragment(String tag) {
        if(hostActivity != null) {
            FragmentManager fm = hostActivity.getFragmentManager();
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            }
        }
    }


    /**
     * Dialog for one step code read from its arguments; every builder uses the shared hostActivity
     * as context, so it only works while a headless OptinFragment holds it.
     */
    public static class OptinDialog extends DialogFragment {

        /**
         * The message switches to the analytics wording when the APPBOX_USES_ANALYTICS flag is
         * set; the single button records the information opt-in and ends step 0.
         */
        protected Dialog createAgreementDialog(){
            String messageKey = "appbox_init_agreement_message";
            if (PrefsStore.usesAnalytics(hostActivity)) {
                messageKey = "appbox_init_agreement_message_analytics";
            }
            return new AlertDialog.Builder(hostActivity)
                    .setTitle(AppUtils.getResourceId(hostActivity, "appbox_information", "string"))
                    .setMessage(AppUtils.getResourceId(hostActivity, messageKey, "string"))
                    .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PrefsStore.putBoolean(hostActivity, "appbox_optin_information", true);
                            AppboxCallbackDispatcher.notifyInformationOptInEnded(hostActivity);
                            endDialogTransaction(dialog_information_agree_id);
                        }
                    })
                    .create()
                    ;
        }

        /**
         * Step codes shared with the outer class: 1 is both the push dialog code and the fragment
         * tag the notification request uses, and 3 has the same value as the push permission
         * request code, so a permission result with code 3 always means push, never background
         * location.
         */
        private static final int dialog_information_agree_id = 0;
        private static final int dialog_push_notification_id = 1;
        private static final int dialog_background_location_id =3;
        private static final int dialog_segment_settings_id = 4;

        public OptinDialog(){
        }

        /**
         * Stores the code in the arguments so onCreateDialog can pick the builder, applies the
         * APPBOX_OPTIN_CANCELABLE flag, and shows under Optional_Dialog_<code>. A code of -1 shows
         * nothing and only tears down the -1 tags and clears hostActivity. Unlike showOnce it does
         * not check for an existing dialog.
         */
        public void showForRequest(int requestCode) {
            if (requestCode != -1) {
                Bundle args = new Bundle();
                args.putInt("dialog_request_code", requestCode);
                this.setArguments(args);
                this.setCancelable(FeatureFlags.getBooleanFlag(hostActivity, "APPBOX_OPTIN_CANCELABLE"));
                show(hostActivity.getFragmentManager(), dialogTag(requestCode));
            } else {
                endDialogTransaction(requestCode);
            }

        }

        /**
         * Builds the background location dialog from a layout looked up by name. The positive
         * button closes the dialog and asks for ACCESS_BACKGROUND_LOCATION; the negative button is
         * optional in the layout, since only a nonzero id is looked up, and goes straight to the
         * final location handling.
         */
        protected Dialog createBackgroundLocationDialog(){
            LayoutInflater inflater = (LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int layoutId = AppUtils.getResourceId(hostActivity, "appbox_marketing_background_location_dialog", "layout");
            View layout = inflater.inflate(layoutId, null);
            layout.findViewById(AppUtils.getResourceId(hostActivity, "appbox_background_location_positive", "id")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                    requestBackgroundLocationPermission();
                }
            });


            int negativeId = AppUtils.getResourceId(hostActivity, "appbox_background_location_negative", "id");
            if (negativeId != 0) {
                layout.findViewById(negativeId).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getDialog().dismiss();
                        onLocationPermissionResult();
                    }
                });
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
            builder.setView(layout);
            return builder.create();
        }

        /**
         * Returns without showing when a fragment tagged Optional_Dialog_<code> already exists, so
         * onCreate running again for a step whose dialog is still shown adds no second dialog.
         */
        public void showOnce(int requestCode) {
            PLog.i("[DIALOG] showDialog(): requestCode=" + requestCode);
            FragmentManager fm = hostActivity.getFragmentManager();
            String tag = dialogTag(requestCode);

            if (fm.findFragmentByTag(tag) != null) {
                return;
            }

            showForRequest(requestCode);
        }


        /**
         * One listener serves both buttons: which equals BUTTON_POSITIVE only for OK, so tapping
         * the don't-allow button stores push as disabled. Either way the push opt-in is marked
         * done, status is sent and checked, and step 1 ends.
         */
        protected Dialog createPushDialog(){
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    boolean enabled = (which == DialogInterface.BUTTON_POSITIVE);
                    PrefsStore.setEnabled(hostActivity, enabled);

                    AppUtils.sendBroadcastAction(hostActivity, "jp.quavalor.appbox.marketing.sdk.action.SEND_USER_STATUS");
                    PrefsStore.putBoolean(hostActivity, "appbox_optin_push", true);
                    AppboxManager.checkStatus(hostActivity);

                    AppboxCallbackDispatcher.notifyPushOptInEnded(hostActivity);
                    endDialogTransaction(dialog_push_notification_id);
                }
            };


            return new AlertDialog.Builder(hostActivity)
                    .setTitle(AppUtils.getResourceId(hostActivity, "appbox_init_push_title", "string"))
                    .setMessage(AppUtils.getFormattedString(hostActivity, "appbox_init_push_message", new Object[]{AppUtils.getAppName(hostActivity)}))
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(AppUtils.getResourceString(hostActivity, "appbox_init_dont_allow"), listener)
                    .create()
                    ;
        }

        /**
         * OK opens the segment settings and skip does not, but both end step 4 the same way.
         */
        protected Dialog createSegmentDialog(){
            return  new AlertDialog.Builder(hostActivity)
                    .setTitle(AppUtils.getResourceId(hostActivity, "appbox_init_segment_title", "string"))
                    .setMessage(AppUtils.getFormattedString(hostActivity, "appbox_init_segment_message", new Object[]{AppUtils.getAppName(hostActivity)}))
                    .setCancelable(FeatureFlags.getBooleanFlag(hostActivity, "APPBOX_OPTIN_CANCELABLE"))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppboxMarketingUiUtils.showSegmentSettings(hostActivity);
                            endDialogTransaction(dialog_segment_settings_id);
                        }
                    })
                    .setNegativeButton(AppUtils.getResourceId(hostActivity, "appbox_init_skip", "string"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            endDialogTransaction(dialog_segment_settings_id);
                        }
                    })
                    .create();
        }


        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            PLog.i("[DIALOG] onAttach():DialogFragment");
        }

        /**
         * Reads the code stored by showForRequest; codes 0, 1, 3 and 4 have builders and any other
         * code, such as 2, yields null.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){
            int requestCode = getArguments().getInt("dialog_request_code");
            PLog.i("[DIALOG] onCreateDialog():DialogFragment :" + requestCode);

            switch (requestCode) {
                case dialog_information_agree_id: return createAgreementDialog();
                case dialog_push_notification_id: return createPushDialog();
                case dialog_background_location_id: return createBackgroundLocationDialog();
                case dialog_segment_settings_id:
                    return createSegmentDialog();

            }
            return null;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            PLog.i("[DIALOG] onDetach():DialogFragment");
        }

    }

    /**
     * Detaches, then removes, both the dialog tagged Optional_Dialog_<code> and the headless
     * fragment tagged Optional_Fragment_<code>; absent tags are skipped. The transactions are only
     * queued, so hostActivity can be cleared right after the lookups, and a new fragment must
     * attach before it is usable again.
     */
    private static void endDialogTransaction(final int requestCode) {

        PLog.i("[DIALOG] endTransaction");

        detachFragment(dialogTag(requestCode));
        detachFragment(fragmentTag(requestCode));
        removeFragment(dialogTag(requestCode));
        removeFragment(fragmentTag(requestCode));

        hostActivity = null;    //disconnect reference
    }

    /**
     * Dialog tag for a step, e.g. code 4 gives Optional_Dialog_4.
     */
    private static String dialogTag(int permissionRequestCode) {
        return String.format("Optional_Dialog_%s", permissionRequestCode);
    }

    /**
     * Common end of the location step, reached from every permission result other than push and
     * from the background dialog's negative button. Monitoring starts only when
     * appbox_location_enabled is set; the location opt-in is recorded whatever was granted, and
     * the whitelist broadcast goes out when either scanner asks for it.
     */
    private static void onLocationPermissionResult() {
        PLog.i("[DIALOG] locationPermissionResultAction");

        AppUtils.sendBroadcastAction(hostActivity, "jp.quavalor.appbox.marketing.sdk.action.SEND_USER_STATUS");
        if (PrefsStore.isLocationEnabled(hostActivity)) {
            DeviceManager.startLocationMonitoring(hostActivity);
        }
        PrefsStore.putBoolean(hostActivity, "appbox_optin_location", true);
        if (AppUtils.isBluetoothScanRequired(hostActivity)) {
            PrefsStore.putBoolean(hostActivity, "appbox_optin_bluetooth", true);
        }

        boolean wifiRequested = WifiScanner.isScanRequested(hostActivity);
        boolean bluetoothRequested = BluetoothScanner.isScanRequested(hostActivity);

        if (wifiRequested || bluetoothRequested) {
            AppUtils.sendBroadcastAction(hostActivity, "jp.quavalor.appbox.marketing.sdk.action.WHITELIST");
        }
        AppboxCallbackDispatcher.notifyLocationOptInEnded(hostActivity);

        endDialogTransaction(PERMISSION_REQ_LOCATION);
        endDialogTransaction(OptinDialog.dialog_background_location_id);
    }


    /**
     * Headless fragment tag for a step, e.g. Optional_Fragment_2 for the location step.
     */
    private static String fragmentTag(int permissionRequestCode) {
        return String.format("Optional_Fragment_%s", permissionRequestCode);
    }

    /**
     * Codes passed to requestPermissions: 1 marks the combined foreground request, 2 the separate
     * background request (and is also the location step's fragment tag), 3 the notification
     * request.
     */
    private static final int PERMISSIONS_REQ_FOREGROUND_LOCATION = 1;
    private static final int PERMISSION_REQ_LOCATION = 2;
    private static final int PERMISSIONS_REQ_PUSH = 3;


    /**
     * Background location is asked for on its own, with code 2, so its result goes straight to
     * onLocationPermissionResult. The fragment tagged with number 2 must still be added.
     */
    private static void requestBackgroundLocationPermission() {
        PLog.i("[DIALOG] requestPermissionBackgroundLocation");

        List<String> permissionRequests = new ArrayList<>();
        permissionRequests.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        String[] permissions = permissionRequests.toArray(new String[permissionRequests.size()]);
        hostActivity.getFragmentManager().findFragmentByTag(fragmentTag(PERMISSION_REQ_LOCATION)).requestPermissions(permissions, PERMISSION_REQ_LOCATION);
    }

    /**
     * Builds one request from several conditions. Fine and, when AppUtils allows, coarse location
     * are asked only until the location opt-in is recorded. Background location joins this request
     * on API 29, or on API 30 and later when the app targets below 30; API 31 targeting 31 leaves
     * it out. Bluetooth scan is added when required. The list may end up empty, and the result
     * always arrives as code 1.
     */
    private static void requestLocationPermission() {
        PLog.i("[DIALOG] requestPermissionLocation");

        List<String> permissionRequests = new ArrayList<>();
        if (!PrefsStore.getFlag(hostActivity, "appbox_optin_location")) {
            permissionRequests.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (AppUtils.shouldRequestCoarseLocation()) {
                permissionRequests.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }
        if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.Q ||
                (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && AppUtils.getTargetSdkVersion(hostActivity) < Build.VERSION_CODES.R)) {
            permissionRequests.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        if (AppUtils.isBluetoothScanRequired(hostActivity)) {
            permissionRequests.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        String[] permissions = permissionRequests.toArray(new String[permissionRequests.size()]);
        hostActivity.getFragmentManager().findFragmentByTag(fragmentTag(PERMISSION_REQ_LOCATION)).requestPermissions(permissions, PERMISSIONS_REQ_FOREGROUND_LOCATION);
    }

    /**
     * Asks for POST_NOTIFICATIONS through the push step's fragment, tagged Optional_Fragment_1,
     * with code 3, so the answer lands in the push branch of onRequestPermissionsResult.
     */
    public static void requestNotificationPermission() {
        hostActivity.getFragmentManager().findFragmentByTag(fragmentTag(OptinDialog.dialog_push_notification_id)).requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSIONS_REQ_PUSH);
    }


    /**
     * Entry point: sets the step code, then adds this fragment. Codes: 0 agreement, 1 push, 2
     * location permissions, 3 background location dialog, 4 segment settings.
     */
    public void show(Activity hostActivity, int requestCode) {
        this.requestCode = requestCode;
        addFragment(hostActivity);
    }

    /**
     * Only an Activity context becomes hostActivity; it has to be set here because onCreate and
     * every dialog builder read it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        PLog.i("[DIALOG] onAttach");
        if (context instanceof Activity) {
            setHostActivity((Activity) context);
        }
    }

    /**
     * Dispatches the step: 2 asks for location permissions, 1 asks for the notification permission
     * when AppUtils says it is required and otherwise shows the push dialog, and any other code
     * shows its dialog once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PLog.i("[DIALOG] onCreate : " + requestCode);
        if (requestCode == -1) {
            return;
        }else{
            if(requestCode == PERMISSION_REQ_LOCATION){
                requestLocationPermission();
            }else if(requestCode == OptinDialog.dialog_push_notification_id){
                if (AppUtils.isNotificationPermissionRequired(hostActivity)) {
                    requestNotificationPermission();
                    return;
                }

                OptinDialog notificationDialog = new OptinDialog();
                notificationDialog.showOnce(requestCode);
            }else{
                OptinDialog dialog = new OptinDialog();
                dialog.showOnce(requestCode);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        PLog.i("[DIALOG] onDetach()");
    }

    /**
     * Handles three cases: code 3 finishes push, code 1 may open the background dialog, and
     * everything else, including code 2 from the background request, ends in
     * onLocationPermissionResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PLog.i("[DIALOG] onRequestPermissionsResult()");

        if (requestCode == PERMISSIONS_REQ_PUSH) {

            // When the permission is not required the stored enabled flag stays as it was; when it
            // is, an empty result array counts as denied.
            if (AppUtils.isNotificationPermissionRequired(hostActivity)) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PrefsStore.setEnabled(hostActivity, true);
                } else {
                    PrefsStore.setEnabled(hostActivity, false);
                }
            }
            PrefsStore.putBoolean(hostActivity, "appbox_optin_push", true);
            AppUtils.sendBroadcastAction(hostActivity, "jp.quavalor.appbox.marketing.sdk.action.SEND_USER_STATUS");
            AppboxManager.checkStatus(hostActivity);


            AppboxCallbackDispatcher.notifyPushOptInEnded(hostActivity);
            endDialogTransaction(OptinDialog.dialog_push_notification_id);
            return;
        }

        boolean locationGiven = false;

        if (requestCode == PERMISSIONS_REQ_FOREGROUND_LOCATION) {

            // index walks permissions and grantResults together and the break stops at the shorter
            // array, so an empty result array skips the loop and ends in
            // onLocationPermissionResult.
            int index = 0;
            for (String permission : permissions) {
                if (index >= grantResults.length) {
                    break;
                }
                // Only fine and coarse entries count; Bluetooth and background entries are passed
                // over. With FINE denied and COARSE granted, locationGiven is set on the second
                // entry.
                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                        permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        // Location is switched on only before the opt-in is recorded; after that a
                        // later grant leaves the stored setting unchanged.
                        if (!PrefsStore.getFlag(hostActivity, "appbox_optin_location")) {
                            PrefsStore.setLocationEnabled(hostActivity, true);
                        }
                        locationGiven = true;
                    }
                    // ...then proceed to request background location access if necessary
                    if (locationGiven
                            && AppUtils.needsSeparateBackgroundLocationRequest(hostActivity)
                            && !FeatureFlags.isBackgroundLocationDisabled(hostActivity)
                            && AppUtils.canRequestBackgroundLocation(hostActivity)) {
                        // The field moves to code 3 while this fragment keeps its tag
                        // Optional_Fragment_2, which the background request looks up later.
                        this.requestCode = OptinDialog.dialog_background_location_id;

                        OptinDialog backgroundLocationDialog = new OptinDialog();
                        backgroundLocationDialog.showForRequest(this.requestCode);
                        return;
                    }
                }
                index++;
            }
        }

        // finish...
        onLocationPermissionResult();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PLog.i("[DIALOG] onSaveInstanceState()");
    }


}
