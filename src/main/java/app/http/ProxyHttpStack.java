package app.http;

import com.android.volley.toolbox.HurlStack;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.HttpURLConnection;
import java.net.URL;

public class ProxyHttpStack extends HurlStack {
    public final OkHttpClient clientConfig;

    public ProxyHttpStack() {
        clientConfig = new OkHttpClient();
    }

    @Override
    public HttpURLConnection createConnection(URL url) {
        // Each call builds a new OkUrlFactory, and all of them share the one clientConfig.
        return new OkUrlFactory(clientConfig).open(url);
    }
}
