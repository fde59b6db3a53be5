/*
 * Sends requests to a server over HTTP and turns its replies into plain strings. post checks
 * connectivity with isNetworkAvailable and builds a URL-encoded query with buildQuery. It sends
 * that query both in the URL and as the POST body, to a host read from shared preferences, and
 * passes the raw reply through trimResponse. Connectivity and request failures in post come back
 * as strings starting with "Exception:", which is the prefix parseResponse tests for.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

public class ApiClient {

    public ApiClient() {}

    /**
     * Sorts a reply into one of three results. The two known error strings map to fixed messages.
     * Otherwise every backslash is removed, and the rest is tagged "valid:" if
     * AppUtils.isValidJson accepts it; for example {\"id\":3} becomes valid:{"id":3}. A null reply
     * throws inside the try, is logged, and null is returned.
     */
    public static String parseResponse(String res)  {
        String parse = "";
        try{

            if(res.startsWith("Exception")){
                parse = "Exception: Error occurred";
                return parse;
            }else if(res.equals("_InvalidKey")){
                parse = "Exception:Invalid Api key";
                return parse;
            }

            for(int i=0; i<res.length(); i++){
                char c = res.charAt(i);

                if(c != '\\'){
                    parse += c;
                }
            }
            FileLogger.log("format res:"+parse.length());
            if(AppUtils.isValidJson(parse)){
                parse = "valid:"+parse;
                return parse;
            }
            // The rejection message carries the original reply, with its backslashes, not the
            // stripped one.
            parse = "Exception:Not a Valid Response: "+res;
            return parse;
            }catch(Exception e){
                FileLogger.logException(e);
            }
            return res;
    }

    /**
     * Builds "?k1=v1&k2=v2" with keys and values URL-encoded as UTF-8, in the order the JSONObject
     * iterator yields keys; {"q":"a b"} gives ?q=a+b. An empty object gives "", and any exception
     * drops the partial result and also gives "".
     */
    public static String buildQuery(JSONObject params) {
        StringBuilder result = new StringBuilder();
        try{
            Iterator<String> it = params.keys();
            boolean first = true;
            while(it.hasNext()) {
                String key = it.next();
                Object value = params.get(key);
                if (first){
                    result.append("?");
                    first = false;
                }
                else
                    result.append("&");

                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
        }catch(Exception e){
            result = new StringBuilder("");
        }

        return result.toString();
    }

    /**
     * Returns true when any Wi-Fi or mobile network reports connected; other network types are
     * ignored. Toasts are posted to the main looper so the warning can show even when this runs on
     * a background thread. Any exception is logged and treated as no network.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivity = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] info = connectivity.getAllNetworkInfo();

            boolean isWiFiConnected = false;
            boolean isMobileConnected = false;

            for (NetworkInfo networkInfo : info) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    if (networkInfo.isConnected())
                        isWiFiConnected = true;

                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                    if (networkInfo.isConnected())
                        isMobileConnected = true;
            }

            if (!isWiFiConnected && !isMobileConnected) {
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "No network connection", Toast.LENGTH_SHORT).show());
                return false;
            } else {
                return true;
            }
        } catch (Exception ex) {
            FileLogger.logExceptionWithMessage("haveNetworkConnection Exception", ex);
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "No network info", Toast.LENGTH_SHORT).show());
            return false;
        }
    }

    /**
     * Cuts a reply down to the span from its first '{' to its last '}' inclusive, after trimming
     * whitespace.
     */
    public static String trimResponse(String response)
    {
        FileLogger.log("trimresponse:"+response.length());
        String result = "";
        try
        {
            // Any reply mentioning APIException is replaced by a fixed busy message before any
            // JSON is extracted.
            if(response.contains("APIException"))
            {
                result = "APIException: Server Busy";
                return result;
            }

            result = response.trim();
            if(result.equals("\"\"")) //if the response is only two quotes
                return "";
            int start = result.indexOf("{");
            int end = result.lastIndexOf("}"); // up to, not including.
            // "ok {a} end" yields "{a}". With no '{', start is -1, so substring throws and the
            // catch returns "".
            result = result.substring(start,end+1);
            return result;
        }
        catch(Exception ex)
        {
            FileLogger.log("trimresponse"+ex);
            return "";
        }
    }

    /**
     * Blocks until the reply arrives, so it must run off the main thread, where Android rejects
     * network calls. Returns the trimmed reply, or an "Exception:" string when offline or when any
     * step throws, including an error status raised by getInputStream.
     */
    public String post(Context context, String endpoint, JSONObject params){
        String result = "";

        try {

            boolean connectionAvailable = isNetworkAvailable(context);

            if (connectionAvailable) {
                String httpPostData = buildQuery(params);
                final SharedPreferences pref = context.getSharedPreferences("default_preferences", Context.MODE_PRIVATE);
                // The host is read again from preferences on every online call and stored in the
                // shared AppUtils.requestHost, so a changed setting applies to the next request;
                // an unset key gives an empty host.
                AppUtils.requestHost = pref.getString("host_address", "");
                URL url = new URL("http://" + AppUtils.requestHost + "/api/a/BSAv1/" + endpoint + httpPostData);

                FileLogger.log("url: "+"http://" + AppUtils.requestHost + "/api/a/BSAv1/" + endpoint + httpPostData);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));



                writer.write(httpPostData);
                writer.flush();
                writer.close();


                // start POST wait for the reply
                InputStream response = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(response, "UTF-8"));

                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    // readLine strips line ends, so lines are rejoined with '\r'; trimResponse
                    // cuts off the trailing one after the last '}'.
                    sb.append('\r');
                }
                reader.close();
                conn.disconnect();
                result = sb.toString();
                result = trimResponse(result);
            } else {
                result = "Exception:Turn on Wifi or Data";
            }
        }catch (Exception e){
            FileLogger.logException(e);
            result = "Exception:" + e.getMessage();
        }

        return result;
    }
}
