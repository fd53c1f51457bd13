/*
 * Lists the kinds of events the SDK stores, each tied to the fully qualified name of a client
 * class, as ActivityTracker does when it passes CORE with its lifecycle events. The names are
 * plain strings, so the compiler does not check that those classes exist. Moving or renaming one
 * of them requires updating the matching string here.
 */
package jp.quavalor.appbox.core.sdk.common;

public enum AppboxEventTypes {

    /** CORE */
    CORE("jp.quavalor.appbox.core.sdk.manager.AppboxCoreManager"),
    /** MARKETING */
    MARKETING("jp.quavalor.appbox.marketing.sdk.AppboxMarketing"),
    /** STORE */
    STORE("jp.quavalor.appbox.store.sdk.AppboxStoreClient"),
    /** COUPON */
    COUPON("jp.quavalor.appbox.coupon.sdk.AppboxCouponClient"),
    /** FREE_LAYOUT */
    FREE_LAYOUT("jp.quavalor.appbox.freelayout.sdk.AppboxFreelayoutClient"),
    /** CONTENT */
    CONTENT("jp.quavalor.appbox.content.sdk.AppboxContentClient"),
    /** CATALOG */
    CATALOG("jp.quavalor.appbox.catalog.sdk.AppboxCatalogClient"),
    /** MEMBERCARD */
    MEMBERCARD("jp.quavalor.appbox.membercard.sdk.AppboxMembercardClient"),
    /** INSTORE */
    INSTORE("jp.quavalor.appbox.store.sdk.AppboxInstoreClient"),
    /** FAVORITE */
    FAVORITE("jp.quavalor.appbox.favorite.sdk.AppboxFavoriteClient"),
    /** STARTUP */
    STARTUP("jp.quavalor.appbox.startup.sdk.AppboxStartupClient");

    /** クライアントクラスの名前 */
    public final String clientClassName;

    /**
     * コンストラクタ
     * @param className クライアントクラスの名前
     */
    AppboxEventTypes(String className) {
        // Fixed per constant at class load and never changed afterwards.
        clientClassName = className;
    }
}
