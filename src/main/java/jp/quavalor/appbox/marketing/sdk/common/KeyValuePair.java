package jp.quavalor.appbox.marketing.sdk.common;

import android.util.Pair;

/*
 * Pair of a String key and an Object value.
 */
public class KeyValuePair extends Pair<String, Object> {

    /**
     * Pair fields are final, so key and value are fixed at construction.
     */
    public KeyValuePair(String key, Object value) {
        super(key, value);
    }

}
