/*
 * Records a patient's fluid intake. The user picks an intake from a spinner, types a type and a
 * volume, and presses Add. The click handler validates the fields and starts a SaveIntakeTask.
 * That task's onPreExecute builds a 24-hour timestamp from the host activity's date and time
 * views, and doInBackground posts the entry as JSON and turns the reply into a message.
 * onPostExecute shows that message and, on success, puts a new row at the top of the list and adds
 * the volume to a running total. The click handler fills fragment fields that the task then reads,
 * and the host activity supplies the patient, admission, date and time.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ApiClient;
import app.util.AppUtils;
import app.util.FileLogger;

import com.google.android.material.snackbar.Snackbar;
import com.lanvomex.bedsideassistant.IntakeOutputActivity;
import com.lanvomex.bedsideassistant.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntakeFragment extends Fragment {

    public Context context;
    public InputMethodManager imm;
    public SharedPreferences sharedPreferences;
    public Button insertIntake;
    /**
     * Filled by the Add click handler and read later by SaveIntakeTask, both in doInBackground and
     * in onPostExecute; dateTime is the activity's date text and time text joined by one space.
     */
    public String intakeName,intakeType,intakeVol,dateTime;
    public RecyclerView recyclerView;
    public TextView textViewTotalIntake;
    /**
     * Running sum in ml of the entries this fragment instance has saved; it starts at 0 and only
     * onPostExecute adds to it.
     */
    public int totalIntake=0, patientId, admissionId;
    public EditText editTextType,editTextVolume;
    public Spinner spinner;
    /**
     * Passed by reference to IntakeAdapter, so inserting here and then notifying the adapter is
     * how new rows appear; the newest entry sits at index 0.
     */
    public ArrayList<ListItem> listItems = new ArrayList<>();
    public IntakeAdapter adapter;
    public IntakeOutputActivity intakeOutputActivity;
    /**
     * Starts as a task that has never run, so the first status check in the click handler sees
     * PENDING rather than a null field.
     */
    public SaveIntakeTask saveIntakeTask=new SaveIntakeTask();


    public IntakeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = null;
        try {
            rootView = inflater.inflate(R.layout.fragment_intake, container, false);
            // Copied from the activity stored in onAttach, so onAttach must already have run and
            // the host must be an IntakeOutputActivity.
            patientId=intakeOutputActivity.patientId;
            admissionId=intakeOutputActivity.admissionId;

            insertIntake = (Button) rootView.findViewById(R.id.buttonAdd);
            textViewTotalIntake = (TextView) rootView.findViewById(R.id.textViewTotalIntake);
            editTextType = (EditText) rootView.findViewById(R.id.editTextType);
            editTextVolume = (EditText) rootView.findViewById(R.id.editTextVol);
            spinner = (Spinner) rootView.findViewById(R.id.spinner);

            recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
            // Kept for onPreExecute, which hides the keyboard before each save.
            imm =(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

                        // Index 0 is a placeholder: the click handler rejects it, and a successful
                        // save selects it again.
                        String[] spinnerList ={"-select-","Oral","IV","NG Tube","Others"};

                        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context,
                                R.layout.spinner_item_single, spinnerList) ;

                        spinner.setAdapter(spinnerAdapter);

            adapter = new IntakeAdapter(listItems);
            recyclerView.setLayoutManager(new LinearLayoutManager(this.context));

            recyclerView.setItemAnimator(new DefaultItemAnimator());
                        recyclerView.setAdapter(adapter);

                        insertIntake.setOnClickListener(new View.OnClickListener() {

                            @Override

                            public void onClick(View v) {
                                try {

                                    // Called before validation, so it runs on every click,
                                    // including clicks that are rejected.
                                    AppUtils.saveLastInteractionTime(context);

                                    // Captured at click time for the list row; onPostExecute
                                    // splits it on spaces into the date, the time such as '09:30'
                                    // and the marker such as 'PM'.
                                    dateTime = intakeOutputActivity.dateText+" "+intakeOutputActivity.timeText;
                                    intakeName = spinner.getSelectedItem().toString().trim();
                                    intakeType = editTextType.getText().toString().trim();
                                    intakeVol = editTextVolume.getText().toString().trim();


                                    // Checks run in order and stop at the first failure, so one
                                    // message shows per click: placeholder intake, then empty
                                    // type, then empty volume.
                                    if (intakeName.equals("-select-")) {
                                        Toast.makeText(context, "Select an intake", Toast.LENGTH_SHORT).show();
                                    } else if (intakeType.isEmpty()) {

                                        editTextType.setError("This field is empty");
                                        editTextType.requestFocus();

                                    } else if (intakeVol.isEmpty()) {

                                        editTextVolume.setError("This field is empty");
                                        editTextVolume.requestFocus();

                                    } else {
                                        // Stays disabled until onPostExecute re-enables it, which
                                        // stops a second save from starting while this one is in
                                        // flight.
                                        insertIntake.setEnabled(false);

                                        if (saveIntakeTask.getStatus() == AsyncTask.Status.RUNNING) {

                                            saveIntakeTask.cancel(true);
                                        }

                                        // An AsyncTask can be executed only once, so each save
                                        // needs a fresh instance; SERIAL_EXECUTOR runs queued
                                        // tasks one after another.
                                        saveIntakeTask = new SaveIntakeTask();
                                        saveIntakeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
                                    }

                                } catch (Exception e) {
                                    FileLogger.logExceptionWithMessage("buttonadd click", e);
                                }
                            }
                        });

                    } catch(Exception e)
                    {
                        FileLogger.logExceptionWithMessage("intake fragment oncreateview exception", e);
                        // If inflating or wiring any view throws, the error is logged and the
                        // fragment gets no view.
                        return null;
                    }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (context instanceof IntakeHost) {
                IntakeHost activity = (IntakeHost) context;
            }
            // Kept in a field because onCreateView, SaveIntakeTask and the view holder all read it
            // from here.
            this.context = context;
            // The api key and username sent with each entry are read from this preferences file.
            sharedPreferences = context.getSharedPreferences("default_preferences", Context.MODE_PRIVATE);
            // The cast throws if the host is not an IntakeOutputActivity; the catch logs it, and
            // the field keeps its earlier value.
            intakeOutputActivity = (IntakeOutputActivity)getActivity();
        }
        catch ( Exception e)
        {
            FileLogger.logExceptionWithMessage("Intake fragment onattach exception", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    public interface IntakeHost
    {
    }

/**
 * A raw AsyncTask. onPreExecute prepares the user and timestamp on the UI thread, doInBackground
 * returns the message to show, and onPostExecute receives that message.
 */
public class SaveIntakeTask extends AsyncTask {

    /**
     * unknownResponse marks a parsed reply not starting with "valid". saved marks a save with a
     * positive InID. Both start false in each new task.
     */
    public boolean unknownResponse = false;
    /**
     * Set in onPreExecute: the username from preferences and the timestamp sent as _DateTime.
     */
    public String user,entryDateTime;
    public boolean saved = false;
    @Override
    public Object doInBackground(Object[] objects) {

        String s;

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("key", sharedPreferences.getString("api_key", ""));
            jsonObject.put("_PatientID", patientId);
            jsonObject.put("_AdmissionID", admissionId);
            jsonObject.put("_DateTime",entryDateTime);
            jsonObject.put("_Intake", intakeName);
            jsonObject.put("_Type", intakeType);
            jsonObject.put("_Vol", intakeVol);
            jsonObject.put("_User", user);

            ApiClient apiClient = new ApiClient();

            // The raw reply is first checked for transport-level markers and only then parsed.
            s = apiClient.post(context, "IORecord/IntakeEntry", jsonObject);

            FileLogger.log("s:" + s);

            // These four branches only show a snackbar and do not return, so control falls through
            // to the final "Failed to save", which onPostExecute also toasts.
            if (s.contains("EmptyData")) {

                Snackbar.make(recyclerView,"Empty Data",Snackbar.LENGTH_SHORT).show();
            } else if (s.isEmpty()) {

                Snackbar.make(recyclerView,"Response unavailable",Snackbar.LENGTH_SHORT).show();

            } else if (s.startsWith("APIException")) {

                Snackbar.make(recyclerView,"Server Busy",Snackbar.LENGTH_SHORT).show();
            } else if (s.equals("Host unreachable")) {

                Snackbar.make(recyclerView,"Host unreachable. Check connection.",Snackbar.LENGTH_SHORT).show();

            } else {

                String response = ApiClient.parseResponse(s);

                FileLogger.log("res:" + response);

                if (response.startsWith("valid")) {
                    // Example: the parsed text 'valid:{"ResultIntakeEntry":[{"InID":42}]}' keeps
                    // what follows the first colon. The first array element's InID is 42 > 0, so
                    // saved becomes true.
                    String result = response.substring(response.indexOf(":") + 1);

                    JSONArray jsonArray = new JSONObject(result).getJSONArray("ResultIntakeEntry");

                    // An empty array gives the generic failure message.
                    if (jsonArray.length() > 0 && saved == false) {

                        JSONObject object = jsonArray.getJSONObject(0);

                        if (object.getInt("InID") > 0) {

                            saved = true;

                            return "Intake Saved Successfully";

                        } else {

                            saved = false;

                            return "Failed to save intake";
                        }
                    } else {

                        return "Failed to save";
                    }
                } else {

                    // Any other parsed reply is returned unchanged, so onPostExecute shows
                    // "Unknown response" and then the reply text itself.
                    unknownResponse = true;
                    return response;
                }
            }
        } catch (Exception e)
        {

            FileLogger.logExceptionWithMessage("intakefragment doInBackground exception", e);
        }
            // Reached after an exception or after any of the snackbar branches above.
            return "Failed to save";
    }

    @Override
    public void onPostExecute(Object o) {
       try{

           if(unknownResponse == true) {

               Toast.makeText(context,"Unknown response",Toast.LENGTH_SHORT).show();

           }
           // Only a confirmed save clears the form and updates the list and total; on failure the
           // entered values stay in place for another try.
           if(saved == true) {

               editTextType.setText("");
               editTextVolume.setText("");
               spinner.setSelection(0,true);

               // Indexing data[1] and data[2] needs the time text to hold one space, as in '09:30
               // PM', giving three tokens.
               String[] data = dateTime.split(" ");

               ListItem listItem = new ListItem(intakeName,intakeType,intakeVol,AppUtils.formatDay(data[0])+" "+data[1]+" "+data[2]);
               listItems.add(0,listItem);

               // The volume must be a whole number: '150' then '200' shows '350 ML', while '12.5'
               // throws and goes to the catch below.
               totalIntake += Integer.parseInt(intakeVol);
               textViewTotalIntake.setText(totalIntake+" ML");
               // Index 0 matches the add(0, …) above, so the new row is inserted at the top.
               adapter.notifyItemInserted(0);


           }


           // Shown on every path that gets here: the success text, a failure text or the raw
           // unknown reply.
           Toast.makeText(context,(String)o,Toast.LENGTH_SHORT).show();
           insertIntake.setEnabled(true);

           editTextType.clearFocus();
           editTextVolume.clearFocus();
       }catch(Exception e)
       {
           FileLogger.logExceptionWithMessage("intakefragment onpostexcecute exception",e);
       }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        try {
            // Uses the fragment view's window token, so the fragment must have a view when the
            // task starts.
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            user = sharedPreferences.getString("username", "");

            String date = intakeOutputActivity.dateView.getText().toString().trim();
            String time = intakeOutputActivity.timeView.getText().toString().trim();

            Calendar calendar = Calendar.getInstance();
            int second = calendar.get(Calendar.SECOND);

            DateFormat datetimeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH);
            //new DateFormat of 24houts

            DateFormat df = new SimpleDateFormat("HH:mm:ss");
            // The time text must be hours:minutes, one space, then AM/PM. With second 7, '09:30
            // PM' becomes '09:30:7 PM', parses with hh:mm:ss a, and df formats it as '21:30:07'.
            Date datetime = datetimeFormat.parse(intakeOutputActivity.timeView.getText().toString().trim().replace(" ", ":" + second + " "));
            String formattedDateTime = df.format(datetime);

            // This 24-hour value is what doInBackground sends; the list row uses the click-time
            // dateTime instead.
            entryDateTime = date + " " + formattedDateTime;

            FileLogger.log("datetime:"+ dateTime);

        } catch (Exception e) {

            FileLogger.logExceptionWithMessage("insertintake onpreexecute exception", e);

        }

    }
}


  /**
   * Binds ListItems to rows. It keeps the same list instance the fragment passes in, so the
   * fragment's inserts show once the adapter is notified.
   */
  public class IntakeAdapter extends RecyclerView.Adapter<IntakeAdapter.IntakeViewHolder> {

        public List<ListItem> listItems = new ArrayList<>();

        public IntakeAdapter(List<ListItem> listItems) {
            this.listItems = listItems;
        }

        @Override
        public IntakeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_intake_output_list, parent, false);
            IntakeViewHolder myViewHolder = new IntakeViewHolder(view);
            return (myViewHolder);
        }



        @Override
        public void onBindViewHolder(final IntakeViewHolder holder, int position) {

            try {
                ListItem listItem = listItems.get(position);

                holder.textViewIntake.setText(listItem.intake);
                holder.textViewTypeOrRemarks.setText(listItem.type);

                // The stored volume is bare number text and the unit is added only for display:
                // '150' shows as '150 ml'.
                String vol = listItem.vol;
                vol = vol + " ml";
                holder.textViewVol.setText(vol);
                holder.textViewDateTime.setText(listItem.dateTime);
            }catch (Exception e)
            {
                FileLogger.logExceptionWithMessage(" intake fragment onBindViewHolder exception",e);
            }

        }

        @Override
        public int getItemCount() {

            return (listItems.size());
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }


        public class IntakeViewHolder extends RecyclerView.ViewHolder {
            /**
             * Resolved from the fragment's context field each time a holder is created, so
             * onAttach must have set that field.
             */
            public int colorGreen = ContextCompat.getColor(context, R.color.colorGreen);
            public TextView textViewIntake, textViewTypeOrRemarks, textViewVol;
            public TextView textViewDateTime;

            public IntakeViewHolder(View itemView) {
                super(itemView);

                try {
                    textViewIntake = (TextView) itemView.findViewById(R.id.textViewRecord);
                    textViewTypeOrRemarks = (TextView) itemView.findViewById(R.id.textViewTypeOrRemarks);
                    textViewVol = (TextView) itemView.findViewById(R.id.textViewVol);
                    textViewDateTime = (TextView) itemView.findViewById(R.id.textViewDateTime);


                    // Date/time, volume and type/remarks are drawn in green; the intake name keeps
                    // the layout's color.
                    textViewDateTime.setTextColor(colorGreen);
                    textViewVol.setTextColor(colorGreen);
                    textViewTypeOrRemarks.setTextColor(colorGreen);
                }

                catch (Exception e)
                {
                    FileLogger.logExceptionWithMessage("intake fragment MyViewHolder exception", e);
                }
            }
        }

    }



   /**
    * One row's values; dateTime holds the display text built in onPostExecute, not a parseable
    * timestamp.
    */
   public class ListItem {

        public String intake;

        public String type;

        public String vol;

        public String dateTime;

        public ListItem(String intake, String type, String vol, String dateTime) {

            this.intake = intake;
            this.type = type;
            this.vol = vol;
            this.dateTime = dateTime;
        }

    }


}
