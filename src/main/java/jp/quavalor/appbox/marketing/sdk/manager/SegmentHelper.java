/*
 * Reads the user's segment data through UserInfoRequest and reshapes the flat "segmentlist" rows,
 * one per option. getSegmentModel groups them into AppboxSegmentModel segments through
 * parseSegments, and getSegmentModels returns them as string maps through parseSegmentMaps.
 * sendSegments posts chosen values back through UserUpdateRequest. The other methods start
 * activities: the app's main activity, the configured message, list, settings and segment screens,
 * and message URLs. When privacy control denies access or a request fails, the fetches return
 * empty results instead of throwing, and sendSegments returns false.
 */
package jp.quavalor.appbox.marketing.sdk.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.exception.InvalidArgumentException;
import jp.quavalor.appbox.core.sdk.tracking.AppboxTrackEventMarketing;
import jp.quavalor.appbox.marketing.sdk.common.AppUtils;
import jp.quavalor.appbox.marketing.sdk.common.FeatureFlags;
import jp.quavalor.appbox.marketing.sdk.common.PLog;
import jp.quavalor.appbox.marketing.sdk.data.AppboxMessage;
import jp.quavalor.appbox.marketing.sdk.data.AppboxSegmentModel;
import jp.quavalor.appbox.marketing.sdk.net.UserInfoRequest;
import jp.quavalor.appbox.marketing.sdk.net.UserUpdateRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SegmentHelper {

    /**
     * Returns an empty list on privacy denial or request failure. Otherwise it returns one map per
     * row, filtered by showUnselected.
     */
    public static ArrayList<HashMap<String, String>> getSegmentModels(Context context, boolean showUnselected) {
        ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();
        if (AppboxCore.checkPrivacyControlDenied(context)) {
            return ret;
        }

        try {
            UserInfoRequest req = new UserInfoRequest(context);
            JSONObject response = req.syncExecute();
            ret = SegmentHelper.parseSegmentMaps(response, showUnselected);
        } catch (IOException e) {
            PLog.e(e);
        } catch (JSONException e) {
            PLog.e(e);
        }
        return ret;
    }

    /**
     * Groups rows by key_id in first-seen order. Each row becomes an Option of its segment, and
     * the segment's name and isMultiple come from its first visible row. Example: rows (key 1,
     * value 10), (key 2, value 20), (key 1, value 11) give segment 1 with options 10 and 11, then
     * segment 2 with option 20. A missing segmentlist gives an empty list.
     */
    private static ArrayList<AppboxSegmentModel.Segment> parseSegments(JSONObject res) {
        ArrayList<AppboxSegmentModel.Segment> ret = new ArrayList<AppboxSegmentModel.Segment>();

        JSONArray modelsJson = res.optJSONArray("segmentlist");

        if (modelsJson == null) {
            return ret;
        }

        Map<Integer, AppboxSegmentModel.Segment> map = new LinkedHashMap<Integer, AppboxSegmentModel.Segment>();

        try {
            for (int i = 0; i < modelsJson.length(); i++) {
                JSONObject model = modelsJson.getJSONObject(i);

                // not visible item
                if (!model.optBoolean("is_visible")) {
                    // optBoolean yields false when is_visible is absent, so such rows are skipped
                    // too.
                    continue;
                }

                // getInt throws when key_id or value_id is missing or not numeric, which empties
                // the whole result.
                int segmentId = model.getInt("key_id");
                AppboxSegmentModel.Segment segment = map.get(segmentId);
                if (segment == null) {
                    segment = new AppboxSegmentModel.Segment();
                    segment.keyId = segmentId;
                    segment.name = model.optString("key_name");
                    segment.isMultiple = model.optBoolean("is_multiple");

                    map.put(segmentId, segment);
                }

                AppboxSegmentModel.Option option = new AppboxSegmentModel.Option();
                option.keyId = model.getInt("key_id");
                option.valueId = model.getInt("value_id");
                option.name = model.optString("value_name");
                option.isSet = model.optBoolean("is_set");
                option.isDefault = model.optBoolean("is_default");

                segment.options.add(option);
            }

            for (Map.Entry<Integer, AppboxSegmentModel.Segment> entry : map.entrySet()) {
                ret.add(entry.getValue());
            }
        } catch (JSONException e) {
            // The exception can only come from the first loop, before ret is filled, so any
            // failing row leaves the result empty.
            PLog.e(e);
            map.clear();
        }
        return ret;
    }

    /**
     * Unlike parseSegments, this keeps hidden rows and does not group them. Each row becomes a map
     * of its fields as strings via optString, so is_set true becomes "true" and a missing field
     * becomes "". With showUnselected false, only rows whose is_set is true are kept.
     */
    private static ArrayList<HashMap<String, String>> parseSegmentMaps(JSONObject res, boolean showUnselected) {
        ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();

        JSONArray modelsJson = res.optJSONArray("segmentlist");

        if (modelsJson == null) {
            return ret;
        }

        try {
            for (int i = 0; i < modelsJson.length(); i++) {
                JSONObject model = modelsJson.getJSONObject(i);

                boolean isSet = model.optBoolean("is_set");

                if (!showUnselected && !isSet) {
                    continue;
                }

                HashMap<String, String> tmp = new HashMap<String, String>();
                tmp.put("is_default", model.optString("is_default"));
                tmp.put("value_name", model.optString("value_name"));
                tmp.put("is_multiple", model.optString("is_multiple"));
                tmp.put("is_visible", model.optString("is_visible"));
                tmp.put("value_id", model.optString("value_id"));
                tmp.put("key_id", model.optString("key_id"));
                tmp.put("key_name", model.optString("key_name"));
                tmp.put("is_set", model.optString("is_set"));

                ret.add(tmp);
            }
        } catch (JSONException e) {
            // A bad row also clears the rows already added, so callers get all rows or none.
            PLog.e(e);
            ret.clear();
        }
        return ret;
    }

    /**
     * Returns an empty AppboxSegmentModel on privacy denial or request failure.
     */
    public static AppboxSegmentModel getSegmentModel(Context context) {
        AppboxSegmentModel ret = new AppboxSegmentModel();
        if (AppboxCore.checkPrivacyControlDenied(context)) {
            return ret;
        }

        try {
            UserInfoRequest req = new UserInfoRequest(context);
            JSONObject response = req.syncExecute();
            ret = new AppboxSegmentModel(SegmentHelper.parseSegments(response));
        } catch (IOException e) {
            PLog.e(e);
        } catch (JSONException e) {
            PLog.e(e);
        }
        return ret;
    }

    /**
     * With APPBOX_MAIN_ACTIVITY_CLASS set to "auto", the package's launch intent is started only
     * when this activity is the task root, and the activity finishes either way. Otherwise the
     * value is resolved to a class, which is started with FLAG_ACTIVITY_CLEAR_TOP before the
     * activity finishes. An unresolved name starts nothing and leaves the activity open.
     */
    public static void launchMainActivity(Activity activity) {
        String cls = FeatureFlags.getMetaString(activity, "APPBOX_MAIN_ACTIVITY_CLASS");

        if ("auto".equals(cls)) {
            if (activity.isTaskRoot()) {
                PackageManager pm = activity.getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage(activity.getPackageName());

                // Starts MAIN activity
                if (intent != null) {
                    activity.startActivity(intent);
                }
            }
            activity.finish();
        } else {
            // internal package name
            String name = AppUtils.resolveClassName(activity, cls);
            if (name == null) {
                return;
            }

            Intent intent = new Intent();

            intent.setClassName(activity, name);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Passes the ids as strings and finish_on_back as a boolean to the configured message view
     * class.
     */
    @Deprecated
    public static void openMessageView(Context context, long id, long pattern, boolean finishOnBack) {
        Intent intent = new Intent();

        intent.setClassName(context, AppUtils.getConfigString(context, "appbox_class_messageview"));
        intent.putExtra("id", String.valueOf(id));
        intent.putExtra("pattern_id", String.valueOf(pattern));
        intent.putExtra("finish_on_back", finishOnBack);

        context.startActivity(intent);
    }

    /**
     * The open event is tracked before startActivity, so it is recorded even when no app can
     * handle the URL. In that case an error alert is built on context, which must then be able to
     * host a dialog.
     */
    private static void openMessageUrl(Context context, AppboxMessage messageData) throws InvalidArgumentException {
        if (messageData.url == null) {
            throw new InvalidArgumentException("URL is null.");
        }

        AppboxTrackEventMarketing.openUrlButton(context, messageData.id, messageData.patternId, messageData.url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(messageData.url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String message = AppUtils.getFormattedString(context, "appbox_message_error_open_url", new Object[]{messageData.url});
            new AlertDialog.Builder(context)
                    .setTitle(AppUtils.getResourceString(context, "appbox_error", "string"))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Each entry becomes a JSON array of its values, and a null array becomes an empty one.
     * Example: {"1": ["10","11"], "2": null} is sent as {"1":["10","11"],"2":[]}. Returns true
     * once the request completes, and false when the SDK isn't initialized or the request or JSON
     * building fails.
     */
    public static boolean sendSegments(Context context, HashMap<String, String[]> segments) {
        if (!UserManager.isSdkInitialized(context)) {
            return false;
        }

        try {
            JSONObject keyValues = new JSONObject();
            for (Map.Entry<String, String[]> entry : segments.entrySet()) {
                String key = entry.getKey();
                String[] values = entry.getValue();

                if (values == null) {
                    keyValues.put(key, new JSONArray());
                } else {
                    JSONArray valueJson = new JSONArray();
                    for (String val : values) {
                        valueJson.put(val);
                    }
                    keyValues.put(key, valueJson);
                }
            }

            UserUpdateRequest req = new UserUpdateRequest(context, "segmentlist", keyValues);

            req.syncExecute();

            return true;
        } catch (IOException e) {
            PLog.e(e);
        } catch (JSONException e) {
            PLog.e(e);
        }
        return false;
    }

    // DEPRECATED

    @Deprecated
    public static void openMessageList(Context context) {
        // Starts the configured list class with FLAG_ACTIVITY_CLEAR_TOP.
        Intent intent = new Intent();

        intent.setClassName(context, AppUtils.getConfigString(context, "appbox_class_list"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
    }

    /**
     * Rejects a null URL before calling openMessageUrl, which checks it again. The two checks
     * throw with different messages.
     */
    public static void handleMessageUrl(Context context, AppboxMessage messageData) throws InvalidArgumentException {
        if (messageData.url == null) {
            throw new InvalidArgumentException("URL is invalid.");
        }
        openMessageUrl(context, messageData);
    }

    @Deprecated
    public static void openSettings(Context context) {
        Intent intent = new Intent();

        intent.setClassName(context, AppUtils.getConfigString(context, "appbox_class_settings"));

        context.startActivity(intent);
    }

    @Deprecated
    public static void openMessageView(Context context, AppboxMessage messageData) {
        Intent intent = new Intent();

        intent.setClassName(context, AppUtils.getConfigString(context, "appbox_class_messageview"));
        intent.putExtra("id", String.valueOf(messageData.id));
        intent.putExtra("pattern_id", String.valueOf(messageData.patternId));

        context.startActivity(intent);
    }

    /**
     * Returns false without starting anything before SDK initialization.
     */
    @Deprecated
    public static boolean openSegmentList(Context context) {
        if (!UserManager.isSdkInitialized(context)) {
            return false;
        }

        Intent intent = new Intent();

        intent.setClassName(context, AppUtils.getConfigString(context, "appbox_class_segment"));

        context.startActivity(intent);
        return true;
    }
}
