/*
 * Gathers static helpers shared by the SDK: preference access, paging and keyword parsing, display
 * metrics, main-thread dispatch, API header and URL building, application-token storage, event
 * tracking, and lookup of screens from separately packaged feature modules. The feature lookups
 * load a UI manager class by name at runtime, find a public method by exact parameter types and
 * invoke it with no receiver, so this class compiles without those modules. A missing class
 * becomes AppboxSdkDependencyException, while the other reflection exceptions propagate to the
 * caller. getDetailViewIntentByFavoriteType routes a favorite kind to one of the detail-intent
 * lookups.
 */
package jp.quavalor.appbox.core.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncTask;
import jp.quavalor.appbox.core.sdk.common.AppMetaData;
import jp.quavalor.appbox.core.sdk.common.AppboxConfig;
import jp.quavalor.appbox.core.sdk.common.AppboxPrefsStore;
import jp.quavalor.appbox.core.sdk.common.FavoriteTypes;
import jp.quavalor.appbox.core.sdk.common.ResponseParser;
import jp.quavalor.appbox.core.sdk.exception.AppboxSdkDependencyException;
import jp.quavalor.appbox.core.sdk.manager.AppboxInitializer;
import jp.quavalor.appbox.core.sdk.manager.EventTrackingTask;
import jp.quavalor.appbox.core.sdk.model.AppboxCategory;
import jp.quavalor.appbox.core.sdk.model.AppboxError;

import org.json.JSONException;

/**
 * AppboxCoreUtilクラス.<BR>
 */
public final class AppboxCoreUtil {

    /**
     * Name of the private preference file that getPreference opens.
     */
    public static String getPreferenceName() {
        return "jp.quavalor.appbox_prefs";
    }

