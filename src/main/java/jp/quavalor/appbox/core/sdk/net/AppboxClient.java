/*
 * Gives SDK callers two entry points for network work. API requests run in a background task only
 * when a tenant ID is configured. Image downloads first try a bitmap cached under the app's cache
 * directory and go to the network only on a miss.
 */
package jp.quavalor.appbox.core.sdk.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;

import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncTask;
import jp.quavalor.appbox.core.sdk.common.AppboxConfig;
import jp.quavalor.appbox.core.sdk.manager.ApiRequestTask;
import jp.quavalor.appbox.core.sdk.manager.ImageLoadTask;
import jp.quavalor.appbox.core.sdk.model.AppboxError;

public final class AppboxClient {

    public static void execute(BaseApiRequest request, AppboxAsyncCallback callback){
        // An empty or null tenant ID fails at once with InvalidTenantId and starts no task; with a
        // null callback that failure is silent.
        if (TextUtils.isEmpty(AppboxConfig.getInstance().tenantId)){
            if (callback != null)
                callback.onError(new AppboxError(AppboxError.ErrorType.InvalidTenantId, null, null));
            return;
        }
        AppboxAsyncTask task = new AppboxAsyncTask(new ApiRequestTask(request, callback));
        task.execute(true);
    }

    public static void downloadImage(Context context, String imageUrl, AppboxAsyncCallback<Bitmap> callback){
        // キャッシュファイル名はURLの ':' と '/' を '_' に置き換えたもの
        File file = new File(context.getCacheDir(), imageUrl.replaceAll("[:/]", "_"));
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap != null){
            // A cache hit calls back at once on the caller's thread, so callback must not be null
            // here.
            callback.onComplete(bitmap);
        } else {
            new AppboxAsyncTask(new ImageLoadTask(context, imageUrl, callback)).execute(false);
        }
    }
}
