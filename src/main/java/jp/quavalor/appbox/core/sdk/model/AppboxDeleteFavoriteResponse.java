package jp.quavalor.appbox.core.sdk.model;

/**
 * What the favorite module answers to a removed favorite.
 */
public class AppboxDeleteFavoriteResponse {
}
