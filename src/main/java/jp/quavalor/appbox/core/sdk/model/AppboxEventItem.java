/*
 * Holds one named event item as a name and value pair.
 */
package jp.quavalor.appbox.core.sdk.model;

import android.util.Pair;

public class AppboxEventItem extends Pair<String, String> {
    public AppboxEventItem(String itemName, String itemValue){
        super(itemName, itemValue);
    }

    public String getName(){
        return first;
    }

    public String getValue(){
        // A null value reads as an empty string, so callers never get null from here.
        return second == null ? "" : second;
    }
}
