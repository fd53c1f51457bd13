/*
 * Base for a segment settings screen. After creation it fetches the segment definitions in a
 * background task, keeps their list and passes the model, or null on error, to the abstract
 * onLoadSegments on the UI thread. onClickSend wraps the kept list in a new model, sends the
 * model's selected-value map in the background and gives the Boolean result to onPostSend.
 * onClickCancel only tracks the tap and calls onPostCancel. Appear and disappear events skip
 * configuration-change pauses through a static flag.
 */
package jp.quavalor.appbox.marketing.sdk.baseui;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;

import jp.quavalor.appbox.core.sdk.AppboxCoreUtil;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncTask;
import jp.quavalor.appbox.core.sdk.model.AppboxError;
import jp.quavalor.appbox.core.sdk.tracking.AppboxTrackEventMarketing;
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUtils;
import jp.quavalor.appbox.marketing.sdk.data.AppboxSegmentModel;

/**
 * セグメントの設定画面クラス。
 */
public abstract class AppboxBaseSegmentActivity extends AppboxActivity {

    /**
     * Null until the first fetch completes; getSegments returns it and onClickSend builds the sent
     * model from it, so both see null before loading ends.
     */
    private List<AppboxSegmentModel.Segment> segments;
    private static int changingConfigs = 0;

    /**
     * セグメント情報を読み込みます。
     */
    private void loadSegments() {
        fetchSegments(getApplicationContext(), new AppboxAsyncCallback<AppboxSegmentModel>() {
            @Override
            public void onComplete(AppboxSegmentModel payload) {
                // The list is stored before the UI callback is posted, so getSegments already
                // returns it inside onLoadSegments.
                segments = payload.segments;
                AppboxCoreUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoadSegments(payload);
                    }
                });
            }

            @Override
            public void onError(AppboxError e) {
                AppboxCoreUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoadSegments(null);
                    }
                });
            }
        });
    }

    /**
     * セグメント情報を送信します。
     * @param context コンテキスト
     * @param selectedValues セグメントの選択状態
     * @param callback コールバック
     */
    private void sendSegments(final Context context, final HashMap<String, String[]> selectedValues,
                              final AppboxAsyncCallback<Boolean> callback) {
        // The callback is called inside doInBackground, so its onComplete runs on the task's
        // thread; for that reason onClickSend posts the result to the UI thread.
        final AppboxAsyncTask task = new AppboxAsyncTask(new AppboxAsyncTask.ApiListener() {
            @Override
            public String doInBackground() {
                // The Boolean from setSegments is passed through unchanged as the success flag.
                callback.onComplete(AppboxMarketingUtils.setSegments(context, selectedValues));
                return null;
            }

            @Override
            public void onPostExecute(String result) {
                // nop
            }
        });
        task.execute(true);
    }

    /**
     * セグメントのpayload を取得します。
     * @param context コンテキスト
     * @param callback コールバック
     */
    private void fetchSegments(final Context context, final AppboxAsyncCallback<AppboxSegmentModel> callback) {
        final AppboxAsyncTask task = new AppboxAsyncTask(new AppboxAsyncTask.ApiListener() {
            @Override
            public String doInBackground() {
                // The fetched model goes to the callback from the background work, and
                // loadSegments moves it to the UI thread.
                callback.onComplete(AppboxMarketingUtils.getSegmentsAsModel(context));
                return null;
            }

            @Override
            public void onPostExecute(String result) {
                // nop
            }
        });
        task.execute(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate and onStart, so a subclass's views exist when
        // onLoadSegments fills them.
        loadSegments();
    }
    
    /**
     * セグメントの「取消」ボタンが押されたときに呼ばれます。
     * <p>ボタンが押されたイベントをトラッキングし、onPostCancel を呼び出します。
     */
    protected void onClickCancel() {
        AppboxTrackEventMarketing.segmentConfirmCancel(this);

        // キャンセル後の処理
        onPostCancel();
    }
    
    /**
     * セグメントの送信ボタンが押されたときに呼ばれます。
     * <p>変更を送信し、結果を onPostSend に渡します。
     */
    protected void onClickSend() {
        AppboxTrackEventMarketing.segmentConfirmSend(this);

        // The model wraps the same list the subclass edited, so the selections held in those
        // Segment objects are what createSelectedValueMap puts into the request.
        final AppboxSegmentModel model = new AppboxSegmentModel(segments);

        // セグメントの変更を送信
        sendSegments(getApplicationContext(), model.createSelectedValueMap(),
                    new AppboxAsyncCallback<Boolean>() {
                        @Override
                        public void onComplete(Boolean payload) {
                            AppboxCoreUtil.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onPostSend(payload);
                                }
                            });
                        }

                        @Override
                        public void onError(AppboxError e) {
                            AppboxCoreUtil.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onPostSend(false);
                                }
                            });
                        }
                    });
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Static, so after a configuration change the recreated activity's onResume sees the
        // non-zero flags and skips the appear event.
        changingConfigs = getChangingConfigurations();
        if (changingConfigs == 0) {
            AppboxTrackEventMarketing.segmentConfirmDisappear(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        if (changingConfigs == 0) {
            AppboxTrackEventMarketing.segmentConfirmAppear(this);
        }
    }

    /**
     * セグメント送信が終了した時に呼ばれます。
     * <p>このメソッドをoverrideすると独自のロジックを追加できます。</p>
     * @param success セグメント送信の成否
     */
    @SuppressWarnings({"EmptyMethod"})
    protected void onPostSend(boolean success) {
        // 空実装
    }

    /**
     * キャンセルボタンが押された際に呼び出されます。
     */
    @SuppressWarnings({"EmptyMethod"})
    protected void onPostCancel() {
        // 空実装
    }

    /**
     * セグメントのペイロード情報を読み込んだ時に呼び出されます。
     * @param payload セグメントのペイロード情報（取得失敗時は null）
     */
    protected abstract void onLoadSegments(AppboxSegmentModel payload);

    /**
     * 読み込まれたセグメント情報を取得します。
     * @return セグメントのリスト
     */
    public List<AppboxSegmentModel.Segment> getSegments() {
        return segments;
    }
}
