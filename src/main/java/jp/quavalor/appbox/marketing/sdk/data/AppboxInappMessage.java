package jp.quavalor.appbox.marketing.sdk.data;

/**
 * An in-app message that a matched event-action condition delivers: its HTML and the ids it is
 * tracked with.
 */
public class AppboxInappMessage {
    public String conditionId;
    public String messageId;
    public String deliveryId;
    public String html;
}
