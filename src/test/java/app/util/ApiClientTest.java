/*
 * Pins, with literal inputs and expected outputs, how ApiClient's static helpers strip a raw body,
 * turn it into a "valid:" or "Exception:" result, and encode request parameters into a query
 * string. The Robolectric runner provides the Android org.json classes on the JVM.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Test
    public void trimResponseKeepsTheObjectAndMapsMarkers() {
        assertEquals("{\"A\":1}", ApiClient.trimResponse("\"{\"A\":1}\"\r"));
        assertEquals("APIException: Server Busy", ApiClient.trimResponse("{\"Message\":\"APIException x\"}"));
        assertEquals("", ApiClient.trimResponse("\"\""));
        assertEquals("", ApiClient.trimResponse("\"_InvalidKey\""));
    }

    @Test
    public void parseResponseDropsBackslashesAndFlagsBadBodies() {
        assertEquals("valid:{\"A\":[{\"B\":\"c\"}]}", ApiClient.parseResponse("{\\\"A\\\":[{\\\"B\\\":\\\"c\\\"}]}"));
        assertEquals("Exception: Error occurred", ApiClient.parseResponse("Exception:timeout"));
        assertEquals("Exception:Invalid Api key", ApiClient.parseResponse("_InvalidKey"));
        assertEquals("Exception:Not a Valid Response: {nope", ApiClient.parseResponse("{nope"));
    }

    @Test
    public void buildQueryEncodesInInsertionOrder() throws Exception {
        JSONObject params = new JSONObject();
        params.put("key", "k 1");
        params.put("_SessionID", 7);
        params.put("_DateTime", "16/Dec/2026 10:00:00");
        // Values are form-encoded in insertion order: the space in "k 1" becomes +, and each / and
        // : in the date becomes %2F and %3A. An empty object gives an empty string, not a lone
        // "?".
        assertEquals("?key=k+1&_SessionID=7&_DateTime=16%2FDec%2F2026+10%3A00%3A00", ApiClient.buildQuery(params));
        assertEquals("", ApiClient.buildQuery(new JSONObject()));
    }
}
