/*
 * Checked exception whose fixed Japanese message names AppboxAppId as not found.
 */
package jp.quavalor.appbox.core.sdk.exception;

public class AppIdNotFoundException extends Exception  {
    public AppIdNotFoundException() {
        super("AppboxAppId が見つかりません");
    }
}
