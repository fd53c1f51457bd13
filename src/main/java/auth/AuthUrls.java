package auth;

import android.net.Uri;

import java.util.function.Supplier;

/**
 * The login pages of the point-card ID service, per alias. Where they are served is a setting:
 * the system property "auth.base_url", by default the service's own site.
 */
public final class AuthUrls {
    public static final Supplier<AuthUrls> provider =
            () -> new AuthUrls(System.getProperty("auth.base_url", "https://grp03.id.auth.example"));

    private final String baseUrl;

    private AuthUrls(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** The login page, which sends the browser to the redirect URL with a code once logged in. */
    public String getLoginUrl(String alias) {
        return Uri.parse(baseUrl + "/rms/nid/login").buildUpon()
                .appendQueryParameter("alias", alias)
                .appendQueryParameter("redirect_uri", getRedirectUrl(alias))
                .build().toString();
    }

    public String getRedirectUrl(String alias) {
        return baseUrl + "/rms/nid/callback/" + alias;
    }
}