    /**
     * MODE_PRIVATE restricts the file to the calling app; every call with the same name returns
     * the same underlying preferences.
     */
    public static SharedPreferences getPreference(Context context) {
        return context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean hasNextPage(int total, int limit, int offset) {
        int maxLimit = limit * offset;
        return total > maxLimit;
    }

    /**
     * Returns null rather than an empty list for null or empty input, so callers must check for
     * null.
     */
    public static ArrayList<String> toKeywordList(String keyword) {
        ArrayList<String> keywordList = null;
        if (!TextUtils.isEmpty(keyword)) {
            String ignoreEscapeKeyword = keyword.trim();
            String[] keywordArray = ignoreEscapeKeyword.split("[ \u3000]+");
            keywordList = new ArrayList<>(Arrays.asList(keywordArray));
        }
        return keywordList;
    }

    /**
     * Builds labels in the order of selectedIds, not category order. Ids with no matching category
     * are skipped, and a repeated selected id yields a repeated label.
     */
    public static ArrayList<String> createCategoryLabelList(
            List<AppboxCategory> categoryList,
            List<Integer> selectedIds) {
        ArrayList<String> labelArray = new ArrayList<>();
        // A null element in selectedIds throws NullPointerException when unboxed to int.
        for (int id : selectedIds) {
            for (AppboxCategory category : categoryList) {
                // The break keeps only the first category with a given id if categoryList holds
                // duplicates.
                if (id == category.id) {
                    String label = category.name;
                    labelArray.add(label);
                    break;
                }
            }
        }
        return labelArray;
    }

    public static float getWindowWidth() {
        // Resources.getSystem() reports the default display in physical pixels, independent of any
        // Context configuration.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static float toPxFromDp(Context context, float dp) {
        // No rounding is done; e.g. 16dp at density 2.0 returns 32.0, and at 1.5 returns 24.0.
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    public static void runOnUiThread(@NonNull Runnable runnable) {
        // On the main thread the runnable runs synchronously before this returns. From any other
        // thread it is only queued, so the caller cannot assume it has finished.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * API実行用のHTTPヘッダを作成する.<BR>
     *
     * @return HTTPヘッダ
     */
    public static Map<String, String> createOAuthHttpHeader(Context context, String applicationToken) {
        // Tenant and user headers are left out when their values are null.
        Map<String, String> header = new HashMap<>();
        AppboxConfig config = AppboxConfig.getInstance();
        String tenantUid = config.tenantUid;
        if (tenantUid != null) {
            header.put("ABX-Tenant-UID", tenantUid);
        }
        String uid = AppboxPrefsStore.getUserId(context);
        if (uid != null) {
            header.put("ABX-User-UID", uid);
        }
        // Always set, even when the token is null, which getApplicationToken returns while the
        // token is disabled; HashMap accepts the null value.
        header.put("ABX-Application-Token", applicationToken);
        return header;
    }

    /**
     * エラー発生時のエラーチェック.<BR>
     *
     * @param response レスポンスデータ
     * @return エラーデータ
     * @throws JSONException JSONException
     */
    public static AppboxError checkErrorResponse(String response) throws JSONException {
        return ResponseParser.parseError(response);
    }

    /**
     * JSON日時データをユーザ用の日時フォーマットに変換する.<BR>
     *
     * @param data JSON日時データ
     * @return 日付文字列
     */
    public static String convertDateTime(String data) {
        return ResponseParser.formatDate(data);
    }

    /**
     * APIサーバーのドメインを含んだURL文字列を
     * 動作する環境に合わせた値に切り替える.<BR>
     *
     * @param context コンテキスト
     * @param org 変換元
     * @return 変換後の値
     */
    public static String getEnvironmentalUrl(Context context, String org) {
        return org.replace("{appbox-api-domain}", AppboxInitializer.getDomain(context));
    }

    public static String getApplicationToken(Context context) {
        // The disabled flag takes precedence: null is returned even when a token is stored.
        if (AppboxPrefsStore.isApplicationTokenDisabled(context)) {
            return null;
        }

        return AppboxPrefsStore.getString(context, "appbox_application_token");
    }

    public static void setApplicationToken(Context context, String applicationToken) {
        // Writes under the same key that getApplicationToken reads; it does not change the
        // disabled flag checked there.
        AppboxPrefsStore.putString(context, "appbox_application_token", applicationToken);
    }

    public static boolean shouldUseEventTracking(Context context) {
        // Falls back to true when the app metadata has no such key, so tracking is on unless the
        // key is explicitly false.
        return AppMetaData.getMetaData(context).getBoolean("APPBOX_USES_EVENT_TRACKING", true);
    }

    public static void sendAsyncTrackedEvents(Context context, String str) {
        // The caller gets no result or completion signal; the work runs inside AppboxAsyncTask.
        new AppboxAsyncTask(new EventTrackingTask(context, str)).execute(true);
    }

    public static Intent getCouponDetailActivityIntent(Context context, String couponUid) throws
            NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // The coupon uid is passed through as a String, unlike the catalog, content and store
        // lookups, which parse their id to int.
        Intent intent = null;
        try {
            Class<?> uiMgr = Class.forName("jp.quavalor.appbox.coupon.ui.AppboxCouponUiManager");
            Class<?>[] valueTypes = new Class<?>[2];
            valueTypes[0] = Context.class;
            valueTypes[1] = String.class;
            // getMethod finds only public methods whose parameter types match exactly, otherwise
            // NoSuchMethodException propagates. Invoking with a null receiver requires the target
            // to be static.
            Method method = uiMgr.getMethod("getCouponDetailIntent", valueTypes);
            intent = (Intent) method.invoke(null, context, couponUid);
        } catch (ClassNotFoundException e) {
            // Only ClassNotFoundException is translated; the label passed names the missing module
            // for the exception.
            throw new AppboxSdkDependencyException("クーポン", e);
        }

        return intent;
    }

    public static Fragment getCouponSectionFragment(int i, int i2) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Fragment fragment = null;
        try {
            Class<?> uiMgr = Class.forName("jp.quavalor.appbox.coupon.ui.AppboxCouponUiManager");
            Class<?>[] valueTypes = new Class<?>[2];
            // Integer.TYPE matches primitive int parameters, not Integer; invoke unboxes the
            // autoboxed arguments.
            valueTypes[0] = Integer.TYPE;
            valueTypes[1] = Integer.TYPE;
            Method method = uiMgr.getMethod("getCouponSectionFragment", valueTypes);
            fragment = (Fragment) method.invoke(null, i, i2);
        } catch (ClassNotFoundException e) {
            throw new AppboxSdkDependencyException("クーポン", e);
        }

        return fragment;
    }

    public static Intent getCatalogDetailActivityIntent(Context context, String catalogId) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Intent intent = null;
        try {
            Class<?> uiMgr = Class.forName("jp.quavalor.appbox.catalog.ui.AppboxCatalogUiManager");
            Class<?>[] valueTypes = new Class<?>[2];
            valueTypes[0] = Context.class;
            valueTypes[1] = Integer.TYPE;
            Method method = uiMgr.getMethod("getCatalogDetailIntent", valueTypes);
            // Integer.parseInt runs before the call and is not caught: "42" becomes 42, while null
            // or "abc" throws NumberFormatException to the caller.
            intent = (Intent) method.invoke(null, context, Integer.parseInt(catalogId));
        } catch (ClassNotFoundException e) {
            throw new AppboxSdkDependencyException("カタログ", e);
        }

        return intent;
    }

