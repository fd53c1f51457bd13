package jp.quavalor.appbox.core.sdk.common;

/**
 * The kinds of items a favorite can point at; the type name is what the favorite module takes.
 */
public enum FavoriteTypes {
    COUPON("coupon"),
    CATALOG("catalog"),
    NEWS("news"),
    STORE("store");

    private final String typeName;

    FavoriteTypes(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }
}
