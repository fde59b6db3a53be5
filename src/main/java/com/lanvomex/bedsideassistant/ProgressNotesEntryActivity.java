/*
 * Lets a user write a progress note for one patient admission, suggesting note lines as they type
 * and posting the finished note to the server. onCreate reads the patient and admission ids from
 * the Intent, fills the header with the current date and time, and starts PredictionLoadTask,
 * which fills predictions. A TextWatcher finds the line being typed and filterPredictions shows
 * one matching suggestion, which a tap writes over that line. Saving goes through saveNote, which
 * rebuilds noteText and starts SaveNoteTask. Back and Home first ask confirmLeave, which holds the
 * user while a save is running or text is unsaved.
 */
package com.lanvomex.bedsideassistant;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import app.ui.ProgressNotesSaveUnknownResponseRunnable;

import app.util.ApiClient;
import app.util.AppUtils;
import app.util.FileLogger;
import app.util.SpeechInput;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgressNotesEntryActivity extends AppCompatActivity {
    // Notes Lists
    public ArrayList <String> predictions = new ArrayList<String>();
    /**
     * noteText is rebuilt by saveNote just before SaveNoteTask starts, and doInBackground posts
     * that value rather than the live editor text.
     */
    public String patientName, noteText = "";
    /**
     * Both ids fall back to 0 when the Intent lacks the extra; patientId is also shown as the MRN
     * and sent with both requests.
     */
    public int patientId, admissionId;
    // Start of the current line and cursor position in the note text
    public int lineStart = 0;
    public int cursorPosition = 0;
    public TextView predictionView, nameView, mrnView, dateView, timeView;
    public EditText noteEditText;
    public ProgressBar noteProgressBar, predictionProgressBar, voiceProgressBar;
    public FloatingActionButton micButton;
    public CardView noteCard;
    public Calendar calendar;
    /**
     * month is stored 1-based, one more than Calendar.MONTH.
     */
    public int month, day, year, hour, minute;
    public InputMethodManager inputMethodManager;
    /**
     * Captured in onPrepareOptionsMenu; SaveNoteTask enables and disables the Save item (id 101)
     * through this reference.
     */
    public Menu optionsMenu;
    public SharedPreferences preferences;
    /**
     * This first instance is never executed; saveNote creates a new task for each save, because an
     * AsyncTask can run only once.
     */
    public SaveNoteTask saveTask = new SaveNoteTask();
    /**
     * Its idle flag decides whether a mic tap starts listening or stops it.
     */
    public SpeechInput voiceInput;

    /**
     * super.onBackPressed runs only when confirmLeave returns false; otherwise the Snackbar's Go
     * Back action finishes the activity. The transition override runs in both cases.
     */
    @Override
    public void onBackPressed() {
        // log interaction time
        AppUtils.saveLastInteractionTime(this);
        if (!confirmLeave()) {
            super.onBackPressed();
        }
        overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
    }


    /**
     * All setup runs inside one try, so an exception part way through is only logged and the later
     * steps, such as attaching the listeners, are skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_progress_notes_entry);// Set Corresponding layout
            Intent intent = getIntent(); // Initialize data from Intent and views
            patientId = intent.getIntExtra("patient_ID", 0);
            patientName = intent.getStringExtra("patient_Name");
            admissionId = intent.getIntExtra("admission_ID", 0);
            micButton = findViewById(R.id.imageViewMic);
            noteCard = findViewById(R.id.cardViewNote);
            noteEditText = findViewById(R.id.editTextNote);
            predictionView = findViewById(R.id.textViewPrediction);
            nameView = findViewById(R.id.textViewName);
            mrnView = findViewById(R.id.textViewMRN);
            dateView = findViewById(R.id.textViewDate);
            timeView = findViewById(R.id.textViewTime);
            noteProgressBar = findViewById(R.id.progressBarNote);
            voiceProgressBar = findViewById(R.id.progressBarVoice);
            predictionProgressBar = findViewById(R.id.progressBarPrediction);
            // log interaction time
            AppUtils.saveLastInteractionTime(this);
            // The same preferences file is read by SaveNoteTask for the username and by
            // getSharedPrefs for the api_key, so it must be assigned before either task runs.
            preferences = ProgressNotesEntryActivity.this.getSharedPreferences("default_preferences", Context.MODE_PRIVATE);// Get preferences
            nameView.setText(patientName); // Set Desired patient details in view
            mrnView.setText("MRN: " + patientId);
            String genderAge = intent.getStringExtra("GenderAge");
            ((TextView) findViewById(R.id.textViewGenderAge)).setText(genderAge);
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); // InputMethodManager
            calendar = Calendar.getInstance(); // Time and Date. Current time.
            noteEditText.requestFocus(); // Focus on Edittext for (virtual) keyboard to open
            // Load list of note predictions
            new PredictionLoadTask().execute();
            // Speech recognition
            voiceInput = new SpeechInput(this, voiceProgressBar, noteEditText);// Create Speech Input object

            // Offers a save as soon as the screen opens; the action goes through triggerSave to
            // saveNote, which shows "Note is empty" when nothing has been typed.
            Snackbar.make(noteEditText,"Save note?",Snackbar.LENGTH_LONG)
                    .setAction("Save", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            triggerSave(ProgressNotesEntryActivity.this);
                        }
                    }).show();

            // Calendar.MONTH counts from 0, so adding 1 turns a raw 2 into month 3.
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DAY_OF_MONTH);
            year = calendar.get(Calendar.YEAR);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);

            // Month, day, then a four-digit year, zero padded: month 3 and day 7 give "03/07/"
            // followed by the year.
            String dateStr = String.format ("%02d/%02d/%04d", month, day,year);
            boolean isPM = (hour >= 12);
            // Converts 24-hour time to 12-hour time: hour 0 gives 12 AM, hour 12 gives 12 PM, and
            // hour 13 with minute 5 gives "01:05 PM".
            String timeStr = String.format("%02d:%02d %s", (hour == 12 || hour == 0) ? 12 : hour % 12, minute, isPM ? "PM" : "AM"); // hour in am/pm format

            dateView.setText(AppUtils.formatDay(dateStr));
            timeView.setText(timeStr);

            // Set listeners
            micButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.saveLastInteractionTime(ProgressNotesEntryActivity.this);
                    // When idle, the tap asks for RECORD_AUDIO with request code 100, and
                    // listening starts only in onRequestPermissionsResult; otherwise the tap ends
                    // the current recognition.
                    if (voiceInput.idle)
                        ActivityCompat.requestPermissions(ProgressNotesEntryActivity.this,new String[]{Manifest.permission.RECORD_AUDIO},100);
                    else
                        voiceInput.stopListening();
                }
            });
            // Writes the suggestion, trimmed and followed by two spaces, over the partial line.
            // With "BP st", lineStart 0 and cursorPosition 5, the text becomes "BP stable  "
            // (length 11), so curP is 11 and the selection is 10 to 11. The edit fires the
            // TextWatcher again.
            predictionView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        AppUtils.saveLastInteractionTime(ProgressNotesEntryActivity.this);
                        String txt = predictionView.getText().toString().trim() + "  ";
                        // Nothing is inserted while the note is blank, even if a suggestion is
                        // still shown.
                        if (!noteEditText.getText().toString().trim().equals("")) {
                            noteEditText.getText().replace(lineStart, cursorPosition, txt);
                            int curP = lineStart + txt.length();
                            // The selection covers the last character of the inserted text, its
                            // second space.
                            noteEditText.setSelection(curP - 1, curP);
                        }
                    } catch (Exception ex) {
                        FileLogger.logExceptionWithMessage("textviewPrediction click", ex);
                    }
                }
            });
            // After each edit, only the text from the start of the current line up to the cursor
            // is used for matching.
            noteEditText.addTextChangedListener( new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        String txt = noteEditText.getText().toString();
                        cursorPosition = noteEditText.getSelectionEnd();
                        txt = txt.substring(0, cursorPosition);
                        // lastIndexOf returns -1 when there is no newline, so lineStart becomes 0.
                        // For "a\nbc" with the cursor at 4, lineStart is 2 and subTxt is "bc".
                        lineStart = txt.lastIndexOf("\n") + 1;
                        String subTxt = txt.substring(lineStart, txt.length());
                        FileLogger.log("subText:" + subTxt);
                        // A blank current line, for example just after pressing Enter, clears the
                        // suggestion instead of matching against everything.
                        if (!subTxt.isEmpty()) {
                            filterPredictions(subTxt);
                        } else {
                            predictionView.setText("");
                        }
                    } catch (Exception ex) {
                        predictionView.setText("");
                        FileLogger.logException(ex);
                    }
                }
            });
        } catch (Exception ex) {
            FileLogger.logExceptionWithMessage(" Notes oncreate", ex);
        }
    }


    /**
     * The menu is cleared and rebuilt on each prepare: Home has id 102 and Save has id 101.
     * onOptionsItemSelected and SaveNoteTask depend on these ids.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            menu.clear();
            MenuItem homeItem = menu.add(0, 102, 0, "Home");
            homeItem.setIcon(R.drawable.ic_home);
            homeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem saveItem = menu.add(1, 101, 0, "Save");
            saveItem.setIcon(R.drawable.ic_check);
            saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            optionsMenu = menu;
        } catch (Exception ex) {
            FileLogger.logExceptionWithMessage("onprepareoptionsmenu", ex);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The keyboard is hidden before any item is handled.
            inputMethodManager.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);
            int id = item.getItemId();
            // The empty check only chooses between saving and the Toast; saveNote rebuilds
            // noteText itself.
            if (id == 101) {// SAVE Menu Item
                noteText = noteEditText.getText().toString().trim();
                if (!noteText.isEmpty()) {
                    saveNote();
                } else {
                    Toast.makeText(this, "Nothing to save. Note is empty.", Toast.LENGTH_SHORT).show();
                }
                return true;
            } else if (id == 102) {// HOME Menu Item
                // Home leaves only when confirmLeave returns false. NEW_TASK with CLEAR_TASK
                // starts MainActivity in a new task and removes this screen from the back stack.
                if (!confirmLeave()) {
                    Intent intent = new Intent(this.getApplicationContext(), MainActivity.class); // exit to home screen
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // Start Main Activity in a fresh task
                    this.startActivity(intent);
                    overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
                }
                return true;
            } else if (id == android.R.id.home) {// HOME Menu Item
                onBackPressed();
                return true;
            }
        } catch (Exception ex) {
            FileLogger.logExceptionWithMessage("onoptionsitemselected", ex);
        }
        // Reached for ids not handled here, or after a logged exception.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // log interaction time
        AppUtils.saveLastInteractionTime(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // log interaction time
        AppUtils.saveLastInteractionTime(this);
    }

    /**
     * Request code 100 matches the mic tap. If grantResults is empty because the request was
     * interrupted, grantResults[0] throws, and the exception is caught and logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 100:
                try {
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED ){
                        voiceInput.startListening();
                    } else {
                        Toast.makeText(this,"record audio permission denied!",Toast.LENGTH_SHORT).show();
                        voiceInput.stopListening();
                    }
                } catch (Exception ex) {
                    FileLogger.logExceptionWithMessage("onrequestpermissionresult", ex);
                }
                break;
        }
    }

    /**
     * Resetting idle means the next mic tap asks for permission and starts a new session instead
     * of calling stopListening on the destroyed recognizer.
     */
    @Override
    public void onStop() {
        try {
            super.onStop();
            voiceInput.destroyRecognizer();
            voiceInput.idle = true;
        } catch (Exception ex) {
            FileLogger.logExceptionWithMessage("onStop", ex);
        }
    }

    /**
     * Posts noteText in the background between two UI-thread steps. onPreExecute locks the editor
     * and the Save item, doInBackground returns the message to show, and onPostExecute unlocks
     * them. The saved flag decides whether the editor is cleared.
     */
    public class SaveNoteTask extends AsyncTask<String, Void, String> {
        public final ProgressNotesEntryActivity progressNotesEntryActivity = ProgressNotesEntryActivity.this;
        /**
         * Set to true only when the server returns a positive CNID; every other path leaves it
         * false.
         */
        public boolean saved = false;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                // log interaction time
                AppUtils.saveLastInteractionTime(ProgressNotesEntryActivity.this);
                noteEditText.setEnabled(false);
                noteProgressBar.setVisibility(View.VISIBLE);
                // Disabling Save stops a second submit while the post runs; onPostExecute enables
                // it again.
                optionsMenu.findItem(101).setEnabled(false);
                Snackbar.make(noteEditText,"Saving Note...",Snackbar.LENGTH_INDEFINITE).show();
            } catch (Exception ex) {
                optionsMenu.findItem(101).setEnabled(true);
                FileLogger.logExceptionWithMessage("savenote onpreexecute exception", ex);
            }
        }

        @Override
        public String doInBackground(String... params) {
            final String failMessage = "Failed to save note";
            try {
                // to post note

                SharedPreferences prefs = ProgressNotesEntryActivity.this.getSharedPreferences("default_preferences", Context.MODE_PRIVATE); // Get preferences
                // The username falls back to an empty string when none is stored.
                String user = prefs.getString("username","");

                JSONObject parmsJsonObj= new JSONObject();
                // The api_key comes from the preferences field assigned in onCreate, through
                // getSharedPrefs.
                parmsJsonObj.put("key",getSharedPrefs(ProgressNotesEntryActivity.this).getString("api_key",""));
                parmsJsonObj.put("_PatientID", patientId);
                parmsJsonObj.put("_AdmissionID",admissionId);
                parmsJsonObj.put("_Note", noteText);
                parmsJsonObj.put("_User", user);


                // The raw response is classified before anything is parsed.
                String responseStr = new ApiClient().post(ProgressNotesEntryActivity.this, "ProgressNotes/NewNote", parmsJsonObj);

                FileLogger.log("s:"+responseStr);
                // A response containing "EmptyData" skips every branch. Empty, "APIException…" and
                // "Host unreachable" each show a Snackbar. All of these end at the final return
                // failMessage, so onPostExecute also shows a failure Toast.
                if (!responseStr.contains("EmptyData")) {
                    if (responseStr.isEmpty())
                        runOnUiThread(() -> Snackbar.make(noteEditText,"Response unavailable",Snackbar.LENGTH_SHORT).show());
                    else if (responseStr.startsWith("APIException"))
                        runOnUiThread(() -> Snackbar.make(noteEditText,"Server Busy",Snackbar.LENGTH_SHORT).show());
                    else if (responseStr.equals("Host unreachable"))
                        runOnUiThread(() -> Snackbar.make(noteEditText,"Host unreachable. Check connection.",Snackbar.LENGTH_SHORT).show());
                    else {// parse response and get note id
                        responseStr = ApiClient.parseResponse(responseStr);

                        FileLogger.log("res:"+responseStr);
                        // parseResponse marks a usable body with a leading "valid"; any other
                        // result is passed, together with this task, to a Runnable on the UI
                        // thread, and the method then returns failMessage.
                        if (!responseStr.startsWith("valid")) {
                            ProgressNotesEntryActivity.this.runOnUiThread(new ProgressNotesSaveUnknownResponseRunnable(this));
                        } else {
                            // Drops everything up to the first colon, so "valid:{…}" leaves "{…}"
                            // for the JSON parser.
                            responseStr = responseStr.substring(responseStr.indexOf(":") + 1); // remove (valid:) tag
                            JSONObject jsnObject = new JSONObject(responseStr);
                            JSONArray jArray = jsnObject.getJSONArray("NewNoteResult");
                            if (jArray.length() > 0) {
                                JSONObject jArrObj = jArray.getJSONObject(0);
                                // Only a first result with a CNID above 0 counts as saved; an
                                // empty NewNoteResult array, or a CNID of 0 or less, returns
                                // failMessage.
                                if (jArrObj.getInt("CNID") > 0) {
                                    saved = true;
                                    return "Note Saved Successfully.";
                                } else
                                    saved = false;
                            }
                            return failMessage;
                        }
                    }
                }
            } catch (Exception ex) {
                // On any exception, Save is enabled again and a Snackbar is shown; onPostExecute
                // still runs afterwards with failMessage.
                runOnUiThread(() -> {
                    optionsMenu.findItem(101).setEnabled(true);
                    Snackbar.make(nameView,"Failed to save",Snackbar.LENGTH_SHORT).show();
                });
                FileLogger.logExceptionWithMessage("savenote doInBackground exception", ex);
            }
            return failMessage;
        }

        @Override
        public void onPostExecute(String status) {
            try {
                optionsMenu.findItem(101).setEnabled(true);
                noteProgressBar.setVisibility(View.GONE);
                noteEditText.setEnabled(true);

                if (saved) {
                    //message snackbar
                    Snackbar.make(noteEditText,status,Snackbar.LENGTH_LONG).show();
                    // Clear Edit text.
                    noteEditText.setText("");
                    // Reloading clears predictions first, so no suggestions are shown until the
                    // new list arrives.
                    new PredictionLoadTask().execute();
                } else {
                    Toast.makeText(ProgressNotesEntryActivity.this, status, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                optionsMenu.findItem(101).setEnabled(true);
                FileLogger.logExceptionWithMessage("save note onpostexecute exception", ex);
            }
        }
    }

    /**
     * Builds the suggestion list in loaded on the background thread and copies it into predictions
     * in onPostExecute on the UI thread, so filtering never sees a half-filled list.
     */
    public class PredictionLoadTask extends AsyncTask<String, Void, String> {
        public final ArrayList<String> loaded = new ArrayList<String>();
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                predictionProgressBar.setVisibility(View.VISIBLE);
                predictions.clear();
            } catch (Exception ex) {
                FileLogger.logExceptionWithMessage("Exception GetPredictNotes.preexecute", ex);
            }
        }

        @Override
        public String doInBackground(String... strings) {
            try {
                // log interaction time
                AppUtils.saveLastInteractionTime(ProgressNotesEntryActivity.this);

                JSONObject parmsJsonObj= new JSONObject();
                parmsJsonObj.put("key",getSharedPrefs(ProgressNotesEntryActivity.this).getString("api_key",""));
                parmsJsonObj.put("_PatientID", patientId);

                String responseStr = new ApiClient().post(ProgressNotesEntryActivity.this, "ProgressNotes/GetPredictProgressNotes", parmsJsonObj);
                FileLogger.log("s:"+responseStr);
                responseStr = ApiClient.parseResponse(responseStr);
                FileLogger.log("res:"+responseStr);
                // For any response not marked valid, a Snackbar is shown and predictions stays
                // empty until the next load.
                if (responseStr.startsWith("valid")) {
                    responseStr = responseStr.substring(responseStr.indexOf(":") + 1); // remove (valid:) tag
                    JSONObject jsnObject = new JSONObject(responseStr);
                    JSONArray jArray = jsnObject.getJSONArray("root");
                    for (int i=0; i < jArray.length(); i++){
                        JSONObject jArrObj = jArray.getJSONObject(i);
                        String tableName="";
                        // The JSON text of each entry decides which array key to read. The longer
                        // name is tested first because it contains "PredictProgressNotes"; testing
                        // the shorter name first would pick the wrong key for Current entries.
                        if (jArrObj.toString().contains("PredictProgressNotesCurrent")) {
                            tableName="PredictProgressNotesCurrent";
                        } else if(jArrObj.toString().contains("PredictProgressNotes")){
                            tableName="PredictProgressNotes";
                        }
                        if (!tableName.isEmpty()) {
                            // The entry is parsed again from its own text before its array is
                            // read.
                            JSONObject predictedJObj = new JSONObject(jArrObj.toString());
                            JSONArray jsnArray = predictedJObj.getJSONArray(tableName);
                            for (int j = 0; j < jsnArray.length(); j++) {
                                JSONObject jArrObject = jsnArray.getJSONObject(j);
                                String predictedTxt = jArrObject.getString("Notes");
                                FileLogger.log(predictedTxt);
                                // The server encodes double quotes as this marker; each one is
                                // turned back into a quote character.
                                if (predictedTxt.contains("]DOUBLEQUOTE["))
                                    predictedTxt = predictedTxt.replace("]DOUBLEQUOTE[", "\"");
                                // Each note is split into one suggestion per line. The
                                // "]NEWLINE[n" form is replaced before the bare form, so its
                                // trailing n is not left in the text. "A]NEWLINE[nB" gives "A" and
                                // "B", and empty pieces, such as one from a leading marker, are
                                // dropped.
                                if (predictedTxt.contains("]NEWLINE[n") || predictedTxt.contains("]NEWLINE[")) {
                                    predictedTxt = predictedTxt.replace("]NEWLINE[n", "~!@#%&");
                                    predictedTxt = predictedTxt.replace("]NEWLINE[", "~!@#%&");
                                    String[] preds = predictedTxt.split("~!@#%&");
                                    for (int k = 0; k < preds.length; k++) {
                                        if (!preds[k].isEmpty())
                                            loaded.add(preds[k]);
                                    }
                                } else
                                    loaded.add(predictedTxt);
                            }
                        }
                    }
                } else
                    runOnUiThread(() -> Snackbar.make(noteEditText,"Prediction unavailable",Snackbar.LENGTH_SHORT).show());



            } catch (Exception ex) {
                FileLogger.logExceptionWithMessage("Exception GetPredictNotes.doInBackground", ex);
            }
            // The return value is always null; onPostExecute uses only loaded.
            return null;
        }
        @Override
        public void onPostExecute(String msg) {
            super.onPostExecute(msg);
            // Entries added before an exception in doInBackground are still published here.
            predictions.addAll(loaded);
            predictionProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Matching ignores case and prefers lines that start with the typed text over lines that only
     * contain it. Because the loop overwrites its match, the last qualifying entry wins: with ["BP
     * stable", "BP low"] and "bp", "BP low" is shown.
     */
    public void filterPredictions (String subText){
        try {
            String prefixMatch = "";
            String containsMatch = "";
            for (String pr : predictions) {
                if (pr.toLowerCase().startsWith(subText.toLowerCase())) {
                    prefixMatch = pr;
                } else if (pr.toLowerCase().contains(subText.toLowerCase())) {
                    containsMatch = pr;
                }
            }
            if (!prefixMatch.isEmpty()) {
                predictionView.setText(prefixMatch);
            } else if (!containsMatch.isEmpty()) {
                predictionView.setText(containsMatch);
            } else
                predictionView.setText("");
        } catch (Exception ex){
            FileLogger.logExceptionWithMessage("Exception filter", ex);
        }
    }


    /**
     * Rebuilds noteText line by line with "\r\n" endings and trims the end, so "a\nb" is sent as
     * "a\r\nb". A running task is cancelled, and a new one is started on the serial executor.
     */
    public final void saveNote() {
        try {
            AppUtils.saveLastInteractionTime(this);
            inputMethodManager.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);
            noteText = "";
            Scanner sc = new Scanner(noteEditText.getText().toString().trim());
            while (sc.hasNextLine()) {
                noteText += sc.nextLine() + "\r\n";
            }
            sc.close();
            noteText = noteText.trim();
            if (noteText.isEmpty()) {
                Snackbar.make(noteEditText,"Note is empty",Snackbar.LENGTH_SHORT).show();
            } else {
                // A task cancelled with interruption does not reach onPostExecute. SERIAL_EXECUTOR
                // runs tasks one at a time, so the new task starts only after the old one ends.
                if (saveTask.getStatus() == AsyncTask.Status.RUNNING)
                    saveTask.cancel(true);
                saveTask = new SaveNoteTask();
                saveTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        } catch (Exception ex) {
            FileLogger.logExceptionWithMessage("menuSaveClick", ex);
        }
    }

    /**
     * Static entry point used by the Snackbar action in onCreate.
     */
    public static void triggerSave(ProgressNotesEntryActivity activity) {
        activity.saveNote();
    }

    /**
     * Returns the preferences field, which is null until onCreate assigns it; both tasks read
     * api_key through this method.
     */
    public static SharedPreferences getSharedPrefs(ProgressNotesEntryActivity activity) {
        return activity.preferences;
    }

    /**
     * Returns true, and shows a Snackbar whose Go Back action finishes the activity, while the
     * save progress bar is visible or the editor holds non-blank text. It returns false, letting
     * the caller leave, when the note is blank or after a logged exception.
     */
    public boolean confirmLeave(){
        try {
            if (noteProgressBar.getVisibility() == View.VISIBLE) {
                String textStr = "Saving note, Please wait. If you go back, Saving might fail.";
                Snackbar snackBar = Snackbar.make(noteCard,textStr,Snackbar.LENGTH_LONG)
                        .setAction("Go Back", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ProgressNotesEntryActivity.this.finish();
                            }
                        });
                snackBar.show();
                return true;
            }
            if (!noteEditText.getText().toString().trim().isEmpty()) {
                String textStr = "Unsaved note will be lost. Are you sure to go back?";
                Snackbar snackBar = Snackbar.make(noteCard,textStr,Snackbar.LENGTH_LONG)
                        .setAction("Go Back", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ProgressNotesEntryActivity.this.finish();
                            }
                        });
                snackBar.show();
                return true;
            }
        } catch (Exception ex) {
            FileLogger.logExceptionWithMessage("onBack", ex);
        }
        return false;
    }
}
