/*
 * Fragment for recording a patient's fluid output: a spinner picks the output type, text fields
 * take volume and remarks, and a button sends the entry to the server. The click handler copies
 * the form into fragment fields, then starts a fresh SaveOutputTask. That task builds the request
 * in the background from those fields. On success it puts an OutputRecord at the front of the
 * entries list shown by OutputAdapter and adds to the running total. onAttach must run before
 * onCreateView, because the view setup reads the context and host activity that onAttach stores.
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

import com.google.android.material.snackbar.Snackbar;
import com.lanvomex.bedsideassistant.IntakeOutputActivity;
import com.lanvomex.bedsideassistant.R;

import app.util.ApiClient;
import app.util.AppUtils;
import app.util.FileLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntakeOutputFragment extends Fragment {

    public EditText remarksEdit;
    public EditText volumeEdit;
    public Spinner outputSpinner;
    public Context context;
    /**
     * Patient and admission ids are copied from the host activity in onCreateView and sent with
     * every save request.
     */
    public int patientId;
    public int admissionId;
    /**
     * Form values captured on each click, then read by the save task in the background and again
     * in onPostExecute; the add button stays disabled until onPostExecute, so no new click
     * overwrites them mid-save.
     */
    public String outputType;
    public String remarks;
    public String volume;
    /**
     * Date, time and AM/PM marker joined by single spaces, used for the row shown after a save;
     * the timestamp sent to the server is built separately in onPreExecute.
     */
    public String selectedDateTime;
    public Button addButton;
    public OutputAdapter adapter;
    public RecyclerView recyclerView;
    public InputMethodManager inputMethodManager;
    public SharedPreferences preferences;
    /**
     * Starts as an unexecuted task, so the status check on the first click finds it pending rather
     * than null.
     */
    public SaveOutputTask saveTask=new SaveOutputTask();
    public IntakeOutputActivity activity;
    public TextView totalOutputText;
    /**
     * Running sum of the volumes saved through this fragment, added to in onPostExecute and shown
     * with an ML suffix.
     */
    public int totalVolume=0;

    /**
     * Handed to OutputAdapter by reference, so adding to this list and notifying the adapter is
     * enough to update the shown rows.
     */
    public ArrayList<OutputRecord> entries =new ArrayList<>();

    public interface OutputListener {
    }

    @Override
    public void onDetach(){
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        try {
            View view = inflater.inflate(R.layout.fragment_output, container, false);
            // activity and context are set in onAttach; if either is null, the exception is logged
            // and null is returned instead of a view.
            patientId = activity.patientId;
            admissionId = activity.admissionId;
            addButton=view.findViewById(R.id.buttonAdd);
            totalOutputText=view.findViewById(R.id.textViewTotalOutput);

            remarksEdit =view.findViewById(R.id.editTextRemarks);
            volumeEdit =view.findViewById(R.id.editTextVol);
            outputSpinner=view.findViewById(R.id.spinner);
            recyclerView=view.findViewById(R.id.recyclerView);
            // The placeholder at index 0 is what the click check rejects and what the spinner is
            // reset to after a save.
            final String[] outputs={"-select-","Urine","Vomitus","Others"};
            ArrayAdapter spinnerAdapter=new ArrayAdapter<>(context, R.layout.spinner_item_single,outputs);
            outputSpinner.setAdapter(spinnerAdapter);
            adapter = new OutputAdapter(entries);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);

            inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        selectedDateTime = activity.dateText + " " + activity.timeText;
                        outputType =outputSpinner.getSelectedItem().toString().trim();
                        remarks = remarksEdit.getText().toString().trim();
                        volume = volumeEdit.getText().toString().trim();

                        // A type must be chosen before the volume is checked; remarks may be left
                        // empty.
                        if (outputType.equals("-select-")) {
                            Toast.makeText(context, "Select an output", Toast.LENGTH_SHORT).show();
                        } else if (volume.isEmpty()) {
                            volumeEdit.setError("This field is empty");
                            volumeEdit.requestFocus();
                        } else {
                            // The button is disabled until onPostExecute re-enables it, which
                            // blocks duplicate submissions; a still-running earlier task is
                            // cancelled and a new instance is created, because an AsyncTask
                            // instance can execute only once.
                            addButton.setEnabled(false);
                            if (saveTask.getStatus() == AsyncTask.Status.RUNNING)
                                saveTask.cancel(true);
                            saveTask = new SaveOutputTask();
                            saveTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        }
                    } catch (Exception e) {
                        FileLogger.logExceptionWithMessage("button add click", e);
                    }
                }
            });
            return view;
        } catch (Exception e) {
            FileLogger.logExceptionWithMessage("output fragment oncreateview exception", e);
            return null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (context instanceof OutputListener) {
                OutputListener mListener = (OutputListener) context;
            }
            this.context=context;
            preferences = context.getSharedPreferences("default_preferences", 0);
            activity=(IntakeOutputActivity) getActivity();
        } catch (Exception e) {
            FileLogger.logExceptionWithMessage("output fragment onattach exception", e);
        }
    }



    public class SaveOutputTask extends AsyncTask<String,Void,String>{
        public String username="";
        public String dateTime;
        public boolean saved=false;
        @Override
        public String doInBackground(String... params) {
            // Stays the failure message unless the server returns a positive OutID; every error
            // branch below only shows a snackbar and leaves it unchanged.
            String result="Failed to save output";
            try {
                JSONObject inputObject = new JSONObject();
                // Empty string when no key has been stored; username and dateTime come from
                // onPreExecute, the other values from the fragment's form fields.
                String apiKey = preferences.getString("api_key", "");
                inputObject.put("key", apiKey);
                inputObject.put("_PatientID", patientId);
                inputObject.put("_AdmissionID", admissionId);
                inputObject.put("_DateTime", dateTime);
                inputObject.put("_Output", outputType);
                inputObject.put("_Vol", volume);
                inputObject.put("_User", username);
                inputObject.put("_Remarks", remarks);

                ApiClient client = new ApiClient();
                String res = client.post(context, "IORecord/OutputEntry", inputObject);
                // Checks run in this order, so a reply containing EmptyData is reported as such
                // even if it also matches a later case; only replies passing all four checks reach
                // parseResponse.
                if (res.contains("EmptyData")) {
                    Snackbar.make(recyclerView, "Empty Data",Snackbar.LENGTH_SHORT).show();
                }
                else if (res.isEmpty()) {
                    Snackbar.make(recyclerView, "Response unavailable",Snackbar.LENGTH_SHORT).show();
                }
                else if (res.startsWith("APIException")) {
                    Snackbar.make(recyclerView, "Server Busy. Please Retry",Snackbar.LENGTH_SHORT).show();
                }
                else if (res.equals("Host unreachable")) {
                    Snackbar.make(recyclerView, "Host unreachable. Check connection.",Snackbar.LENGTH_SHORT).show();
                }
                else {
                    res=ApiClient.parseResponse(res);
                    FileLogger.log("res:"+res);
                    // Example: a parsed reply of valid:{"ResultOutputEntry":[{"OutID":12}]} is
                    // read as JSON after its first colon; OutID 12 is positive, so the result
                    // becomes the success message and saved becomes true, while OutID 0 keeps the
                    // failure message.
                    if (res.startsWith("valid")) {
                        JSONObject dataObject=new JSONObject(res.substring(res.indexOf(":") + 1));
                        JSONArray array=dataObject.getJSONArray("ResultOutputEntry");
                        if (array.length()>0) {
                            if (!saved){
                                result = array.getJSONObject(0).getInt("OutID")>0? "Output Saved Successfully": "Failed to save output";
                                saved=array.getJSONObject(0).getInt("OutID")>0;
                            }
                        }
                    }
                    else if (res.startsWith("Exception")) {
                        Snackbar.make(recyclerView, res.substring(res.indexOf(":") + 1),Snackbar.LENGTH_SHORT).show();
                    }
                    else {
                        Snackbar.make(recyclerView, "Unknown response",Snackbar.LENGTH_SHORT).show();
                    }
                }
            }catch (Exception e){
                FileLogger.logExceptionWithMessage("insertoutput doInBackground exception", e);

            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            try {
                // The form is cleared and a row added only after a confirmed save; on failure the
                // entered values stay, so the user can retry.
                if (saved) {
                    remarksEdit.setText("");
                    volumeEdit.setText("");
                    outputSpinner.setSelection(0,true);
                    // date, time and AM/PM marker
                    String[] displayDateTime = selectedDateTime.split(" ");
                    OutputRecord record=new OutputRecord(outputType,remarks,volume
                            ,AppUtils.formatDay(displayDateTime[0])+" "+displayDateTime[1]+" "+displayDateTime[2]);
                    // Inserted at index 0 so the newest entry shows first, matching the
                    // notifyItemInserted(0) call below.
                    entries.add(0,record);
                    // Example: a total of 150 plus a saved volume of 200 shows 350 ML.
                    totalVolume += Integer.parseInt(volume);
                    totalOutputText.setText(totalVolume+" ML");
                    adapter.notifyItemInserted(0);
                }
                // The toast and re-enabling of the button happen for both outcomes.
                Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                addButton.setEnabled(true);
                remarksEdit.clearFocus();
                volumeEdit.clearFocus();
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("insertoutput onpostexcecute exception", e);
            }

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                username= preferences.getString("username","");
                // The server timestamp uses the date and time views of the activity plus the
                // current seconds, not the selectedDateTime string captured on click.
                String date = activity.dateView.getText().toString().trim();
                String time = activity.timeView.getText().toString().trim();
                Calendar calendar = Calendar.getInstance();
                // Example: a time view of 02:30 PM with seconds 7 becomes 02:30:7 PM, which parses
                // with hh:mm:ss a and formats as 14:30:07, so dateTime is the date text followed
                // by 14:30:07.
                int second = calendar.get(Calendar.SECOND);
                // insert the current seconds into the 12-hour time, then convert it to 24-hour form
                String to24HourSimple = new SimpleDateFormat("HH:mm:ss")
                        .format(new SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH)
                                .parse(activity.timeView.getText().toString().trim().
                                        replace(" ", ":" + second + " ")));
                dateTime = date + " " + to24HourSimple;
                FileLogger.log("datetime:"+selectedDateTime);
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("insertOutput onpreexecute exception", e);
            }

        }
    }

    /**
     * One saved output entry as shown in the list; all four values are strings, and dateTime is
     * already formatted for display.
     */
    public class OutputRecord {
        public String type,remarks,volume,dateTime;
        public OutputRecord(String type,String remarks,String volume,String dateTime){
            this.type=type;
            this.remarks=remarks;
            this.volume=volume;
            this.dateTime=dateTime;
        }
    }

    public class OutputAdapter extends RecyclerView.Adapter<OutputAdapter.OutputViewHolder> {

        public List<OutputRecord> items=new ArrayList<>();
        public int accentColor;

        public OutputAdapter(List<OutputRecord> items) {
            this.items = items;
            // The colour is read from the fragment's context, so the adapter must be created after
            // onAttach has stored it.
            accentColor= ContextCompat.getColor(context,R.color.colorOrange);
        }

        public class OutputViewHolder extends RecyclerView.ViewHolder {
                public TextView recordText,dateTimeText,remarksText,volumeText;


                public OutputViewHolder(View itemView) {
                    super(itemView);
                    try{
                        recordText = itemView.findViewById(R.id.textViewRecord);
                        remarksText=itemView.findViewById(R.id.textViewTypeOrRemarks);
                        volumeText=itemView.findViewById(R.id.textViewVol);

                        dateTimeText = itemView.findViewById(R.id.textViewDateTime);
                        // Date/time, volume and remarks are tinted with the accent colour; the
                        // record type keeps the colour from its layout.
                        dateTimeText.setTextColor(accentColor);
                        volumeText.setTextColor(accentColor);
                        remarksText.setTextColor(accentColor);

                    }catch (Exception e){
                        FileLogger.logExceptionWithMessage("output fragment MyViewHolder exception", e);
                    }


                }
        }
        @Override
        public void onBindViewHolder(OutputViewHolder holder, int position) {
            try {
                OutputRecord record = items.get(position);
                holder.recordText.setText(record.type);
                holder.volumeText.setText(record.volume+" ml");

                holder.dateTimeText.setText(record.dateTime);
                // Visibility is set in both branches so a reused holder does not keep the state
                // from an earlier bind.
                if (record.remarks.isEmpty()){
                    holder.remarksText.setVisibility(View.GONE);
                }
                else {
                    holder.remarksText.setVisibility(View.VISIBLE);
                    holder.remarksText.setText(record.remarks);
                }

            } catch (Exception e) {
                FileLogger.logExceptionWithMessage(" output fragment onBindViewHolder exception", e);
            }

        }

        @Override
        public OutputAdapter.OutputViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_intake_output_list, parent, false);
            return new OutputViewHolder(view);
        }


        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position makes each row its own view type, so RecyclerView only
            // recycles a holder into the same position and creates new holders for other indexes.
            return position;
        }

    }


}
