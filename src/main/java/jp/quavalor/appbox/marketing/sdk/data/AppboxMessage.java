package jp.quavalor.appbox.marketing.sdk.data;

import android.text.TextUtils;

/**
 * A message as the message provider stores it.
 */
public class AppboxMessage {
    public long id;
    public String type;
    public boolean test;
    public String title;
    public String contentType;
    public String content;
    public String url;
    public long sentTime;
    public String category;
    public boolean read;
    public boolean visible;
    public long created;
    public long patternId;

    /**
     * Plain text, which a missing content type also stands for.
     */
    public boolean isContentTypeText() {
        return TextUtils.isEmpty(contentType) || contentType.equals("text/plain");
    }

    public boolean isContentTypeHtml() {
        return "text/html".equals(contentType);
    }
}
