package jp.quavalor.appbox.core.sdk.net;

public final class Urls {

    /*================================================================
    //
    //							Event Log API URLs
    //
    ================================================================*/
    public static final String EVENT_SERVER_URL        = "https://events.{appbox-api-domain}/api/v1/";
    /**
     * Format arguments in order: app ID, user UID, trigger. Every URL keeps the domain placeholder
     * until BaseApiRequest.execute replaces it.
     */
    public static final String EVENT_LOG_API_URL       = EVENT_SERVER_URL + "log/android/%s/%s/?trigger=%s"; //app_id, user_uid, trigger

    /*================================================================
    //
    //							Category URLs
    //
    ================================================================*/
    public static final String CATEGORY_BASE_API = "https://category.{appbox-api-domain}/capi/v1/";
    public static final String CATEGORY_LIST_API_URL = CATEGORY_BASE_API + "categories/%s?type=%s";

    /*================================================================
    //
    //							Users API URLs
    //
    ================================================================*/
    public static final String USERS_V1_SERVER_URL          = "https://users.{appbox-api-domain}/api/v1/";
    public static final String USERS_TIMESTAMP_API_URL      = USERS_V1_SERVER_URL + "timestamp/android/%s/%s"; //clientId, AppboxUserId
    public static final String USERS_ID_REGISTER_API_URL    = USERS_V1_SERVER_URL + "users/android/%s/%s/_register"; //clientId, AppboxUserId
    public static final String USERS_ID_PRE_REGISTER_API_URL    = USERS_V1_SERVER_URL + "users/android/%s/%s/_preregister"; //clientId, AppboxUserId

    public static final String USERS_UPDATE_API_URL         = USERS_V1_SERVER_URL + "users/android/%s"; // AppboxUserId

    /**
     * Must equal the first host label of USERS_V1_SERVER_URL. openConnection matches it to decide
     * whether to send the registered user ID or the temporary one.
     */
    public static final String USERS_API_SUB_DOMAIN   = "users";
}
