/*
 * Shows an admitted patient's progress notes as a list fetched from the server, and lets an
 * in-place editor card revise a note with voice dictation and line-by-line suggestions. Each
 * onResume starts a fresh SavedNotesTask, which clears notes and predictions, posts the patient
 * and admission ids, and hands the parsed rows to the RecyclerView adapter on the main thread.
 * While the editor card is open, typing updates lineStart and cursorEnd, showPrediction picks a
 * suggestion from predictions, and tapping that suggestion rewrites the current line. Saving runs
 * UpdateNoteTask, which sends the note under cnid, checks the returned text against what was sent
 * and reloads the list on success. The tasks and handleBackPress reach the options menu through
 * the menu field, so onPrepareOptionsMenu must have run before them.
 */
package com.lanvomex.bedsideassistant;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.ProgressNotesOptionsClickListener;
import app.ui.ProgressNotesUpdateUnknownResponseRunnable;
import app.ui.ProgressNotesLoadUnknownResponseRunnable;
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
 * Menu item 101 does two jobs: with the editor card visible it saves the edited note, otherwise it
 * opens the new-note entry screen for permitted users. Item 102 returns home and 103 opens the OP
 * notes list for the same patient.
 */
public class ProgressNotesListActivity extends AppCompatActivity {

    public TextView predictionView, nameView, mrnView, noDataView;
    public EditText noteInput;
    public CardView noteCard;
    public FloatingActionButton micButton;
    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView notesRecycler;
    public ProgressBar noteProgress, voiceProgress;
    /**
     * Holds the api_key sent with each request in this class, plus the username and is_doctor
     * values that decide who may create a note.
     */
    public SharedPreferences prefs;
    public SpeechInput voiceHelper;
    /**
     * Suggestion lines searched by showPrediction. PredictNotesTask fills it and SavedNotesTask
     * empties it when a load starts, so after a reload it stays empty until predictions are
     * fetched again.
     */
    public ArrayList<String> predictions = new ArrayList<>();
    /**
     * The adapter's backing list, shared by reference with notesAdapter. It is cleared and
     * refilled only in SavedNotesTask's main-thread steps, and each change is followed by
     * notifyDataSetChanged.
     */
    public ArrayList<NoteItem> notes = new ArrayList<>();
    public NoteAdapter notesAdapter;
    public String patientName, genderAge;
    public InputMethodManager inputManager;
    /**
     * lineStart and cursorEnd bound the text from the start of the cursor's line up to the cursor;
     * afterTextChanged sets them and a suggestion tap replaces that range. cnid is the id
     * UpdateNoteTask sends as the note to replace.
     */
    public int lineStart = 0, cursorEnd = 0, patientId, admissionId, cnid;
    /**
     * Trimmed text the editor opened with. Save and back compare the trimmed editor text with it
     * to detect edits, and closing the editor through back resets it to an empty string.
     */
    public String originalNote = "";
    /**
     * Captured in onPrepareOptionsMenu; UpdateNoteTask and handleBackPress call menu.findItem(101)
     * on it, so the menu must be prepared before they run.
     */
    public Menu menu;
    /**
     * The current list load. An AsyncTask runs only once, so onResume and a successful update each
     * replace it with a new instance instead of executing it again.
     */
    public SavedNotesTask savedNotesTask = new SavedNotesTask();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_progress_notes_list);
            // If an id extra is missing it falls back to 0. The same four extras are passed on to
            // the entry and OP screens.
            patientId = getIntent().getIntExtra("patient_ID", 0);
            patientName = getIntent().getStringExtra("patient_Name");
            admissionId = getIntent().getIntExtra("admission_ID", 0);

            micButton = findViewById(R.id.imageViewMic);
            noteCard = findViewById(R.id.cardViewNote);
            noteInput = findViewById(R.id.editTextNote);
            predictionView = findViewById(R.id.textViewPrediction);
            nameView = findViewById(R.id.textViewName);
            mrnView = findViewById(R.id.textViewMRN);
            noDataView = findViewById(R.id.textViewNoData);
            noteProgress = findViewById(R.id.progressBarNote);
            voiceProgress = findViewById(R.id.progressBarVoice);
            swipeRefresh = findViewById(R.id.swipeRefreshLayout);
            notesRecycler = findViewById(R.id.recyclerView);

            prefs = getSharedPreferences("default_preferences", MODE_PRIVATE);
            AppUtils.saveLastInteractionTime(this);

            nameView.setText(patientName);
            mrnView.setText("MRN: " + patientId);
            genderAge = getIntent().getStringExtra("GenderAge");
            TextView genderAgeView = findViewById(R.id.textViewGenderAge);
            genderAgeView.setText(genderAge);

            inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            Calendar myCalendar = Calendar.getInstance();

            // SpeechInput is given the note field and the voice progress bar; its idle flag
            // decides whether a mic tap starts or stops listening.
            voiceHelper = new SpeechInput(this, voiceProgress, noteInput);
            notesAdapter = new NoteAdapter(notes);
            // Orientation 1 is LinearLayoutManager.VERTICAL, and the list is not reversed.
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, 1, false);
            notesRecycler.setLayoutManager(layoutManager);
            notesRecycler.setItemAnimator(new DefaultItemAnimator());
            notesRecycler.setAdapter(notesAdapter);
            swipeRefresh.setOnRefreshListener(new RefreshListener(this));

            micButton.setOnClickListener(view -> {
                try {
                    AppUtils.saveLastInteractionTime(this);
                    // When idle, listening starts only after the permission result arrives in
                    // onRequestPermissionsResult; otherwise the tap stops the current session.
                    if (voiceHelper.idle) {
                        // Request code 100 is the value onRequestPermissionsResult matches before
                        // it starts listening.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
                    } else {
                        voiceHelper.stopListening();
                    }
                } catch (Exception ex) {
                    FileLogger.logExceptionWithMessage("imageMic click", ex);
                }
            });

            // Replaces the current line up to the cursor with the suggested text
            predictionView.setOnClickListener(view -> {
                try {
                    AppUtils.saveLastInteractionTime(this);
                    // The suggestion is inserted with two trailing spaces. Afterwards the
                    // selection covers the second of those spaces.
                    String t = predictionView.getText().toString().trim() + "  ";
                    // Nothing is inserted into a blank editor. Example: the text is "Vitals ok", a
                    // line break, then "bp", with the cursor at the end, so lineStart is 10 and
                    // cursorEnd is 12. Tapping "bp 120/80" replaces "bp" with the 11-character t,
                    // so pos is 21 and the selection spans 20 to 21.
                    if (!noteInput.getText().toString().trim().equals("")) {
                        noteInput.getText().replace(lineStart, cursorEnd, t);
                        int pos = lineStart + t.length();
                        noteInput.setSelection(pos - 1, pos);
                    }
                } catch (Exception ex) {
                    FileLogger.logExceptionWithMessage("textviewPrediction click", ex);
                }
            });

            noteInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        String s = noteInput.getText().toString();
                        cursorEnd = noteInput.getSelectionEnd(); //current cursor position
                        String subText = s.substring(0, cursorEnd);
                        // lastIndexOf returns -1 when the text before the cursor has no line
                        // break, so lineStart becomes 0 and all the text up to the cursor is
                        // matched.
                        lineStart = subText.lastIndexOf("\n") + 1;
                        subText = subText.substring(lineStart, cursorEnd);
                        FileLogger.log("subText:" + subText);
                        // An empty current line, such as just after a line break, clears the
                        // suggestion; an empty input would otherwise prefix-match every entry.
                        if (!subText.isEmpty()) {
                            showPrediction(subText);
                        } else
                            predictionView.setText("");
                    } catch (Exception ex) {
                        // On any failure the suggestion is cleared so a stale one is not left on
                        // screen.
                        predictionView.setText("");
                        FileLogger.logException(ex);
                    }
                }
            });
        } catch (Exception ex) {
            FileLogger.logExceptionWithMessage(" Notes list oncreate", ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.saveLastInteractionTime(this);
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            // Setting idle after destroying the recognizer makes the next mic tap go through the
            // permission request again and start a new session.
            voiceHelper.destroyRecognizer();
            voiceHelper.idle = true;
        } catch (Exception e) {
            FileLogger.logExceptionWithMessage("onstop", e);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // The menu is rebuilt on each prepare, so item 101 goes back to the add icon whenever
            // the menu is prepared again.
            menu.clear();
            // Show-as-action 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps all three items in
            // the app bar.
            menu.add(0, 102, 0, "Home").setIcon(R.drawable.ic_home).setShowAsAction(2);
            menu.add(1, 103, 0, "OP").setIcon(R.drawable.ic_op).setShowAsAction(2);
            menu.add(2, 101, 0, "New").setIcon(R.drawable.ic_add).setShowAsAction(2);
            this.menu = menu;
        } catch (Exception e) {
            FileLogger.logExceptionWithMessage("onprepareoptionsmenu", e);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            AppUtils.saveLastInteractionTime(this);
            // Any item tap, including an unknown id, hides the soft keyboard first.
            inputManager.hideSoftInputFromWindow(noteInput.getWindowToken(), 0);
            int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                onBackPressed();
            } else if (itemId == 101) {
                // While the editor card is shown, item 101 saves instead of creating. A blank
                // note, or one equal to originalNote, is rejected with a toast and no request is
                // sent.
                if (noteCard.getVisibility() == View.VISIBLE) {
                    String editedNote = noteInput.getText().toString().trim();
                    if (editedNote.isEmpty()) {

                        Toast.makeText(this, "Nothing to save. Note is empty.", Toast.LENGTH_SHORT).show();
                        return true;
                    } else {
                        if (!editedNote.equals(originalNote)) {
                            // UpdateNoteTask reads the editor text itself in onPreExecute, so
                            // nothing is passed to execute.
                            new UpdateNoteTask().execute();
                        } else {
                            Toast.makeText(this, "No changes in note.", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
                } else if (prefs.getString("username", "").equals("admin") || prefs.getBoolean("is_doctor", false)) {
                    Intent intent = new Intent(this, ProgressNotesEntryActivity.class);
                    intent.putExtra("patient_ID", patientId);
                    intent.putExtra("patient_Name", patientName);
                    intent.putExtra("admission_ID", admissionId);
                    intent.putExtra("GenderAge", genderAge);
                    startActivity(intent);
                    overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
                } else {
                    Toast.makeText(this, "You don't have permission to add new Progress Note", Toast.LENGTH_SHORT).show();
                }
            } else if (itemId == 102) {
                // With the editor open, Home acts like Back and stops there. It opens MainActivity
                // only when handleBackPress returns false.
                if (!handleBackPress()) {
                    Intent homeIntent = new Intent(getApplicationContext(), MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK clears the existing task, so Back from
                    // MainActivity does not return to this screen.
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(homeIntent);
                    overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
                }
            } else if (itemId == 103) {
                try {
                    AppUtils.saveLastInteractionTime(this);
                    Intent opIntent = new Intent(this, ProgressNotesListOPActivity.class);
                    opIntent.putExtra("patient_ID", patientId);
                    opIntent.putExtra("admission_ID", admissionId);
                    opIntent.putExtra("patient_Name", patientName);
                    opIntent.putExtra("GenderAge", genderAge);
                    startActivity(opIntent);
                    overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
                } catch (Exception e) {
                    FileLogger.logExceptionWithMessage("card progress", e);
                }
            } else {
                // Unknown ids return false so the framework can handle them.
                return false;
            }
            return true;
        } catch (Exception e) {
            FileLogger.logExceptionWithMessage("onoptionsitemselected", e);
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        AppUtils.saveLastInteractionTime(this);
        // super.onBackPressed, which leaves this screen, runs only when no editor state handled
        // the press.
        if (!handleBackPress())
            super.onBackPressed();
        overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            try {
                // 0 is PackageManager.PERMISSION_GRANTED. An empty grantResults array, as when the
                // request is interrupted, throws here and is only logged.
                if (grantResults[0] == 0) {
                    voiceHelper.startListening();
                } else {
                    Toast.makeText(this, "Permission Denied!", Toast.LENGTH_SHORT).show();
                    voiceHelper.stopListening();
                }
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("onrequestpermissionresult", e);
            }
        }
    }

    // Suggests the last entry starting with the input, otherwise the last one containing it
    public void showPrediction(String input) {
        try {
            String prefixMatch = "";
            String containsMatch = "";
            // Matching ignores case, and later entries overwrite earlier ones. Example: with
            // predictions "BP stable", "bp 120/80", "Patient BP low" and input "bp", the first two
            // both prefix-match, so prefixMatch ends as "bp 120/80". The third only sets
            // containsMatch, which is ignored because a prefix match exists.
            for (String value : predictions) {
                if (value.toLowerCase().startsWith(input.toLowerCase())) {
                    prefixMatch = value;
                } else if (value.toLowerCase().contains(input.toLowerCase())) {
                    containsMatch = value;
                }
            }
            if (!prefixMatch.isEmpty()) {
                predictionView.setText(prefixMatch);
            } else if (!containsMatch.isEmpty()) {
                predictionView.setText(containsMatch);
            } else {
                predictionView.setText("");
            }
        } catch (Exception e) {
            FileLogger.logExceptionWithMessage("Exception filter", e);
        }
    }

    @Override
    public void onResume() {
        try {
            AppUtils.saveLastInteractionTime(this);
            super.onResume();
            // A running load is cancelled so that its onPostExecute does not append its rows after
            // the new load's onPreExecute has cleared the list.
            if (savedNotesTask.getStatus() == AsyncTask.Status.RUNNING) {
                savedNotesTask.cancel(true);
            }
            savedNotesTask = new SavedNotesTask();
            // SERIAL_EXECUTOR runs loads one after another, so the new request starts only after
            // the previous task's background work returns.
            savedNotesTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } catch (Exception e) {
            FileLogger.logExceptionWithMessage("onResume", e);
        }
    }

    public class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.NoteViewHolder> {
        public final ProgressNotesListActivity progressNotesListActivity = ProgressNotesListActivity.this;

        public ArrayList<NoteItem> items;
        public boolean firstBind = true;

        public NoteAdapter(ArrayList<NoteItem> items) {
            this.items = items;
        }

        /**
         * Returning the position as the view type gives each row its own type. RecyclerView then
         * keeps a separate holder per position and does not reuse one across rows, so the options
         * button shown on one holder does not appear on other rows.
         */
        @Override
        public int getItemViewType(int i) {
            return i;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public NoteViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_nurses_notes_list, viewGroup, false);
            return new NoteViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull NoteAdapter.NoteViewHolder noteViewHolder, int pos) {
            try {
                NoteItem item = items.get(pos);
                noteViewHolder.noteText.setTextColor(ContextCompat.getColor(ProgressNotesListActivity.this, R.color.color6));
                noteViewHolder.noteText.setText(item.text);
                noteViewHolder.noteDate.setText(item.date);
                noteViewHolder.noteUser.setText(item.doctor);
                // Only the first bound item gets the options button
                if (firstBind) {
                    // firstBind is cleared on the first bind and is not set back anywhere in this
                    // class. Across reloads through this adapter, the button and its listener,
                    // which keeps that bind's pos, stay with that one holder.
                    firstBind = false;
                    noteViewHolder.noteOptions.setVisibility(View.VISIBLE);
                    noteViewHolder.noteOptions.setOnClickListener(new ProgressNotesOptionsClickListener(this,noteViewHolder,pos));
                }
            } catch (Exception ex) {
                FileLogger.logExceptionWithMessage("  note onBindViewHolder exception", ex);
            }
        }

        public class NoteViewHolder extends RecyclerView.ViewHolder {

            public TextView noteText, noteDate, noteUser, noteOptions;

            public NoteViewHolder(@NonNull View itemView) {
                super(itemView);

                try {
                    noteText = itemView.findViewById(R.id.textViewNote);
                    noteDate = itemView.findViewById(R.id.textViewDate);
                    noteUser = itemView.findViewById(R.id.textViewUser);
                    noteOptions = itemView.findViewById(R.id.textViewOptions);
                } catch (Exception ex) {
                    FileLogger.logExceptionWithMessage("note MyViewHolder exception", ex);
                }
            }
        }
    }

    public class NoteItem {
        public int noteId;
        public String text;
        public String date;
        public String doctor;

        /**
         * Arguments come in the order id, date, doctor, text, which is not the order of the
         * fields.
         */
        public NoteItem(int noteId, String date, String doctor, String text) {

            this.noteId = noteId;
            this.date = date;
            this.doctor = doctor;
            // The server encodes quotes and line breaks as text markers
            if (text.contains("]DOUBLEQUOTE[")) {
                text = text.replace("]DOUBLEQUOTE[", "\"");
            }
            // The ]NEWLINE[n form is replaced first so its trailing n is not left behind.
            // "a]NEWLINE[nb" becomes a, a line break, then b; replacing ]NEWLINE[ first would
            // leave an n at the start of the second line.
            if (text.contains("]NEWLINE[n") || text.contains("]NEWLINE[")) {
                text = text.replace("]NEWLINE[n", "\n").replace("]NEWLINE[", "\n");
            }
            this.text = text;
        }
    }

    /**
     * Loads the note list. onPreExecute clears notes and predictions, doInBackground collects
     * parsed rows, and onPostExecute, which a cancelled load never runs, adds them to notes and
     * shows the rows or the no-data view.
     */
    public class SavedNotesTask extends AsyncTask<String, Void, String> {
        public final ProgressNotesListActivity progressNotesListActivity = ProgressNotesListActivity.this;
        /**
         * Rows parsed on the background thread are kept here and copied into notes only in
         * onPostExecute, so the adapter's list is not touched off the main thread. Rows parsed
         * before an exception are still shown.
         */
        public final ArrayList<NoteItem> loaded = new ArrayList<>();

        /**
         * Returned only for an EmptyData response. Other paths return null, and onPostExecute only
         * logs the value.
         */
        String result;

        public SavedNotesTask() {
            result = "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                AppUtils.saveLastInteractionTime(ProgressNotesListActivity.this);
                noDataView.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(true);
                // The list is cleared before the request so stale rows are not shown while
                // loading; the refresh spinner stays on until onPostExecute.
                notes.clear();
                predictions.clear();
                notesAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("Exception GetSavedNotes.onPreExecute", e);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject js = new JSONObject();
                js.put("key", prefs.getString("api_key", ""));
                js.put("_PatientID", patientId);
                js.put("_AdmissionID", admissionId);
                ApiClient client = new ApiClient();
                String s = client.post(ProgressNotesListActivity.this, "ProgressNotes/GetProgressNoteList", js);
                FileLogger.log("s:" + s);
                // Responses are checked in this order. A body containing EmptyData counts as no
                // notes. Empty, APIException-prefixed and exact Host unreachable bodies each post
                // a snackbar. Anything else goes through ApiClient.parseResponse.
                if (s.contains("EmptyData")) {
                    return result;
                } else if (s.isEmpty()) {
                    runOnUiThread(() -> Snackbar.make(notesRecycler, "Response unavailable", Snackbar.LENGTH_SHORT).show());
                } else if (s.startsWith("APIException")) {
                    runOnUiThread(() -> Snackbar.make(notesRecycler, "Server Busy", Snackbar.LENGTH_SHORT).show());
                } else if (s.equals("Host unreachable")) {
                    runOnUiThread(() -> Snackbar.make(notesRecycler, "Host unreachable. Check connection.", Snackbar.LENGTH_SHORT).show());
                } else {
                    String res = ApiClient.parseResponse(s);
                    FileLogger.log("res:" + res);

                    if (res.startsWith("valid")) {
                        // The payload is everything after the first colon; for example,
                        // valid:{"ProgressNotes":[]} leaves the JSON object text.
                        res = res.substring(res.indexOf(":") + 1);
                        JSONObject root = new JSONObject(res);
                        // This local notes is the JSON array, and inside this block it hides the
                        // activity's notes list.
                        JSONArray notes = root.getJSONArray("ProgressNotes");
                        for (int i = 0; i < notes.length(); i++) {
                            JSONObject jsonObject = notes.getJSONObject(i);
                            int id = jsonObject.getInt("CNID");
                            String date = jsonObject.getString("Date");
                            String time = jsonObject.getString("Time");
                            String doctor = jsonObject.getString("Doct");
                            String text = jsonObject.getString("Notes");
                            // The date goes through AppUtils.formatDay and is joined to the raw
                            // time with two spaces, giving the single date line shown on the row.
                            NoteItem item = new NoteItem(id,AppUtils.formatDay(date) + "  " + time,doctor,text);
                            loaded.add(item);
                        }
                    } else {
                        // A parsed result that does not start with valid is handed to
                        // ProgressNotesLoadUnknownResponseRunnable on the UI thread.
                        runOnUiThread(new ProgressNotesLoadUnknownResponseRunnable(this));
                    }
                }
            } catch (Exception ex) {
                FileLogger.logExceptionWithMessage("Exception GetSavedNotes.doInBackground", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                FileLogger.log("GetNotes.onPostExecute");
                FileLogger.log("result:" + s);
                swipeRefresh.setRefreshing(false);
                // After EmptyData or a failure, loaded stays empty and the no-data view appears.
                notes.addAll(loaded);
                if(notes.size()>0)
                    noDataView.setVisibility(View.GONE);
                else
                    noDataView.setVisibility(View.VISIBLE);
                notesAdapter.notifyDataSetChanged();
            } catch (Exception ex) {
                FileLogger.logExceptionWithMessage("Exception GetSavedNotes.onPostExecute", ex);
            }
        }
    }

    public class UpdateNoteTask extends AsyncTask<String, Void, String> {
        public final ProgressNotesListActivity activity = ProgressNotesListActivity.this;

        /**
         * noteBody is the text sent to the server, and expectedText is its printable-ASCII form,
         * used to confirm the save.
         */
        public String noteBody = "", expectedText;
        /**
         * Set only when a returned note matches expectedText; onPostExecute branches on this flag,
         * not on the result string.
         */
        public boolean updated = false;
        public Snackbar snackbar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                AppUtils.saveLastInteractionTime(ProgressNotesListActivity.this);
                // Disabling the field and item 101 blocks edits and a second save while the
                // request runs. The visible noteProgress is what handleBackPress reads as an
                // update in progress.
                noteInput.setEnabled(false);
                noteProgress.setVisibility(View.VISIBLE);
                menu.findItem(101).setEnabled(false);
                snackbar = Snackbar.make(noteInput, "Updating Note. Please wait..", Snackbar.LENGTH_INDEFINITE);
                snackbar.show();
                String tempInput = noteInput.getText().toString().trim();
                expectedText = "";
                noteBody = "";
                // Lines are rejoined with CRLF and then trimmed. Example: "Temp 38", a line break,
                // then "Given PCM" becomes noteBody "Temp 38" CRLF "Given PCM", and expectedText
                // "Temp 38Given PCM", because CR and LF fall outside 32 to 126.
                Scanner sc = new Scanner(tempInput);
                while (sc.hasNextLine()) {
                    String line = sc.nextLine();
                    noteBody += line + "\r\n";
                }
                sc.close();
                noteBody = noteBody.trim();
                // Printable ASCII only, for comparing with the note the server returns
                for (int i = 0; i < noteBody.length(); i++) {
                    char c = noteBody.charAt(i);

                    if (c >= (char) 32 && c <= (char) 126) {
                        expectedText += c;
                    }
                }
            } catch (Exception e) {
                menu.findItem(101).setEnabled(true);
                FileLogger.logExceptionWithMessage("updatenote onpreexecute exception", e);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject js = new JSONObject();
                js.put("key", prefs.getString("api_key", ""));
                // cnid is sent as the id of the note to replace.
                js.put("_CNID", cnid);
                js.put("_Note", noteBody);
                ApiClient client = new ApiClient();
                String s = client.post(ProgressNotesListActivity.this, "ProgressNotes/UpdateNote", js);
                FileLogger.log("s:" + s);
                // EmptyData means failure. Empty, APIException and Host unreachable bodies post a
                // snackbar and fall through to the final empty-string return, leaving updated
                // false.
                if (s.contains("EmptyData")) {
                    return "Failed to update note";
                } else if (s.isEmpty()) {
                    runOnUiThread(() -> Snackbar.make(notesRecycler, "Response unavailable", Snackbar.LENGTH_SHORT).show());
                } else if (s.startsWith("APIException")) {
                    runOnUiThread(() -> Snackbar.make(notesRecycler, "Server Busy", Snackbar.LENGTH_SHORT).show());
                } else if (s.equals("Host unreachable")) {
                    runOnUiThread(() -> Snackbar.make(notesRecycler, "Host unreachable. Check connection.", Snackbar.LENGTH_SHORT).show());
                } else {
                    String res = ApiClient.parseResponse(s);
                    FileLogger.log("res:" + res);
                    if (res.startsWith("valid")) {
                        res = res.substring(res.indexOf(":") + 1);
                        JSONObject root = new JSONObject(res);
                        JSONArray array = root.getJSONArray("UpdateNoteResult");
                        // The loop stops at the first returned note whose printable text equals
                        // expectedText.
                        for (int j = 0; j < array.length() && !updated; j++) {
                            JSONObject jsobject = array.getJSONObject(j);
                            String note = jsobject.getString("Notes");
                            FileLogger.log("updated note:"+ note);
                            if (note.contains("]DOUBLEQUOTE[")) {
                                note = note.replace("]DOUBLEQUOTE[", "\"");
                            }
                            if (note.contains("]NEWLINE[n") || note.contains("]NEWLINE[")) {
                                // Unlike NoteItem, this drops newline markers instead of turning
                                // them into line breaks, to match expectedText, which has no CR or
                                // LF. Example: "Temp 38]NEWLINE[nGiven PCM" gives actualText "Temp
                                // 38Given PCM".
                                note = note.replace("]NEWLINE[n", "").replace("]NEWLINE[", "");
                            }
                            String actualText ="";
                            for (int i = 0; i < note.length(); i++) {
                                char c = note.charAt(i);

                                if (c >= (char) 32 && c <= (char) 126) {
                                    actualText += c;
                                }
                            }
                            FileLogger.log(expectedText+":"+actualText);
                            if(expectedText.equals(actualText)){
                                updated = true;
                            }
                        }

                        if (updated) {
                            return "Note Updated Successfully.";
                        }
                        return "Failed to update note";
                    } else {
                        // An unrecognised parsed response goes to
                        // ProgressNotesUpdateUnknownResponseRunnable on the UI thread, and the
                        // method returns an empty string.
                        runOnUiThread(new ProgressNotesUpdateUnknownResponseRunnable(this));
                    }
                }
            } catch (Exception ex) {
                // Item 101 is re-enabled here too; onPostExecute still runs after this return and
                // enables it again.
                runOnUiThread(() -> menu.findItem(101).setEnabled(true));
                FileLogger.logExceptionWithMessage("updatenote doInBackground exception", ex);
                return "something went wrong";
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                menu.findItem(101).setEnabled(true);
                noteProgress.setVisibility(View.GONE);
                noteInput.setEnabled(true);
                // Only a confirmed match closes the editor and reloads the list. Any other outcome
                // keeps the card open with its text so the save can be tried again.
                if (updated) {
                    Snackbar.make(noteInput, result, Snackbar.LENGTH_SHORT).show();
                    // Same cancel-then-replace step as in onResume, so a load already in flight
                    // cannot append its rows after the new load clears the list.
                    if (savedNotesTask.getStatus() == AsyncTask.Status.RUNNING) {
                        savedNotesTask.cancel(true);
                    }
                    savedNotesTask = new SavedNotesTask();
                    savedNotesTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    noteInput.setText("");
                    noteCard.setVisibility(View.GONE);
                    swipeRefresh.setVisibility(View.VISIBLE);
                    menu.findItem(101).setIcon(R.drawable.ic_add);
                } else {
                    // result can be an empty string when a snackbar has already reported a network
                    // problem.
                    Toast.makeText(ProgressNotesListActivity.this, result, Toast.LENGTH_SHORT).show();
                    snackbar.dismiss();
                }

            } catch (Exception e) {
                menu.findItem(101).setEnabled(true);
                FileLogger.logExceptionWithMessage("update note onpostexcecute exception", e);
            }
        }
    }

    /**
     * Fetches the patient's suggestion lines into predictions. Unlike the other requests, it sends
     * no admission id and checks only the parsed response for the valid prefix.
     */
    public class PredictNotesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                AppUtils.saveLastInteractionTime(ProgressNotesListActivity.this);
                // predictions is cleared on the background thread before the request, so until the
                // loop ends it holds only part of the new set.
                predictions.clear();
                JSONObject js = new JSONObject();
                js.put("key", prefs.getString("api_key", ""));
                js.put("_PatientID", patientId);
                ApiClient client = new ApiClient();
                String s = client.post(ProgressNotesListActivity.this, "ProgressNotes/GetPredictProgressNotes", js);
                FileLogger.log("s:" + s);
                String res = ApiClient.parseResponse(s);
                FileLogger.log("res:" + res);
                if (res.startsWith("valid")) {
                    res = res.substring(res.indexOf(":") + 1);
                    JSONObject root = new JSONObject(res);
                    JSONArray rootArray = root.getJSONArray("root");
                    for (int i = 0; i < rootArray.length(); i++) {
                        JSONObject jsonObject = rootArray.getJSONObject(i);
                        // The Current key is tested first. An object holding
                        // PredictProgressNotesCurrent also contains the text PredictProgressNotes,
                        // so it would otherwise take the second branch, where getJSONArray would
                        // throw.
                        if (jsonObject.toString().contains("PredictProgressNotesCurrent")) {
                            JSONObject jsobject = new JSONObject(jsonObject.toString());
                            JSONArray array = jsobject.getJSONArray("PredictProgressNotesCurrent");
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject noteObject = array.getJSONObject(j);
                                String data = noteObject.getString("Notes");
                                FileLogger.log(data);
                                if (data.contains("]DOUBLEQUOTE[")) {
                                    data = data.replace("]DOUBLEQUOTE[", "\"");
                                }
                                if (data.contains("]NEWLINE[n") || data.contains("]NEWLINE[")) {
                                    // A multi-line note becomes one suggestion per line: both
                                    // marker forms are swapped for a separator string and split on
                                    // it, and empty pieces are skipped. Example: "BP
                                    // stable]NEWLINE[nPulse 80" adds "BP stable" and "Pulse 80".
                                    String dataarray[] = data.replace("]NEWLINE[n", "~!@#%&").replace("]NEWLINE[", "~!@#%&").split("~!@#%&");
                                    for (int k = 0; k < dataarray.length; k++) {
                                        if (!dataarray[k].isEmpty())
                                            predictions.add(dataarray[k]);
                                    }
                                } else {
                                    predictions.add(data);
                                }
                            }
                        } else if (jsonObject.toString().contains("PredictProgressNotes")) {
                            JSONObject jsobject = new JSONObject(jsonObject.toString());
                            JSONArray array = jsobject.getJSONArray("PredictProgressNotes");
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject noteObject = array.getJSONObject(j);
                                String data = noteObject.getString("Notes");
                                FileLogger.log(data);
                                if (data.contains("]DOUBLEQUOTE[")) {
                                    data = data.replace("]DOUBLEQUOTE[", "\"");
                                }
                                if (data.contains("]NEWLINE[n") || data.contains("]NEWLINE[")) {
                                    // Same per-line splitting as in the Current branch.
                                    String dataarray[] = data.replace("]NEWLINE[n", "~!@#%&").replace("]NEWLINE[", "~!@#%&").split("~!@#%&");
                                    for (int k = 0; k < dataarray.length; k++) {
                                        if (!dataarray[k].isEmpty())
                                            predictions.add(dataarray[k]);
                                    }
                                } else {
                                    predictions.add(data);
                                }
                            }
                        }
                    }
                } else {
                    runOnUiThread(() -> Snackbar.make(notesRecycler, "Prediction unavailable", Snackbar.LENGTH_SHORT).show());
                }
            } catch (Exception ex) {
                FileLogger.logExceptionWithMessage("Exception GetPredictNotes.doInBackground", ex);
            }
            return null;
        }

    }

    // Returns true when the back action was handled by closing or guarding the note editor
    public boolean handleBackPress() {
        try {
            // A visible noteProgress means UpdateNoteTask is in flight. The press is consumed, and
            // the Go Back action closes the editor without stopping that task.
            if (noteProgress.getVisibility() == View.VISIBLE) {
                Snackbar s = Snackbar.make(noteCard, "Updating note, Please wait. If you go back updating might fail.", Snackbar.LENGTH_LONG);
                s.setAction("Go Back", view1 -> {
                    noteCard.setVisibility(View.GONE);
                    swipeRefresh.setVisibility(View.VISIBLE);
                    originalNote = "";
                    menu.findItem(101).setIcon(R.drawable.ic_add);
                });
                s.show();
                return true;
            } else {
                if (noteCard.getVisibility() == View.VISIBLE) {
                    // An unchanged editor closes at once. An edited one closes only through the
                    // snackbar's Go Back action; if the user does nothing, the editor stays open.
                    if (noteInput.getText().toString().trim().equals(originalNote)) {
                        noteCard.setVisibility(View.GONE);
                        swipeRefresh.setVisibility(View.VISIBLE);
                        originalNote = "";
                        menu.findItem(101).setIcon(R.drawable.ic_add);
                    } else {
                        Snackbar s = Snackbar.make(noteCard, "Any Update in note will be lost. Are you sure to go back?", Snackbar.LENGTH_LONG);
                        s.setAction("Go Back", view1 -> {
                            noteCard.setVisibility(View.GONE);
                            swipeRefresh.setVisibility(View.VISIBLE);
                            originalNote = "";
                            menu.findItem(101).setIcon(R.drawable.ic_add);
                        });
                        s.show();
                    }
                    // Each editor-open path returns true so the caller does not also leave the
                    // screen; false means only the list was showing.
                    return true;
                } else
                    return false;
            }
        } catch (Exception e) {
            // On failure, false is returned and Back falls through to leaving the screen.
            FileLogger.logExceptionWithMessage("onback", e);
            return false;
        }
    }
}
