/*
 * Base for a message list screen. On creation it asks MessageAsyncManager whether any listable
 * messages exist and passes the answer to onInitialized on the UI thread; an error counts as
 * false. While resumed, it holds a receiver for the UPDATE_LIST broadcast, which runs the check
 * again and then calls onMessageUpdated. The receiver is registered in onResume and unregistered
 * in onPause. Appear and disappear events are tracked in the same two callbacks, except around a
 * pause caused by a configuration change.
 */
package jp.quavalor.appbox.marketing.sdk.baseui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import jp.quavalor.appbox.core.sdk.AppboxCoreUtil;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.model.AppboxError;
import jp.quavalor.appbox.core.sdk.tracking.AppboxTrackEventMarketing;
import jp.quavalor.appbox.marketing.sdk.manager.MessageAsyncManager;

/**
 * PUSH通知、お知らせの一覧機能を持つ Activity です。
 */
public class AppboxBaseInfoListActivity extends AppboxActivity {

    /**
     * Static, so it is shared by all instances and survives recreation. Example: on rotation the
     * pause sees non-zero flags and skips the disappear event, and the new instance's resume reads
     * the same value and skips the appear event.
     */
    private static int changingConfigs = 0;
    /**
     * Non-null only between onResume and onPause.
     */
    private BroadcastReceiver receiver;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Subclasses build their views in onInitialized, so the result is posted to the UI thread
        // rather than handled where the callback arrives.
        MessageAsyncManager.hasMessage(this, "listBaseUi", new AppboxAsyncCallback<Boolean>() {
            @Override
            public void onComplete(Boolean param) {
                AppboxCoreUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onInitialized(param);
                    }
                });
            }

            @Override
            public void onError(final AppboxError appboxError) {
                AppboxCoreUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onInitialized(false);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 一覧の初期化処理が完了した時に呼ばれます。
     * <p>配信一覧の表示に使用する View を初期化するには次のメソッドを実装してください。
     * @param hasMessages 配信一覧に表示可能なメッセージを保持する場合 true
     */
    @SuppressWarnings({"EmptyMethod"})
    protected void onInitialized(boolean hasMessages) {
        // 空実装
    }

    /**
     * メッセージが更新された時に呼び出されます。
     */
    @SuppressWarnings({"EmptyMethod"})
    protected void onMessageUpdated() {
        // 空実装
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Returns 0 when the pause is not part of a configuration change, for example when
        // finishing or leaving the screen.
        changingConfigs = getChangingConfigurations();
        if (changingConfigs == 0) {
            AppboxTrackEventMarketing.listDisappear(this);
        }

        if (receiver != null) {
            // Clearing the field pairs each registration from onResume with exactly one unregister
            // call.
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (changingConfigs == 0) {
            AppboxTrackEventMarketing.listAppear(this);
        }

        // 一覧更新の通知を受信する Receiver を登録する
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The Boolean result is not used; onMessageUpdated runs whenever the check
                // completes, and an error causes no update at all.
                MessageAsyncManager.hasMessage(AppboxBaseInfoListActivity.this, "listBaseUi",
                        new AppboxAsyncCallback<Boolean>() {
                    @Override
                    public void onComplete(Boolean param) {
                        AppboxCoreUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onMessageUpdated();
                            }
                        });

                    }

                    @Override
                    public void onError(AppboxError appboxError) {
                    }
                });
            }
        };

        // From API 33, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this
        // receiver; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter("jp.quavalor.appbox.marketing.sdk.intent.UPDATE_LIST"),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter("jp.quavalor.appbox.marketing.sdk.intent.UPDATE_LIST"));
        }
    }
}
