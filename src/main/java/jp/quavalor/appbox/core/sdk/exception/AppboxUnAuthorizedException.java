package jp.quavalor.appbox.core.sdk.exception;

import java.io.IOException;

/**
 * The server answered 401: the request was not authorized.
 */
public class AppboxUnAuthorizedException extends IOException {
}
