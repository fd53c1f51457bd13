/*
 * Downloads an image URL into the app cache directory and hands the decoded bitmap to a callback.
 * doInBackground streams the URL content into a cache file named after the URL with each colon and
 * slash replaced by an underscore. Read, write and close failures are reported through onError.
 * onPostExecute rebuilds the same file name and completes with the decoded bitmap if that file
 * exists, or with null otherwise.
 */
package jp.quavalor.appbox.core.sdk.manager;

import android.content.Context;
import android.graphics.BitmapFactory;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncTask;
import jp.quavalor.appbox.core.sdk.model.AppboxError;

public final class ImageLoadTask implements AppboxAsyncTask.ApiListener {
    public final String url;
    public final Context context;
    public final AppboxAsyncCallback callback;

    @Nullable
    @Override
    public final String doInBackground() {
        InputStream is = null;
        OutputStream os = null;

        try {
            is = (InputStream) new URL(this.url).getContent();
            // cache file name derived from the URL
            os = new FileOutputStream(new File(context.getCacheDir(), url.replaceAll("[:/]", "_")));

            // Copies in 4096-byte chunks until read returns -1, writing only the sz bytes each
            // read actually filled.
            byte[] buf = new byte[4096];
            int sz;
            while (true) {
                sz = is.read(buf);
                if (-1 == sz) {
                    break;
                }
                os.write(buf, 0, sz);
            }

            // The finally block closes both streams before this value reaches the caller.
            return "ok";
        } catch (IOException e) {
            callback.onError(new AppboxError(AppboxError.ErrorType.UnKnownError, null, e.getMessage()));
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    callback.onError(new AppboxError(AppboxError.ErrorType.UnKnownError, null, e.getMessage()));
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    callback.onError(new AppboxError(AppboxError.ErrorType.UnKnownError, null, e.getMessage()));
                }
            }
        }

        return null;
    }

    @Override
    public final void onPostExecute(@Nullable String message) {
        File file = new File(this.context.getCacheDir(), this.url.replaceAll("[:/]", "_"));
        callback.onComplete(file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null);
    }

    public ImageLoadTask(Context context, String url, AppboxAsyncCallback callback) {
        this.url = url;
        this.context = context;
        this.callback = callback;
    }
}