    public static Fragment getCatalogSectionFragment(int i, int i2, int i3) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Fragment fragment = null;
        try {
            Class<?> uiMgr = Class.forName("jp.quavalor.appbox.catalog.ui.AppboxCatalogUiManager");
            Class<?>[] valueTypes = new Class<?>[3];
            valueTypes[0] = Integer.TYPE;
            valueTypes[1] = Integer.TYPE;
            valueTypes[2] = Integer.TYPE;
            Method method = uiMgr.getMethod("getCatalogSectionFragment", valueTypes);
            fragment = (Fragment) method.invoke(null, i, i2, i3);
        } catch (ClassNotFoundException e) {
            throw new AppboxSdkDependencyException("カタログ", e);
        }

        return fragment;
    }

    /**
     * Null is possible when the target method itself returns null; a missing module throws
     * instead.
     */
    @Nullable
    public static Intent getContentDetailActivityIntent(Context context, String contentId) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Intent intent = null;
        try {
            Class<?> uiMgr = Class.forName("jp.quavalor.appbox.content.ui.AppboxContentUiManager");
            Class<?>[] valueTypes = new Class<?>[2];
            valueTypes[0] = Context.class;
            valueTypes[1] = Integer.TYPE;
            Method method = uiMgr.getMethod("getContentDetailIntent", valueTypes);
            // Same parsing rule as the catalog lookup: a non-numeric contentId throws
            // NumberFormatException before the reflective call.
            intent = (Intent) method.invoke(null, context, Integer.parseInt(contentId));
        } catch (ClassNotFoundException e) {
            throw new AppboxSdkDependencyException("コンテンツ", e);
        }

        return intent;
    }

    public static Fragment getContentSectionFragment(int i, int i2, int i3) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Fragment fragment = null;
        try {
            Class<?> uiMgr = Class.forName("jp.quavalor.appbox.content.ui.AppboxContentUiManager");
            Class<?>[] valueTypes = new Class<?>[3];
            valueTypes[0] = Integer.TYPE;
            valueTypes[1] = Integer.TYPE;
            valueTypes[2] = Integer.TYPE;
            Method method = uiMgr.getMethod("getContentSectionFragment", valueTypes);
            fragment = (Fragment) method.invoke(null, i, i2, i3);
        } catch (ClassNotFoundException e) {
            throw new AppboxSdkDependencyException("コンテンツ", e);
        }

        return fragment;
    }

    public static Intent getStoreDetailActivityIntent(Context context, String storeId) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Intent intent = null;
        try {
            Class<?> uiMgr = Class.forName("jp.quavalor.appbox.store.ui.AppboxStoreUiManager");
            Class<?>[] valueTypes = new Class<?>[2];
            valueTypes[0] = Context.class;
            valueTypes[1] = Integer.TYPE;
            Method method = uiMgr.getMethod("getStoreDetailIntent", valueTypes);
            // A non-numeric storeId throws NumberFormatException here, outside the
            // ClassNotFoundException handler.
            intent = (Intent) method.invoke(null, context, Integer.parseInt(storeId));
        } catch (ClassNotFoundException e) {
            throw new AppboxSdkDependencyException("店舗", e);
        }

        return intent;
    }

    public static Intent getFreelayoutActivityIntent(
            Context context,
            String id,
            String screenId
    ) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Intent intent = null;
        try {
            Class<?> uiMgr = Class.forName("jp.quavalor.appbox.freelayout.ui.AppboxFreelayoutUiManager");
            Class<?>[] valueTypes = new Class<?>[3];
            valueTypes[0] = Context.class;
            valueTypes[1] = String.class;
            valueTypes[2] = String.class;
            Method method = uiMgr.getMethod("getFreelayoutActivityIntent", valueTypes);
            // Both id and screenId are passed unchanged as Strings, matching the three-parameter
            // signature declared above.
            intent = (Intent) method.invoke(null, context, id, screenId);
        } catch (ClassNotFoundException e) {
            throw new AppboxSdkDependencyException("フリーレイアウト", e);
        }

        return intent;
    }

    public static Fragment getFavoriteSectionFragment(String str, int i) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Fragment fragment = null;
        try {
            Class<?> uiMgr = Class.forName("jp.quavalor.appbox.favorite.ui.AppboxFavoriteUiManager");
            Class<?>[] valueTypes = new Class<?>[2];
            valueTypes[0] = String.class;
            valueTypes[1] = Integer.TYPE;
            Method method = uiMgr.getMethod("getFavoriteSectionFragment", valueTypes);
            fragment = (Fragment) method.invoke(null, str, i);
        } catch (ClassNotFoundException e) {
            throw new AppboxSdkDependencyException("お気に入り", e);
        }

        return fragment;
    }

    public static Fragment getInfoSectionFragment(int i, String str) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Fragment fragment = null;
        try {
            // This manager lives under the marketing.sdk.ui package, unlike the other modules' ui
            // packages.
            Class<?> uiMgr = Class.forName("jp.quavalor.appbox.marketing.sdk.ui.AppboxMarketingUiManager");
            Class<?>[] valueTypes = new Class<?>[2];
            valueTypes[0] = Integer.TYPE;
            valueTypes[1] = String.class;
            Method method = uiMgr.getMethod("getInfoSectionFragment", valueTypes);
            fragment = (Fragment) method.invoke(null, i, str);
        } catch (ClassNotFoundException e) {
            throw new AppboxSdkDependencyException("マーケティング", e);
        }

        return fragment;
    }

    public static Fragment getMembercardSectionFragment(String str, boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Fragment fragment = null;
        try {
            Class<?> uiMgr = Class.forName("jp.quavalor.appbox.membercard.ui.AppboxMembercardUiManager");
            Class<?>[] valueTypes = new Class<?>[7];
            valueTypes[0] = String.class;
            valueTypes[1] = Boolean.TYPE;
            valueTypes[2] = Boolean.TYPE;
            valueTypes[3] = Boolean.TYPE;
            valueTypes[4] = Boolean.TYPE;
            valueTypes[5] = Boolean.TYPE;
            valueTypes[6] = Boolean.TYPE;
            // The target is named getMembercardFragment, not the wrapper's name. Its signature
            // must be exactly one String followed by six primitive booleans, in this order.
            Method method = uiMgr.getMethod("getMembercardFragment", valueTypes);
            fragment = (Fragment) method.invoke(null, str, z, z2, z3, z4, z5, z6);
        } catch (ClassNotFoundException e) {
            throw new AppboxSdkDependencyException("会員証", e);
        }

        return fragment;
    }

    public static Intent getDetailViewIntentByFavoriteType(Context context, FavoriteTypes favoriteTypes, String str) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        // NEWS resolves to the content module's detail screen. Any other type returns null, and a
        // null favoriteTypes throws NullPointerException at the switch.
        switch (favoriteTypes) {
            case COUPON:
                return getCouponDetailActivityIntent(context, str);
            case CATALOG:
                return getCatalogDetailActivityIntent(context, str);
            case NEWS:
                return getContentDetailActivityIntent(context, str);
            case STORE:
                return getStoreDetailActivityIntent(context, str);
            default:
                return null;
        }
    }
}
