/*
 * Static helpers for reformatting date strings between API, display and picker formats, tracking
 * the last user interaction in shared preferences, classifying server responses, hashing text and
 * small UI actions. Date conversions either pair a SimpleDateFormat parse with a format, or split
 * the string on "T", "-" and ":" and look up monthNames. Most conversions catch failures and
 * return "---" or "" instead of throwing. saveLastInteractionTime and minutesSinceLastInteraction
 * share the "last_interaction_time" key in "default_preferences" and the pattern of
 * currentTimestamp, and logout clears that key. The public static fields hold mutable values
 * shared by every caller in the process.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.VolleyError;
import com.lanvomex.bedsideassistant.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    public static String errorMessage = "";
    public static String sessionToken="";
    public static boolean isAppVisible = true;

    public static int retryCount;
    public static  String ipPrefix;

    /**
     * Indexed directly by day of month, 1 to 31, with index 0 as padding so that day 1 maps to
     * "st"; for example 21 gives "st", 22 gives "nd" and 31 gives "st".
     */
    public static String[] ordinalSuffixes = new String[]
            {
                    "th",
                    "st",
                    "nd",
                    "rd",
                    "th",
                    "th",
                    "th",
                    "th",
                    "th",
                    "th",
                    "th",
                    "th",
                    "th",
                    "th",
                    "th",
                    "th",
                    "th",
                    "th",
                    "th",
                    "th",
                    "th",
                    "st",
                    "nd",
                    "rd",
                    "th",
                    "th",
                    "th",
                    "th",
                    "th",
                    "th",
                    "th",
                    "st"
            }; // Values: st nd rd th
    /**
     * Indexed by month number minus one, so "06" becomes index 5, "Jun".
     */
    public static String[] monthNames = new String[]
            {
                    "Jan",
                    "Feb",
                    "Mar",
                    "Apr",
                    "May",
                    "Jun",
                    "Jul",
                    "Aug",
                    "Sep",
                    "Oct",
                    "Nov",
                    "Dec"
            };
    public static String call_id;
    public static String connectHost = "";
    public static String requestHost = "";


    /**
     * Strips one pair of surrounding double quotes, maps "_InvalidKey" to an error string, and
     * prefixes "ValidJson:" when the rest parses as a JSON object or array; for example a quoted
     * {} returns "ValidJson:{}". Any other text is returned unchanged, and if an exception is
     * thrown the current value of res is returned.
     */
    public static String formatResponse(String res) {
        try {
            if (res.startsWith("\"") && res.endsWith("\"")) {
                res = res.substring(1, res.length() - 1);
            }
            if (res.equals("_InvalidKey"))
                return "Exception:Invalid Api key";
            else {
                Log.d("mmmm", "formatResponse: res:" + res);
                if (isValidJson(res)) {
                    return "ValidJson:" + res;
                } else {
                    return res;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }

    }
    /**
     * Uses the same "dd/MMM/yyyy HH:mm:ss" pattern that minutesSinceLastInteraction parses, so
     * stored timestamps can be read back. The month name comes from the default locale.
     */
    public static String currentTimestamp() {
        return new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss").format(Calendar.getInstance().getTime());
    }

    /**
     * Keeps the part before "T" and reorders its dash-separated fields, so "2023-06-26T10:00"
     * becomes "26-Jun-2023". There is no catch, so input without two dashes or with a non-numeric
     * month throws to the caller.
     */
    public  static String formatApiDate(String s) {
        String dt = s.split("T")[0];
        return dt.split("-")[2] + "-"
                + monthNames[Integer.parseInt(dt.split("-")[1]) - 1] + "-"
                + dt.split("-")[0];
        //api format 2023-06-26
        //final format 26-Jun-2023
    }

    /**
     * "06/26/2023" becomes "26-Jun-2023". A parse failure is logged and returns "---".
     */
    public  static String formatDay(String s) {
        //format from mm/dd/yyyy
        try {

            DateFormat originalFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);

            DateFormat targetFormat = new SimpleDateFormat("dd-MMM-yyyy");
            Date date = originalFormat.parse(s);
            return targetFormat.format(date);
        }catch (Exception ex){

            FileLogger.logExceptionWithMessage("Exception in date format", ex);
            return "---";
        }
    }
    /**
     * m indexes monthNames directly, so it is zero-based: formatDate(3, 5, 2024) gives
     * "3-Jun-2024", with the day left unpadded. An m outside 0 to 11 throws, and the method
     * returns "".
     */
    public  static String formatDate(int d, int m, int y) {
        String result = "";
        try{
            result = d + "-"
                    + monthNames[m] + "-"
                    + y;

            return result;
        }catch (Exception e){
            if (FileLogger.debugOn) {
                FileLogger.logExceptionWithMessage("exception in time format ", e);
            }
            return "";
        }
    }

    /**
     * "2023-06-26" becomes "26-Jun-2023". DateFormat.parse reads only a leading match, so any text
     * after the date is ignored.
     */
    public static String formatIsoDate(String isoDate){
        try{

            DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            DateFormat targetFormat = new SimpleDateFormat("dd-MMM-yyyy");
            Date date = originalFormat.parse(isoDate);
            return targetFormat.format(date);
        }catch (Exception ex){
            FileLogger.logExceptionWithMessage("Exception in date format", ex);
            return "---";
        }
    }
    public static String formatDateTime(String dateTime){
        try{
//from
//            "2023-11-30 12:10:52"
//            to
//            "30-Nov-2023 12:10 PM"
            if (dateTime.contains("T")){
                // Turning the "T" into a space lets one pattern accept both separators;
                // "2023-11-30T12:10:52" becomes "30-Nov-2023 12:10 PM". The seconds are required,
                // so "2023-11-30 12:10" fails to parse and the method returns "---".
                dateTime = dateTime.replace("T", " ");

            }
            DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            DateFormat targetFormat = new SimpleDateFormat("dd-MMM-yyyy h:mm a");
            Date date = originalFormat.parse(dateTime);
            return targetFormat.format(date);

        }catch (Exception exception){
            FileLogger.logExceptionWithMessage("Exception in datetime format", exception);
            return "---";
        }
    }
    /**
     * Reverses formatDay: "26-Jun-2023" becomes "06/26/2023". On failure it returns "" rather than
     * "---".
     */
    public static String reverseDateFormat(String date){
        try{

            DateFormat originalFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            DateFormat targetFormat = new SimpleDateFormat("MM/dd/yyyy");
            Date parsedDate = originalFormat.parse(date);
            return targetFormat.format(parsedDate);
        }catch (Exception ex){
            FileLogger.logExceptionWithMessage("Exception in date format", ex);
            return "";
        }

    }

    public static void saveLastInteractionTime(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences(
                "default_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("last_interaction_time", currentTimestamp());
        // commit writes synchronously, so the timestamp is stored before this method returns.
        editor.commit();
    }

    /**
     * Returns 0 when nothing is stored, after logout has cleared the key, or when parsing fails.
     * Both times are truncated to whole seconds by the pattern.
     */
    public static long minutesSinceLastInteraction(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences(
                "default_preferences", Context.MODE_PRIVATE);
        String lastTime = sharedPref.getString("last_interaction_time", "");
        if(!lastTime.isEmpty()){
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss");
            String currentTime = AppUtils.currentTimestamp();


            Date lastDate;
            Date currentDate;
            long diffMinutes =0;

            try {
                lastDate = sdf.parse(lastTime);
                currentDate = sdf.parse(currentTime);
                long diff = (currentDate.getTime() - lastDate.getTime());

                // Integer division floors the result, so two times 90 seconds apart give 1 minute.
                diffMinutes = diff / (60 * 1000);
                FileLogger.log(lastTime+"-last:current-"+currentTime);
                return diffMinutes;
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * getBytes uses the platform default charset. Each digest byte is formatted as two lowercase
     * hex digits, with negative bytes taken as unsigned, which gives 32 characters.
     */
    public static String md5Hex (String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest(message.getBytes()))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
            return "";
        }
    }

    /**
     * "2023-07-02T04:28:00" becomes "02-Jul-2023\t\t04:28:00 AM". Hour 0 shows as 12 AM, hour 12
     * as 12 PM, and hour 13 as 01 PM. The seconds are copied as text, and any failure returns "".
     */
    public static String formatDateTime12h(String s) {
        try {
//            "2023-07-02T04:28:00"
            String[] dateAndTime = s.split("T");

            String[] dateArray = dateAndTime[0].split("-");
            String datePart = dateArray[2] + "-"
                    + monthNames[Integer.parseInt(dateArray[1]) - 1] + "-"
                    + dateArray[0];

            String[] timeArray = dateAndTime[1].split(":");
            int hours = Integer.parseInt(timeArray[0]);
            int minutes = Integer.parseInt(timeArray[1]);

            String timeString = String.format("%02d:%02d:%s %s",
                    (hours == 12 || hours == 0) ? 12 : (hours % 12),
                    minutes,
                    timeArray[2],
                    (hours >= 12) ? "PM" : "AM");
            return datePart+ "\t\t" + timeString;
        }catch (Exception e){
            return "";
        }

    }

    /**
     * The "d-MMM" pattern leaves the day unpadded, so parseInt gives 1 to 31 for indexing
     * ordinalSuffixes; "05/29/2023" becomes "29-th-May".
     */
    public static String formatDayWithOrdinal(String date){
        try {
            String day="";
            DateFormat originalFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
            DateFormat targetFormat = new SimpleDateFormat("d-MMM");
            Date parsedDate = originalFormat.parse(date);
            String result = targetFormat.format(parsedDate);

            String[] dayAndMonth = result.split("-");
            day = dayAndMonth[0];
            return day+"-"+AppUtils.ordinalSuffixes[Integer.parseInt(day)]+"-"+dayAndMonth[1];
            //e.g 29-th-May
        }catch (Exception ex){
            FileLogger.logExceptionWithMessage("Exception in date format", ex);
            return "";
        }

    }


    /**
     * Tries a JSON object first and then an array, so "[1,2]" gives true and plain "ok" gives
     * false.
     */
    public static boolean isValidJson(String jsonString) {
        try {
            new JSONObject(jsonString);
        } catch (JSONException ex) {
            // If the string is not a valid JSON object, try to parse it as a JSON array
            try {
                new JSONArray(jsonString);
            } catch (JSONException arrayEx) {
                // If the string is not a valid JSON array either, it's not a valid JSON string
                return false;
            }
        }

        return true;
    }

    /**
     * The activity's layout must contain constraintLayoutPopupLoading; if findViewById returns
     * null, setVisibility throws.
     */
    public static void hideLoadingPopup(@NonNull Activity activity) {
        ConstraintLayout constraintLayout = activity.findViewById(R.id.constraintLayoutPopupLoading);
        constraintLayout.setVisibility(View.GONE);
    }


    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // When nothing has focus, the decor view still supplies a window token to pass to the
        // input manager.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Adding ":" to the string guarantees that indexOf finds a colon. Offset 19 is the length of
     * "com.android.volley.", so "com.android.volley.TimeoutError" is shown as "TimeoutError".
     * Otherwise the message text after its last "Exception: ", which is 11 characters, is shown.
     * If the message is null, the whole string with the ":" is shown.
     */
    public static void showVolleyError(Context context, VolleyError error) {
        String errorString = error.toString() + ":";
        if (errorString.startsWith("com.android.volley.")) {
            errorString = errorString.substring(19, errorString.indexOf(":", 19));
        } else if (error.getMessage() != null) {
            errorString = error.getMessage().substring(error.getMessage().lastIndexOf("Exception: ") + 11);
        }
        Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show();
    }

    /**
     * Resets the login flags and identity fields and clears last_interaction_time, so
     * minutesSinceLastInteraction returns 0 afterwards. Keys not written here are kept, and static
     * fields such as sessionToken are not touched.
     */
    public static void logout(Context context) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "default_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("is_logged_in", false);
            editor.putBoolean("is_doctor", false);
            editor.putBoolean("list_all_ip", false);
            editor.putString("username", "");
            editor.putString("phone_number", "");
            editor.putInt("session_id", 0);
            editor.putString("last_interaction_time","");
            editor.commit();
            Toast.makeText(context, "Logged out successfully", Toast.LENGTH_SHORT).show();

        }catch (Exception ex){
            if (FileLogger.debugOn) {
                FileLogger.logExceptionWithMessage("exception in clear credentials", ex);
            }        }
    }


}
