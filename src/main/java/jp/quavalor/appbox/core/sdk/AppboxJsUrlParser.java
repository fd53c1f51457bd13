package jp.quavalor.appbox.core.sdk;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * AppboxJsUrlParserクラス.<BR>
 */
public class AppboxJsUrlParser {
    public final Uri mUri;

    public AppboxJsUrlParser(String url) {
        if (url == null) {
            throw new IllegalArgumentException("Argument Error.");
        }
        mUri = Uri.parse(url);
    }

    public String getAppboxScheme() {
        return mUri.getScheme();
    }

    public String getAppboxModule() {
        return mUri.getAuthority();
    }

    /**
     * An opaque URI such as "mailto:a@example.com" has no query, so it gives null.
     */
    public String getAppboxJsCmd(String key) {
        return mUri.isHierarchical() ? mUri.getQueryParameter(key) : null;
    }

    public String getAppboxMethod() {
        List<String> pathList = mUri.getPathSegments();
        return (pathList != null) && (pathList.size() != 0) ? pathList.get(0) : null;
    }

    /**
     * With no path segments, the empty list is returned as is.
     */
    public List<String> getAppboxArguments() {
        List<String> pathList = mUri.getPathSegments();
        if ((pathList != null) && (pathList.size() != 0)) {
            // Uri returns an unmodifiable list, so copy it before removing the method segment
            pathList = new ArrayList<>(pathList);
            pathList.remove(0);
        }

        return pathList;
    }
}
