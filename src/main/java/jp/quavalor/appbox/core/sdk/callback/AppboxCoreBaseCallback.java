package jp.quavalor.appbox.core.sdk.callback;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.appbox.core.sdk.model.AppboxEventItem;

/**
 * Default callback, used when no callback class is configured or it cannot be created. Subclasses
 * override only the hooks they need.
 */
public class AppboxCoreBaseCallback {

    /**
     * ユーザIDを取得した際に呼び出されます。既定の実装では何もしません。
     * @param context アプリケーションコンテキスト
     * @param userId 登録されたユーザID
     */
    public void onGotUserId(Context context, String userId) {
    }

    /**
     * イベント送信の準備時に呼び出されます。既定の実装では空のリストを返します。
     * @param context アプリケーションコンテキスト
     * @return AppboxEventItem クラスの List
     */
    public List<AppboxEventItem> onPrepareSendingEvents(Context context) {
        return new ArrayList<>();
    }
}
