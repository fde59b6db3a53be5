package app.http;

import c.a.b.u.g_2;
import net.http.o;
import net.http.p;

import java.net.HttpURLConnection;
import java.net.URL;

public class ProxyHttpStack extends g_2 {
    public final o clientConfig;

    public ProxyHttpStack() {
        clientConfig = new o();
    }

    @Override
    public HttpURLConnection a(URL url) {
        // Each call builds a new p, and all of them share the one clientConfig.
        p httpClient = new p(clientConfig);
        return httpClient.a(url, httpClient.b.d);
    }
}
