/*
 * Caches category-list responses in memory per group, so once a request for a group succeeds,
 * later calls for that group are answered from the map without a request. getCategoryList turns
 * the FavoriteTypes value into its type name and uses that name as the map key. On a miss,
 * loadCategoryList sends a CategoryListApiRequest through AppboxClient.execute with a wrapping
 * callback that stores the response before passing it on. A failed load stores nothing, so the
 * next call for that group tries the request again.
 */
package jp.quavalor.appbox.core.sdk.repository;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.common.FavoriteTypes;
import jp.quavalor.appbox.core.sdk.model.AppboxCategoryListResponse;
import jp.quavalor.appbox.core.sdk.model.AppboxError;
import jp.quavalor.appbox.core.sdk.net.AppboxClient;
import jp.quavalor.appbox.core.sdk.net.CategoryListApiRequest;

/**
 * カテゴリーリスト情報のリポジトリ
 */
public class AppboxCategoryRepository {

    /**
     * Created on the first getInstance call and returned on every later one, so all callers share
     * the map below.
     */
    private static AppboxCategoryRepository INSTANCE;

    /**
     * Keyed by FavoriteTypes.getTypeName(); nothing in this class removes entries, so a stored
     * response is kept for the life of the instance.
     */
    private final Map<String, AppboxCategoryListResponse> categoryListMap = new HashMap<>();

    private void loadCategoryList(@NonNull final Context context, @NonNull final String groupName, @NonNull final AppboxAsyncCallback<AppboxCategoryListResponse> callback) {
        final AppboxAsyncCallback<AppboxCategoryListResponse> inner = new AppboxAsyncCallback<AppboxCategoryListResponse>() {
            @Override
            public void onComplete(@NonNull AppboxCategoryListResponse response) {
                // Stored before the caller is notified, so a getCategoryList call made from inside
                // the callback already finds the entry.
                categoryListMap.put(groupName, response);
                callback.onComplete(response);
            }

            @Override
            public void onError(@NonNull AppboxError error) {
                // The error is forwarded without touching the map, which leaves the group
                // uncached.
                callback.onError(error);
            }
        };
        final CategoryListApiRequest categoryListApiRequest = new CategoryListApiRequest(context, groupName);
        AppboxClient.execute(categoryListApiRequest, inner);
    }

    private AppboxCategoryRepository() {
    }

    public static AppboxCategoryRepository getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AppboxCategoryRepository();
        }

        return INSTANCE;
    }

    /**
     * カテゴリリストを返します。
     *
     * @param context   Application context
     * @param groupName カテゴリリストの取得を希望するグループ
     * @param callback  APIリクエストのコールバック
     */
    public void getCategoryList(@NonNull final Context context, @NonNull final FavoriteTypes groupName, @NonNull final AppboxAsyncCallback<AppboxCategoryListResponse> callback) {
        final String group = groupName.getTypeName();
        // On a hit, onComplete runs synchronously on the calling thread and no request is made; on
        // a miss, the result arrives through loadCategoryList's wrapping callback.
        if (categoryListMap.containsKey(group)) {
            callback.onComplete(categoryListMap.get(group));
            return;
        }

        loadCategoryList(context, group, callback);
    }
}
