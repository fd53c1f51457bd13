// Stand-in for the phone's network stack, for the Appbox server stand-in: what Android gives the
// SDK and the JVM does not. An HttpURLConnection that speaks PATCH (OkHttp's), names under the
// stand-in's domain resolving to this machine, trust for the stand-in's certificate, and
// URLConnection.getContent answering the body's stream whatever its type, as on Android.
package standin.appbox;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

final class HostNetwork {
    /** Made by the build with keytool: a key and certificate for the domain and its sub-domains. */
    private static final String KEY_STORE = "target/appbox-standin.p12";
    private static final char[] PASSWORD = "appbox".toCharArray();

    /** Installs the network once for this process; answers the server's TLS context. */
    @SuppressWarnings("deprecation")
    static SSLContext install(String domain) throws IOException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEY_STORE)) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext server = SSLContext.getInstance("TLS");
            server.init(keys.getKeyManagers(), null, null);
            SSLContext client = SSLContext.getInstance("TLS");
            client.init(null, trust.getTrustManagers(), null);

            OkHttpClient okHttp = new OkHttpClient.Builder()
                    .dns(host -> host.equals(domain) || host.endsWith("." + domain)
                            ? Collections.singletonList(InetAddress.getByAddress(host, new byte[]{127, 0, 0, 1}))
                            : Dns.SYSTEM.lookup(host))
                    .sslSocketFactory(client.getSocketFactory(), (X509TrustManager) trust.getTrustManagers()[0])
                    .build();
            URL.setURLStreamHandlerFactory(new OkUrlFactory(okHttp));
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
            return server;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private HostNetwork() {
    }
}
