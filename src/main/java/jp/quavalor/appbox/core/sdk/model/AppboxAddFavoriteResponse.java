package jp.quavalor.appbox.core.sdk.model;

/**
 * What the favorite module answers to an added favorite.
 */
public class AppboxAddFavoriteResponse {
}
