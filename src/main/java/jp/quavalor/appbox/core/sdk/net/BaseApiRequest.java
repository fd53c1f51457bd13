/*
 * Base for the SDK's HTTP calls. A subclass sets mUrl, implements onExecute by calling one of the
 * verb helpers, and implements onParseJson to turn the body into T. execute first swaps the domain
 * placeholder into mUrl and then runs onExecute. Each helper opens its connection through
 * openConnection, which adds the identity headers, writes any body, and then hands off to
 * readResponse. getBitmap is the one helper that skips readResponse; it leaves its result in
 * loadedBitmap instead.
 */
package jp.quavalor.appbox.core.sdk.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import jp.quavalor.appbox.core.sdk.common.AppboxConfig;
import jp.quavalor.appbox.core.sdk.common.AppboxPrefsStore;
import jp.quavalor.appbox.core.sdk.common.SdkInfo;
import jp.quavalor.appbox.core.sdk.exception.AppboxUnAuthorizedException;
import jp.quavalor.appbox.core.sdk.manager.AppboxInitializer;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseApiRequest<T> {
    protected String mUrl;
    protected Context mContext;
    public final String applicationToken;
    /**
     * Connect and read timeouts in milliseconds, applied in openConnection; 10000 lets each phase
     * take up to 10 seconds.
     */
    protected int mTimeoutConnection = 10000;
    protected int mTimeoutSocket = 10000;
    /**
     * Set by readResponse from the last HTTP status; it stays 0 until a response is read and
     * getBitmap does not update it.
     */
    public int responseCode = 0;
    /**
     * Filled only by getBitmap; it stays null until then, or when the stream cannot be decoded.
     */
    public Bitmap loadedBitmap;

    /**
     * mUrl must already hold a URL, set by a subclass constructor or by setUrl. The placeholder is
     * replaced in place, so a second call finds nothing to replace and reuses the same URL.
     */
    public String execute() throws IOException {
        mUrl = mUrl.replace("{appbox-api-domain}", AppboxInitializer.getDomain(mContext));
        return onExecute();
    }

    public abstract String onExecute() throws IOException;

    /**
     * Response時の処理を定義します。
     * @param context 実行Context
     * @param responseBody Response受信した文字列
     * @return パースした結果のデータ
     * @throws JSONException responseBody変換時の例外
     */
    public abstract T onParseJson(Context context, final String responseBody) throws JSONException;

    public BaseApiRequest(Context context, String applicationToken){
        this.mContext = context;
        this.applicationToken = applicationToken;
    }

    public BaseApiRequest(Context context){
        this(context, null);
    }

    public void setUrl(String url){
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public Bitmap getLoadedBitmap() {
        return loadedBitmap;
    }

    /**
     * Same as onParseJson, using the Context given at construction.
     */
    public T parse(String json) throws JSONException {
        return onParseJson(mContext, json);
    }

    /**
     * Every verb helper calls this after setting the method and content type and before sending;
     * the default adds nothing.
     */
    public void setIfModifiedSince(HttpURLConnection conn){
        // (Optional)Set EXpire request
    }

    /**
     * readResponse calls this only for a 200 response, before reading the body; the default does
     * nothing.
     */
    public void putLastModified(HttpURLConnection conn){
        // (Optional)Set ExpireHeader After Request
    }

    /**
     * GET with no body; the result is whatever readResponse returns, including null on 304.
     */
    public String get() throws IOException {
        HttpURLConnection conn = openConnection(mUrl);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Content-Type", "application/json");
        setIfModifiedSince(conn);
        conn.setDoOutput(false);
        conn.connect();
        return readResponse(conn);
    }

    /**
     * Decodes the body as an image into loadedBitmap and returns an empty string. Because it skips
     * readResponse, the 401 and 304 handling and responseCode do not apply, and an error status
     * surfaces as the IOException from getInputStream.
     */
    public String getBitmap() throws IOException {
        HttpURLConnection conn = openConnection(mUrl);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Content-Type", "application/json");
        setIfModifiedSince(conn);
        conn.setDoOutput(false);
        conn.connect();
        try (InputStream is = conn.getInputStream()) {
            this.loadedBitmap = BitmapFactory.decodeStream(is);
        } finally {
            conn.disconnect();
        }
        return "";
    }

    public String postJson(JSONObject object) throws IOException {
        HttpURLConnection conn = openConnection(mUrl);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        setIfModifiedSince(conn);
        conn.setDoOutput(true);
        OutputStream os = new BufferedOutputStream(conn.getOutputStream());
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        if(object != null) {
            writer.write(object.toString());
        }
        // Closing the writer flushes the JSON into the request stream, and a null object sends an
        // empty body. The request completes when readResponse asks for the status.
        writer.close();
        os.close();

        return readResponse(conn);
    }

    public String postUrlEncode(String encoded) throws IOException {
        HttpURLConnection conn = openConnection(mUrl);
        conn.setRequestMethod("POST");
        // The form body is taken as already-encoded text and written unchanged.
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); setIfModifiedSince(conn);
        conn.setDoOutput(true);
        OutputStream os = new BufferedOutputStream(conn.getOutputStream());
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

        if(encoded != null) {
            writer.write(encoded);
        }
        writer.close();
        os.close();

        return readResponse(conn);
    }


    /**
     * Encodes params into a form body and then sends it the same way as the String overload.
     */
    public String postUrlEncode(Map<String, String> params) throws IOException {
        Uri.Builder builder = new Uri.Builder();
        for(Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        // Uri.Builder encodes each key and value and, with only query parameters, yields
        // "?a=1&b=2"; dropping the "?" leaves the form body "a=1&b=2".
        String encoded = builder.build().toString().replace("?", "");

        HttpURLConnection conn = openConnection(mUrl);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        setIfModifiedSince(conn);
        conn.setDoOutput(true);
        OutputStream os = new BufferedOutputStream(conn.getOutputStream());
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

        if(encoded != null) {
            writer.write(encoded);
        }
        writer.close();
        os.close();

        return readResponse(conn);
    }

    /**
     * Same as postJson but with the PATCH method.
     */
    public String patch(JSONObject object) throws IOException {
        HttpURLConnection conn = openConnection(mUrl);
        conn.setRequestMethod("PATCH");
        conn.setRequestProperty("Content-Type", "application/json");
        setIfModifiedSince(conn);
        conn.setDoOutput(true);
        OutputStream os = new BufferedOutputStream(conn.getOutputStream());
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        if(object != null) {
            writer.write(object.toString());
        }
        writer.close();
        os.close();

        return readResponse(conn);
    }

    /**
     * DELETE with no body.
     */
    public String delete() throws IOException {
        HttpURLConnection conn = openConnection(mUrl);
        conn.setRequestMethod("DELETE");
        conn.setRequestProperty("Content-Type", "application/json");
        setIfModifiedSince(conn);
        conn.setDoOutput(false);
        conn.connect();
        return readResponse(conn);
    }


    public int getResponseCode() {
        return responseCode;
    }
    /**
     * Opens the connection but does not connect it, so callers can still set the method and body.
     * Each call reads the package info, tenant ID and stored user IDs again, so the headers follow
     * the latest stored state.
     */
    public final HttpURLConnection openConnection(String url) throws IOException {
        URL urlObj = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
        Context context = mContext;
        String appName = context.getPackageName();
        // Used when the package cannot be found; a null versionName is formatted as the text null.
        String appVersion = "UnknownVersion";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        // Shape: <package>/<versionName> (APPBOX Core SDK Android/<SDK version>) <device
        // model>;Android/<OS release>.
        String res = String.format("%s/%s (APPBOX Core SDK Android/%s) %s;Android/%s", appName, appVersion, SdkInfo.version, Build.MODEL, Build.VERSION.RELEASE);
        conn.setRequestProperty("User-Agent", res);
        conn.setRequestProperty("Accept-Charset", "UTF-8");

        String tenantId = AppboxConfig.getInstance().tenantId;
        // A null tenant ID leaves this header out.
        if (tenantId != null) {
            conn.setRequestProperty("ABX-Tenant-UID", tenantId);
        }

        String appboxUserId;
        String host = Uri.parse(url).getHost();
        // Hosts with at least three labels whose first label is users get the registered user ID;
        // all others get the temporary ID. Example: users.example.com has 3 labels starting with
        // users, so it uses getUserId. events.example.com, or users.com with only 2 labels, use
        // getUserTempId.
        if (host != null && host.split("\\.").length > 2 && Urls.USERS_API_SUB_DOMAIN.equals(host.split("\\.")[0])) {
            appboxUserId = AppboxPrefsStore.getUserId(mContext);
        }else {
            appboxUserId = AppboxPrefsStore.getUserTempId(mContext);
        }

        if (appboxUserId != null) {
            conn.setRequestProperty("ABX-User-UID", appboxUserId);
        }
        if (applicationToken != null) {
            conn.setRequestProperty("ABX-Application-Token", applicationToken);
        }

        conn.setConnectTimeout(mTimeoutConnection);
        conn.setReadTimeout(mTimeoutSocket);
        // Turns off the HTTP cache, so conditional request headers come only from
        // setIfModifiedSince.
        conn.setUseCaches(false);
        return conn;
    }

    /**
     * Turns the status into a result. A 200 runs putLastModified and returns the body; 304 returns
     * null; 401 throws AppboxUnAuthorizedException. Other codes read the body, and when that
     * raises an IOException, as HttpURLConnection does for error statuses, the error stream text
     * is returned instead. Callers must therefore check the returned string for error content.
     */
    public final String readResponse(HttpURLConnection conn) throws IOException {
        try {
            // getResponseCode sends any pending request; the later calls return the same stored
            // status.
            responseCode = conn.getResponseCode();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                putLastModified(conn);
            } else if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
                throw new AppboxUnAuthorizedException();
            } else if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return null;
            }
            // Also reached for 2xx codes other than 200, which skip putLastModified.
            InputStream in = new BufferedInputStream(conn.getInputStream());
            StringBuilder buildResponse = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            // readLine drops line breaks, so a multi-line body is joined into one line.
            while ((line = reader.readLine()) != null) {
                buildResponse.append(line);
            }
            // Rewrites the escaped text \r\n, made of backslash characters rather than line
            // breaks, to \n.
            return buildResponse.toString().replace("\\r\\n", "\\n");
        } catch (IOException e) {
            // An unauthorized failure skips the error-body read and is rethrown below.
            if (!(e instanceof AppboxUnAuthorizedException)) {
                InputStream in = conn.getErrorStream();
                String message = null;
                // With no error stream, as on a connection failure, message stays null and the
                // exception is rethrown.
                if (in != null) {
                        StringBuilder buildResponse = new StringBuilder();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            buildResponse.append(line);
                        }
                        message = buildResponse.toString().replace("\\r\\n", "\\n");
                    }
                // Any non-null error body, even an empty one, is returned as the result in place
                // of the exception.
                if (message != null) {
                    return message;
                }
            }
            throw e;
        } finally {
            // Runs on every path, including the early null return and the rethrows.
            conn.disconnect();
        }
    }
}
