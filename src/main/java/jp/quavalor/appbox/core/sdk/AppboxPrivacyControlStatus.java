/*
 * Records the app user's consent state for member-data collection, each constant carrying a fixed
 * integer code.
 */
package jp.quavalor.appbox.core.sdk;

/**
 * アプリユーザによる会員情報収集のプライバシー保護の了解状態
 */
public enum AppboxPrivacyControlStatus {
    /**
     * 1.アプリユーザの了解を未取得
     */
    NotDetermined(0),

    /**
     * 2.アプリユーザの了解済み
     */
    Accepted(1),

    /**
     * 3.アプリユーザに未了解
     */
    Denied(2);

    /**
     * Codes are explicit (0, 1, 2), so reordering constants does not change them.
     */
    public final int value;

    AppboxPrivacyControlStatus(int value) {
        this.value = value;
    }

    /**
     * enum値を取得します.
     *
     * @return enum値
     */
    public int getInt(){
        return value;
    }
}
