package jp.quavalor.appbox.core.sdk.model;

/**
 * A category of a module's items, by id and label.
 */
public class AppboxCategory {
    public int id;
    public String name;
}
