package jp.quavalor.appbox.marketing.sdk.event;

/**
 * What the server decided for matched conditions: "ignore", or an action (an in-app message) with
 * the condition, delivery and message it came from and its script (the message's HTML).
 */
public class EventAction {
    public String actionType;
    public String conditionId;
    public String deliveryId;
    public String messageId;
    public String script;
}
