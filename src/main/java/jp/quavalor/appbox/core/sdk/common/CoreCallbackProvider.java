/*
 * Supplies the SDK's core callback, built by reflection from the class name held in AppboxConfig.
 * When no name is set, a fresh default callback is returned on every call and nothing is cached.
 * Otherwise the first call loads and instantiates the class once and caches it statically, and
 * later calls reuse that instance even if the configured name changes.
 */
package jp.quavalor.appbox.core.sdk.common;

import jp.quavalor.appbox.core.sdk.callback.AppboxCoreBaseCallback;

public final class CoreCallbackProvider {

    /** コールバックインスタンスをSDK内部で保持する */
    public static AppboxCoreBaseCallback callback;

    public static AppboxCoreBaseCallback getCallback() {
        final String name = AppboxConfig.getInstance().callbackClassName;
        if (name == null || name.isEmpty()) {
            // クラス名が設定されていない場合はダミーコールバックを生成して返す
            return new AppboxCoreBaseCallback();
        }
        if (callback == null) {
            // コールバックがnullの場合だけ、指定のクラスを読み込みとインスタンス化を行う
            try {
                Class<?> cls = Class.forName(name);
                Object instance = cls.newInstance();
                // A class that loads but does not extend AppboxCoreBaseCallback is dropped here,
                // like a failed load, and the default is cached below.
                if (instance instanceof AppboxCoreBaseCallback) {
                    callback = (AppboxCoreBaseCallback) instance;
                }
            } catch (Exception e) {
                // ClassNotFoundException,IllegalAccessException,InstantiationException
            }
            // Because the default is cached, a failed load is never retried for the rest of the
            // process.
            if (callback == null) {
                // 生成できなかった場合は既定のコールバックで実行を継続する
                callback = new AppboxCoreBaseCallback();
            }
        }
        return callback;
    }
}
