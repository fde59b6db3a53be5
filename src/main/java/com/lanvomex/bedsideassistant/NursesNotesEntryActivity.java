/*
 * Lets a user type or dictate a nurse's note for one admitted patient, offers autocomplete lines
 * fetched from the server, and posts the finished note back. onCreate reads the patient from the
 * intent, fills the header and starts PredictionLoadTask, which fills the shared predictions list.
 * A text watcher then narrows that list to one suggestion for the line under the cursor. Saving
 * runs saveNote, which normalises the text into noteText and starts SaveNoteTask. That task
 * disables input during the upload, reports the result and, on success, clears the note and
 * reloads suggestions. Leaving is gated by shouldBlockExit while text is unsaved or a save is
 * running.
 */
package com.lanvomex.bedsideassistant;

import android.Manifest;
import android.app.Activity;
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

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.NursesNotesSaveUnknownResponseRunnable;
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

/**
 * Screen for entering one nursing note; the two inner AsyncTasks share its fields with the UI
 * thread rather than passing results through parameters.
 */
public class NursesNotesEntryActivity extends AppCompatActivity {
    public TextView predictionView, nameView, mrnView, dateView, timeView;
    public ProgressBar noteProgress, voiceProgress, predictionProgress;
    /**
     * noteText holds the CRLF-normalised note built by saveNote and read by SaveNoteTask on its
     * background thread, so it must be set before the task starts.
     */
    public String noteText = "", patientName;
    /**
     * Suggestion lines shared by PredictionLoadTask, which refills it, and filterPredictions,
     * which searches it on every edit.
     */
    public ArrayList<String> predictions = new ArrayList<String>();
    /**
     * Starts as an unexecuted task whose status is PENDING, so the first save skips the cancel
     * step in saveNote.
     */
    public SaveNoteTask saveTask = new SaveNoteTask();
    public SpeechInput voiceInput;
    public int patientId, admissionId, hour, day, month, year, minute;
    /**
     * Bounds of the text from the start of the cursor's line up to the cursor, recorded by the
     * text watcher and replaced when a suggestion is tapped.
     */
    public int selectionStart = 0, selectionEnd = 0;
    public EditText noteInput;
    public Calendar calendar;
    public CardView noteCard;
    public Menu optionsMenu;
    public FloatingActionButton micButton;
    public InputMethodManager inputMethodManager;
    public SharedPreferences preferences;

    @Override
    public void onBackPressed() {
        // The interaction time is recorded even when leaving is blocked, so a refused back press
        // still counts as activity.
        AppUtils.saveLastInteractionTime(this);
        // When shouldBlockExit returns true, its snackbar's Go Back action is the only way out,
        // through finish().
        if (!shouldBlockExit())
            // Default back handling of the base activity
            super.onBackPressed();

        overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure anywhere in setup is only logged, so the screen can stay open with some views
        // or listeners unset.
        try {
            setContentView(R.layout.activity_nurses_notes_entry);

            Intent intent = getIntent();
            // A missing extra gives 0 for either id, and 0 is then sent to the server unchanged.
            patientId = intent.getIntExtra("patient_ID", 0);
            patientName = intent.getStringExtra("patient_Name");
            admissionId = intent.getIntExtra("admission_ID", 0);
            micButton = findViewById(R.id.imageViewMic);
            noteCard = findViewById(R.id.cardViewNote);
            noteInput = findViewById(R.id.editTextNote);
            predictionView = findViewById(R.id.textViewPrediction);
            nameView = findViewById(R.id.textViewName);
            mrnView = findViewById(R.id.textViewMRN);
            dateView = findViewById(R.id.textViewDate);
            timeView = findViewById(R.id.textViewTime);
            noteProgress = findViewById(R.id.progressBarNote);
            voiceProgress = findViewById(R.id.progressBarVoice);
            predictionProgress = findViewById(R.id.progressBarPrediction);

            AppUtils.saveLastInteractionTime(this);
            preferences = getSharedPreferences("default_preferences", Context.MODE_PRIVATE);

            nameView.setText(patientName);
            // The patient id is shown as the MRN.
            mrnView.setText("MRN: " + patientId);

            String genderAge = getIntent().getStringExtra("GenderAge");

            TextView txtgender_age = findViewById(R.id.textViewGenderAge);
            txtgender_age.setText(genderAge);

            inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            calendar = Calendar.getInstance();

            noteInput.requestFocus();
            // The suggestion request starts at once, so the list fills while the user begins
            // typing.
            new PredictionLoadTask().execute();

            // The speech helper writes recognised text into noteInput and shows voiceProgress
            // while it listens.
            voiceInput = new SpeechInput(this, voiceProgress, noteInput);

            // A save prompt is offered as soon as the screen opens; its action goes through the
            // same saveNote path as the menu.
            Snackbar snackbar_save = Snackbar.make(noteInput, "Save note?", Snackbar.LENGTH_LONG)
                    .setAction("Save", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NursesNotesEntryActivity.this.saveNote();
                        }
                    });
            snackbar_save.show();

