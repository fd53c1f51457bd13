/*
 * Runs an ApiListener's work on a background thread taken from executors held in the AppboxConfig
 * singleton, which are created on first use and then shared by every task. The single-thread
 * executor runs tasks one at a time in submission order, while the pool runs up to six at once.
 * AsyncRunnable calls doInBackground and then onPostExecute on that same worker thread, not on the
 * UI thread.
 */
package jp.quavalor.appbox.core.sdk.callback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quavalor.appbox.core.sdk.common.AppboxConfig;

public class AppboxAsyncTask {

    public final ApiListener listener;

    public AppboxAsyncTask(ApiListener listener) {
        this.listener = listener;
    }

    // singleThread が true の場合は共有の単一スレッドで、false の場合はスレッドプールで実行する
    public void execute(boolean singleThread) {
        ExecutorService executor = null;
        Runnable runnable = null;
        if (singleThread) {
            AppboxConfig config = AppboxConfig.getInstance();
            if (config.singleThreadExecutor == null) {
                config.singleThreadExecutor = Executors.newSingleThreadExecutor();
            }
            executor = config.singleThreadExecutor;
            runnable = new AsyncRunnable();
        } else {
            AppboxConfig config = AppboxConfig.getInstance();
            if (config.fixedThreadPool == null) {
                config.fixedThreadPool = Executors.newFixedThreadPool(6);
            }
            executor = config.fixedThreadPool;
            runnable = new AsyncRunnable();
        }
        executor.submit(runnable);
    }

    public class AsyncRunnable implements Runnable {

        @Override
        public void run() {
            // A null result from doInBackground means onPostExecute is skipped entirely, so a
            // listener signals "nothing to report" by returning null.
            String message = listener.doInBackground();
            if (message != null) {
                listener.onPostExecute(message);
            }
        }
    }

    public interface ApiListener {
        String doInBackground();
        void onPostExecute(String message);
    }
}
