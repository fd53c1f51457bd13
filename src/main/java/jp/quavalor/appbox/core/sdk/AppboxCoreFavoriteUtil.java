package jp.quavalor.appbox.core.sdk;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.common.FavoriteTypes;
import jp.quavalor.appbox.core.sdk.model.AppboxAddFavoriteResponse;
import jp.quavalor.appbox.core.sdk.model.AppboxDeleteFavoriteResponse;
import jp.quavalor.appbox.core.sdk.model.AppboxError;

/**
 * Forwards to the favorite module through reflection, so this class has no compile-time dependency
 * on that module.
 */
public final class AppboxCoreFavoriteUtil {
    protected static final String FAVORITE_CLIENT_CLASS = "jp.quavalor.appbox.favorite.sdk.AppboxFavoriteClient";
    protected static final String FAVORITE_UTILS_CLASS = "jp.quavalor.appbox.favorite.sdk.AppboxFavoriteUtils";

    /**
     * A method used to add a favorite for the specified target.
     *
     * @param context        Context
     * @param objectId       ID of the target for which to add the favorite
     * @param type           Favorite type
     * @param callback       A callback that indicates that communications with the API were completed.
     */
    public static void addFavorite(Context context, String objectId, FavoriteTypes type, AppboxAsyncCallback<AppboxAddFavoriteResponse> callback) {
        try {
            Class<?> client = Class.forName(FAVORITE_CLIENT_CLASS);
            // The target must be a static method taking (Context, String, String,
            // AppboxAsyncCallback). The favorite type is passed as its type name.
            Method method = client.getMethod("addFavorite", Context.class, String.class, String.class, AppboxAsyncCallback.class);

            // If the module or method is missing, or the target throws, the exception is caught
            // below and reported to the callback. A null type throws NullPointerException, which
            // is not caught.
            method.invoke(null, context, objectId, type.getTypeName(), callback);
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            callback.onError(new AppboxError(AppboxError.ErrorType.UnKnownError, null, e.toString()));
        }
    }

    /**
     * A method used to remove a favorite for the specified target.
     *
     * @param context        Context
     * @param objectId       ID of the target for which to remove the favorite
     * @param type           Favorite type
     * @param callback       A callback that indicates that communications with the API were completed.
     */
    public static void deleteFavorite(Context context, String objectId, FavoriteTypes type, AppboxAsyncCallback<AppboxDeleteFavoriteResponse> callback) {
        try {
            Class<?> client = Class.forName(FAVORITE_CLIENT_CLASS);
            Method method = client.getMethod("deleteFavorite", Context.class, String.class, String.class, AppboxAsyncCallback.class);

            method.invoke(null, context, objectId, type.getTypeName(), callback);
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            callback.onError(new AppboxError(AppboxError.ErrorType.UnKnownError, null, e.toString()));
        }
    }

    /**
     * A method used to reference the target ID that is currently added to favorites.
     *
     * @param context        Context
     * @param type           Favorite type
     */
    public static void getFavoriteObjectIds(Context context, FavoriteTypes type, List<String> objectIds, AppboxAsyncCallback<List<String>> callback) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Unlike add and delete, lookup and invocation failures reach the caller as checked
        // exceptions. objectIds is passed to the module unchanged.
        Class<?> client = Class.forName(FAVORITE_UTILS_CLASS);
        Method method = client.getMethod("getFavoriteObjectIds", Context.class, String.class, List.class, AppboxAsyncCallback.class);
        method.invoke(null, context, type.getTypeName(), objectIds, callback);
    }
}