            // Calendar months are zero-based, so 1 is added to show January as 01.
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DAY_OF_MONTH);
            year = calendar.get(Calendar.YEAR);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
            String date = String.format("%02d/%02d/%04d", month, day, year);
            boolean pm = hour >= 12;
            int displayHour;
            // Converts to a 12-hour clock: hour 0 shows 12 AM, hour 12 shows 12 PM, and hour 15
            // gives 15 % 12 = 3 PM.
            if (hour == 12 || hour == 0)
                displayHour = 12;
            else
                displayHour = hour % 12;
            String time = String.format("%02d:%02d %s", displayHour, minute, pm ? "PM" : "AM");
            dateView.setText(AppUtils.formatDay(date));
            timeView.setText(time);

            micButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.saveLastInteractionTime(NursesNotesEntryActivity.this);
                    // When idle, the tap asks for microphone permission, and
                    // onRequestPermissionsResult starts listening under the same request code 100;
                    // otherwise the tap stops a running session.
                    if (voiceInput.idle)
                        ActivityCompat.requestPermissions(NursesNotesEntryActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
                    else
                        voiceInput.stopListening();
                }
            });

            predictionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        AppUtils.saveLastInteractionTime(NursesNotesEntryActivity.this);
                        // Two spaces are appended to the suggestion; the later trim on save
                        // removes them only at the ends of the whole note.
                        String selectedText = predictionView.getText().toString().trim() + "  ";
                        // A blank note is left untouched, because selectionStart and selectionEnd
                        // only describe a line typed since the last edit.
                        if (!noteInput.getText().toString().trim().equals("")) {
                            // Replace the text typed on the current line with the suggestion
                            noteInput.getText().replace(selectionStart, selectionEnd, selectedText);
                            // Example: selectionStart 10 with "Pulse regular  " (15 characters)
                            // gives length 25, so the selection covers only the final space, at 24
                            // to 25.
                            int length = selectionStart + selectedText.length();
                            noteInput.setSelection(length - 1, length);
                        }
                    } catch (Exception e) {
                        FileLogger.logExceptionWithMessage("textviewPrediction click", e);
                    }
                }
            });

            noteInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // The watcher fires after every edit, including programmatic ones such as
                        // the suggestion replacement and clearing the note after a save.
                        String text = noteInput.getText().toString();
                        selectionEnd = noteInput.getSelectionEnd();
                        String subStr = text.substring(0, selectionEnd);
                        // The fragment starts just after the last newline before the cursor, or at
                        // 0 on the first line: for "BP stable\nPul" with the cursor at 13,
                        // selectionStart is 10 and the fragment is "Pul".
                        selectionStart = subStr.lastIndexOf("\n") + 1;
                        subStr = subStr.substring(selectionStart, selectionEnd);
                        FileLogger.log("subText:" + subStr);

                        // An empty fragment, as after Enter or a cleared note, blanks the
                        // suggestion instead of matching every entry.
                        if (!subStr.isEmpty()) {
                            filterPredictions(subStr);
                        } else {
                            predictionView.setText("");
                        }
                    } catch (Exception e) {
                        // Any failure while reading the text also clears the suggestion, so no
                        // stale suggestion is shown.
                        predictionView.setText("");
                        FileLogger.logException(e);
                    }
                }
            });
        } catch (Exception ex) {
            FileLogger.logExceptionWithMessage("Nurses Notes oncreate", ex);
        }
    }

    /**
     * Matching ignores case. A prefix match beats a substring match, and within each kind the last
     * matching entry in list order wins. Example: with ["Pulse weak", "Pulse strong", "Repulsed"]
     * and "puls", both prefix entries match and "Pulse strong" is shown. Only if nothing starts
     * with the text is a containing entry such as "Repulsed" used.
     */
    public void filterPredictions(String subText) {
        try {
            String startsWithVal = "", containsVal = "";
            for (String item : predictions) {
                if (item.toLowerCase().startsWith(subText.toLowerCase()))
                    startsWithVal = item;
                else if (item.toLowerCase().contains(subText.toLowerCase()))
                    containsVal = item;
            }

            if (!startsWithVal.isEmpty()) {
                predictionView.setText(startsWithVal);
            } else if (!containsVal.isEmpty()) {
                predictionView.setText(containsVal);
            } else {
                predictionView.setText("");
            }
        } catch (Exception ex) {
            FileLogger.logExceptionWithMessage("Exception filter", ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 100, used by the mic button, is handled here.
        if (requestCode == 100) {
            try {
                // An empty result array, as after an interrupted request, throws here and the
                // exception is only logged.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    voiceInput.startListening();
                else {
                    Toast.makeText(NursesNotesEntryActivity.this, "Record audio permission Denied!", Toast.LENGTH_SHORT).show();
                    voiceInput.stopListening();
                }
            } catch (Exception ex) {
                FileLogger.logExceptionWithMessage("onrequestpermissionresult", ex);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // The menu is rebuilt each time it is prepared, so the Home (102) and Save (101) items
            // never appear twice.
            menu.clear();
            MenuItem item_home = menu.add(0, 102, Menu.NONE, "Home");
            item_home.setIcon(R.drawable.ic_home);
            item_home.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem item_save = menu.add(1, 101, 0, "Save");
            item_save.setIcon(R.drawable.ic_check);
            item_save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Kept so that SaveNoteTask can disable and re-enable the Save item by id 101 while a
            // save is in progress.
            optionsMenu = menu;
        } catch (Exception ex) {
            FileLogger.logExceptionWithMessage("onprepareoptionsmenu", ex);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public final void saveNote() {
        try {
            AppUtils.saveLastInteractionTime(this);
            inputMethodManager.hideSoftInputFromWindow(noteInput.getWindowToken(), 0);
            String note = noteInput.getText().toString().trim();
            // noteText is rebuilt from scratch on each save so that no earlier note's text is
            // carried over.
            noteText = "";
            // Normalize line endings to CRLF
            Scanner scanner = new Scanner(note);
            // Each line, whatever its original ending, is rejoined with CRLF. "a\nb" becomes
            // "a\r\nb\r\n", and the trim below turns it into "a\r\nb".
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                noteText += line + "\r\n";
            }
            scanner.close();

            noteText = noteText.trim();
            if (noteText.isEmpty()) {
                Snackbar.make(noteInput, "Note is empty", Snackbar.LENGTH_SHORT).show();
            } else {
                // Only a still-running task is cancelled. A new instance is always created because
                // an AsyncTask can be executed only once.
                if (saveTask.getStatus() == AsyncTask.Status.RUNNING)
                    saveTask.cancel(true);

                saveTask = new SaveNoteTask();
                // The serial executor makes queued save tasks run one after another rather than at
                // the same time.
                saveTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        } catch (Exception e) {
            FileLogger.logExceptionWithMessage("menuSaveClick", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            inputMethodManager.hideSoftInputFromWindow(noteInput.getWindowToken(), 0);
            int itemId = item.getItemId();
            if (itemId == 101) {
                // The empty check here covers the menu path. saveNote repeats it with its own
                // snackbar for calls that come from the startup prompt.
                noteText = noteInput.getText().toString().trim();
                if (noteText.isEmpty())
                    Toast.makeText(NursesNotesEntryActivity.this, "Nothing to save. Note is empty.", Toast.LENGTH_SHORT).show();
                else
                    saveNote();
                return true;
            } else if (itemId == 102) {
                // Home restarts MainActivity in a cleared task, discarding this screen, but only
                // when no save is running and the note is empty.
                if (!shouldBlockExit()) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
                }
                return true;
            } else if (itemId == android.R.id.home) {
                onBackPressed();
                return true;
            }
        } catch (Exception ex) {
            FileLogger.logExceptionWithMessage("onoptionsitemselected", ex);
        }
        // Unhandled ids, or an exception, report the item as not consumed.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.saveLastInteractionTime(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.saveLastInteractionTime(this);
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            // Releasing the recognizer and marking the helper idle means the next mic tap asks for
            // permission and starts a fresh session.
            voiceInput.destroyRecognizer();
            voiceInput.idle = true;
        } catch (Exception ex) {
            FileLogger.logExceptionWithMessage("onStop", ex);
        }
    }

    public boolean shouldBlockExit() {
        try {
            // A visible note progress bar is the only sign of a save in progress, set and cleared
            // by SaveNoteTask.
            if (noteProgress.getVisibility() == View.VISIBLE) {
                Snackbar snackbar = Snackbar.make(noteCard, "Saving note, Please wait. If you go back, Saving might fail.", Snackbar.LENGTH_LONG);
                snackbar.setAction("Go Back", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NursesNotesEntryActivity.this.finish();
                    }
                });
                snackbar.show();
                return true;
            } else if (!noteInput.getText().toString().trim().isEmpty()) {
                Snackbar snackbar = Snackbar.make(noteCard, "Unsaved note will be lost. Are you sure to go back?", Snackbar.LENGTH_LONG);
                snackbar.setAction("Go Back", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NursesNotesEntryActivity.this.finish();
                    }
                });
                snackbar.show();
                return true;
            }
        } catch (Exception e) {
            FileLogger.logExceptionWithMessage("onBack", e);
        }
        // Also reached after an exception, in which case leaving is allowed.
        return false;
    }

    /**
     * Fetches suggestion lines for the patient. The list is emptied before the request and
     * refilled on the UI thread afterwards, so filterPredictions finds no suggestions while the
     * request is running.
     */
    public class PredictionLoadTask extends AsyncTask<String, Void, String> {
        /**
         * Background-only buffer, so predictions is never changed off the UI thread.
         */
        public final ArrayList<String> loaded = new ArrayList<String>();
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                predictionProgress.setVisibility(View.VISIBLE);
                predictions.clear();
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception GetPredictNotes.preexecute", e);
            }
        }

        @Override
        public String doInBackground(String... strings) {
            try {
                AppUtils.saveLastInteractionTime(NursesNotesEntryActivity.this);
                // onPreExecute empties predictions before the request; the suggestions are
                // collected here and handed to predictions in onPostExecute, on the UI thread.

                JSONObject jpost = new JSONObject();
                jpost.put("key", preferences.getString("api_key", ""));
                jpost.put("_PatientID", patientId);

                String s = new ApiClient().post(NursesNotesEntryActivity.this, "NursesNotes/GetPredictNursesNotes", jpost);
                FileLogger.log("s:" + s);

                String res = ApiClient.parseResponse(s);
                FileLogger.log("res:" + res);
                // The parsed response counts as usable only when it begins with "valid". The JSON
                // payload starts after the first colon.
                if (res.startsWith("valid")) {

                    res = res.substring(res.indexOf(":") + 1);
                    JSONObject jobj = new JSONObject(res);
                    JSONArray jarr = jobj.getJSONArray("root");

                    for (int i = 0; i < jarr.length(); i++) {
                        JSONObject jobjInner = jarr.getJSONObject(i);
                        // The current key also contains the past key's name, so isPredictPast is
                        // true for current entries as well; the current branch must therefore be
                        // tested first.
                        boolean isPredictCurrent = jobjInner.toString().contains("PredictNursesNotesCurrent");
                        boolean isPredictPast = jobjInner.toString().contains("PredictNursesNotes");

                        if (isPredictCurrent) {
                            jobjInner = new JSONObject(jobjInner.toString());
                            JSONArray jarrInner = jobjInner.getJSONArray("PredictNursesNotesCurrent");

                            for (int j = 0; j < jarrInner.length(); j++) {
                                jobj = jarrInner.getJSONObject(j);
                                String val = jobj.getString("Notes");
                                FileLogger.log(val);

                                // The server encodes quotes and line breaks as placeholder tokens
                                if (val.contains("]DOUBLEQUOTE[")) val = val.replace("]DOUBLEQUOTE[", "\"");

                                // "]NEWLINE[n" is replaced before the shorter "]NEWLINE[" so that
                                // its trailing n does not stay on the next line. Both are mapped
                                // to one delimiter, split on it, and empty pieces are dropped.
                                // Example: "Turn q2h]NEWLINE[nCheck skin" yields "Turn q2h" and
                                // "Check skin" as separate suggestions.
                                if (val.contains("]NEWLINE[n") || val.contains("]NEWLINE[")) {
                                    val = val.replace("]NEWLINE[n", "~!@#%&").replace("]NEWLINE[", "~!@#%&");
                                    String[] arr = val.split("~!@#%&");
                                    for (int k = 0; k < arr.length; k++) {
                                        if (!arr[k].isEmpty()) {
                                            loaded.add(arr[k]);
                                        }
                                    }
                                } else {
                                    loaded.add(val);
                                }
                            }
                        } else if (isPredictPast) {
                            // Entries under the past key go through the same quote and line-break
                            // decoding as current ones.
                            jobjInner = new JSONObject(jobjInner.toString());
                            JSONArray jarrInner = jobjInner.getJSONArray("PredictNursesNotes");

                            for (int j = 0; j < jarrInner.length(); j++) {
                                jobj = jarrInner.getJSONObject(j);
                                String val = jobj.getString("Notes");
                                FileLogger.log(val);

                                if (val.contains("]DOUBLEQUOTE[")) val = val.replace("]DOUBLEQUOTE[", "\"");

                                if (val.contains("]NEWLINE[n") || val.contains("]NEWLINE[")) {
                                    val = val.replace("]NEWLINE[n", "~!@#%&").replace("]NEWLINE[", "~!@#%&");
                                    String[] arr = val.split("~!@#%&");
                                    for (int k = 0; k < arr.length; k++) {
                                        if (!arr[k].isEmpty()) {
                                            loaded.add(arr[k]);
                                        }
                                    }
                                } else {
                                    loaded.add(val);
                                }
                            }
                        }
                    }
                } else {
                    // Any non-valid result only shows a snackbar; predictions stays empty until
                    // the next load.
                    runOnUiThread(() -> Snackbar.make(noteInput, "Prediction unavailable", Snackbar.LENGTH_SHORT).show());
                }
            } catch (Exception ex) {
                FileLogger.logExceptionWithMessage("Exception GetPredictNotes.doInBackground", ex);
            }
            // The result string is unused; the suggestions travel through the loaded buffer
            // instead.
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the UI thread, so the filter only sees a complete list. Suggestions
            // collected before an exception in doInBackground are still added.
            predictions.addAll(loaded);
            predictionProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Uploads noteText for the current patient and admission. doInBackground returns the message
     * to show, and the saved flag tells onPostExecute whether to treat it as success.
     */
    public class SaveNoteTask extends AsyncTask<String, Void, String> {
        public final NursesNotesEntryActivity activity = NursesNotesEntryActivity.this;
        /**
         * Set only from doInBackground and read in onPostExecute, which the framework runs after
         * doInBackground has finished.
         */
        public boolean saved = false;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                AppUtils.saveLastInteractionTime(NursesNotesEntryActivity.this);
                // Input and the Save item stay disabled until onPostExecute, so the note cannot be
                // edited or submitted again during the upload.
                NursesNotesEntryActivity.this.noteInput.setEnabled(false);
                NursesNotesEntryActivity.this.noteProgress.setVisibility(View.VISIBLE);
                NursesNotesEntryActivity.this.optionsMenu.findItem(101).setEnabled(false);
                Snackbar.make(noteInput, "Saving Note...", Snackbar.LENGTH_INDEFINITE).show();
            } catch (Exception e) {
                NursesNotesEntryActivity.this.optionsMenu.findItem(101).setEnabled(true);
                FileLogger.logExceptionWithMessage("savenote onpreexecute exception", e);
            }
        }

        @Override
        public String doInBackground(String... strings) {
            // Default message, returned on every path that does not confirm a saved note id.
            String resData = "Failed to save note";
            try {
                SharedPreferences prefs = getSharedPreferences("default_preferences", Context.MODE_PRIVATE);
                String userName = prefs.getString("username", "");

                JSONObject jpost = new JSONObject();
                jpost.put("key", preferences.getString("api_key", ""));
                jpost.put("_PatientID", patientId);
                jpost.put("_AdmissionID", admissionId);
                jpost.put("_Note", noteText);
                jpost.put("_User", userName);

                String s = new ApiClient().post(NursesNotesEntryActivity.this, "NursesNotes/NewNote", jpost);
                FileLogger.log("s:" + s);
                // Transport-level markers are checked on the raw response before any parsing; each
                // case ends with the default failure message.
                if (s.contains("EmptyData")) {
                    return resData;
                } else if (s.isEmpty()) {
                    runOnUiThread(() -> Snackbar.make(noteInput, "Response unavailable", Snackbar.LENGTH_SHORT).show());
                } else if (s.startsWith("APIException")) {
                    runOnUiThread(() -> Snackbar.make(noteInput, "Server Busy", Snackbar.LENGTH_SHORT).show());
                } else if (s.equals("Host unreachable")) {
                    runOnUiThread(() -> Snackbar.make(noteInput, "Host unreachable. Check connection.", Snackbar.LENGTH_SHORT).show());
                } else {
                    String res = ApiClient.parseResponse(s);
                    FileLogger.log("res:" + res);
                    if (res.startsWith("valid")) {

                        res = res.substring(res.indexOf(":") + 1);
                        JSONObject jobj = new JSONObject(res);
                        JSONArray jarr = jobj.getJSONArray("NewNoteResult");

                        // Success requires a first result row with an NNID greater than 0; an
                        // empty array or a zero id falls through to the failure message.
                        if (jarr.length() > 0) {
                            jobj = jarr.getJSONObject(0);
                            int NNID = jobj.getInt("NNID");
                            if (NNID > 0) {
                                saved = true;
                                return "Note Saved Successfully.";
                            } else {
                                saved = false;
                            }
                        }
                    } else {
                        // A response that does not parse as valid is handed to
                        // NursesNotesSaveUnknownResponseRunnable along with this task.
                        runOnUiThread(new NursesNotesSaveUnknownResponseRunnable(this));
                    }
                }
            } catch (Exception ex) {
                // Runs on the UI thread because menu and snackbar calls cannot be made from the
                // background thread.
                runOnUiThread(() -> {
                    optionsMenu.findItem(101).setEnabled(true);
                    Snackbar.make(nameView, "Failed to save", Snackbar.LENGTH_SHORT).show();
                });
                FileLogger.logExceptionWithMessage("savenote doInBackground exception", ex);
            }
            return resData;
        }

        @Override
        public void onPostExecute(String resData) {
            try {
                // Restores the controls that onPreExecute disabled, on success and failure alike.
                optionsMenu.findItem(101).setEnabled(true);
                noteProgress.setVisibility(View.GONE);
                noteInput.setEnabled(true);
                if (saved) {
                    Snackbar.make(noteInput, resData, Snackbar.LENGTH_LONG).show();
                    // Clearing the note makes the text watcher blank the suggestion, and the list
                    // is then fetched again from the server.
                    noteInput.setText("");
                    new PredictionLoadTask().execute();
                } else {
                    // Failures keep the typed note so the user can try to save it again.
                    Toast.makeText(NursesNotesEntryActivity.this, resData, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                optionsMenu.findItem(101).setEnabled(true);
                FileLogger.logExceptionWithMessage("save note onpostexcecute exception", e);
            }
        }
    }
}
