/*
 * Appends one key-value event item to the caller's list, which must be non-null and mutable.
 */
package jp.quavalor.appbox.core.sdk.manager;

import java.util.List;

import jp.quavalor.appbox.core.sdk.model.AppboxEventItem;

public final class EventListHelper {
    public static void addEventItem(String key, String value, List<AppboxEventItem> list) {
        list.add(new AppboxEventItem(key, value));
    }
}
