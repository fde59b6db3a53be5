/*
 * Shows a patient's nurse notes from the server in a swipe-to-refresh list and lets the user edit
 * a note in a card, with voice input and a one-line suggestion. LoadNotesTask posts the patient
 * and admission ids, decodes the rows into Note objects and publishes them into the notes list
 * that the adapter shares. onResume, the swipe listener and a successful update each cancel a
 * running loadTask and replace it with a new one. While the user types, the current line up to the
 * cursor is matched against predictions, and tapping the suggestion splices it into that range.
 * Menu item 101 either saves the edited card through UpdateNoteTask or opens the entry screen, and
 * handleUnsavedNote guards leaving while the card is open.
 */
package com.lanvomex.bedsideassistant;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.NoteOptionsClick;
import app.ui.NursesNotesLoadUnknownResponseRunnable;
import app.ui.NursesNotesUpdateUnknownResponseRunnable;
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

public class NursesNotesListActivity extends AppCompatActivity {
	public TextView nameView;
	public TextView predictionView;
	public TextView mrnView;
	public ProgressBar noteProgress;
	public ProgressBar voiceProgress;
	public CardView noteCard;
	public EditText noteEdit;
	public FloatingActionButton micButton;
	public TextView noDataView;
	public RecyclerView notesRecycler;
	
	public SwipeRefreshLayout swipeRefreshLayout;
	public SharedPreferences prefs;
	public NotesAdapter notesAdapter;
	public InputMethodManager inputMethodManager;
	public SpeechInput voiceInput;
	public int patientId;
	public String patientName;
	public String genderAge;
	public int admissionId;
	public ArrayList<String> predictions = new ArrayList<String>();
	/**
	 * The range of the current line up to the cursor, as last computed by afterTextChanged; a
	 * tapped suggestion replaces exactly this range.
	 */
	public int selectionStart = 0;
	public int selectionEnd = 0;
	/**
	 * Set in onPrepareOptionsMenu and used to look up item 101, so it stays null until the menu
	 * has been prepared.
	 */
	public Menu menu;
	/**
	 * Id of the note that UpdateNoteTask sends as _NNID.
	 */
	public int noteId;
	public ArrayList<Note> notes = new ArrayList<NursesNotesListActivity.Note>();
	/**
	 * Each new load cancels this task if it is still running and installs a fresh instance,
	 * because an AsyncTask object can be executed only once.
	 */
	public LoadNotesTask loadTask = new LoadNotesTask();
	/**
	 * Text the card's note is compared with to detect edits; both the save path and
	 * handleUnsavedNote trim the edit first, and the field is reset to empty whenever the card
	 * closes.
	 */
	public String originalNote = "";

	/**
	 * onPreExecute empties notes and predictions on the UI thread, and doInBackground fills only
	 * this task's private loaded list.
	 */
	public class LoadNotesTask extends AsyncTask<String, Void, String> {
		public final NursesNotesListActivity activity = NursesNotesListActivity.this;
		public final ArrayList<Note> loaded = new ArrayList<Note>();
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			try {
				AppUtils.saveLastInteractionTime(NursesNotesListActivity.this);
				noDataView.setVisibility(View.GONE);
				swipeRefreshLayout.setRefreshing(true);
				
				notes.clear();
				predictions.clear();
				notesAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				FileLogger.logExceptionWithMessage("Exception GetSavedNotes.onPreExecute",e);
			}
		}

		@Override
		public String doInBackground(String... params) {
			try {
				JSONObject request = new JSONObject();
				request.put("key",prefs.getString("api_key", ""));
				request.put("_PatientID", patientId);
				request.put("_AdmissionID", admissionId);
				ApiClient client = new ApiClient();
				String s = client.post(NursesNotesListActivity.this,"NursesNotes/GetNursesNoteList",request);
				FileLogger.log("s:"+s);

				// The checks run in order: an EmptyData marker means no notes and returns an empty
				// string, while an empty, APIException or unreachable response posts a snackbar on
				// the UI thread; the returned string is only logged by onPostExecute.
				if(s.contains("EmptyData")) {
					return "";
				} else if(s.isEmpty()) {
					runOnUiThread(() -> Snackbar.make(notesRecycler, "Response unavailable", Snackbar.LENGTH_SHORT).show());
					return null;
				} else if(s.startsWith("APIException")) {
					runOnUiThread(() -> Snackbar.make(notesRecycler, "Server Busy", Snackbar.LENGTH_SHORT).show());
					return null;
				} else if(s.equals("Host unreachable")) {
					runOnUiThread(() -> Snackbar.make(notesRecycler, "Host unreachable. Check connection.", Snackbar.LENGTH_SHORT).show());
					return null;
				} else {
					String res = client.parseResponse(s);
					FileLogger.log("res:"+res);
					if(res.startsWith("valid")) {
						// parseResponse output is treated as a status followed by JSON; everything
						// after the first colon is parsed, so 'valid:{"NursesNotes":[...]}' yields
						// the JSON object.
						String json = res.substring(res.indexOf(":")+1);
						JSONArray array = new JSONObject(json).getJSONArray("NursesNotes");
						for (int i = 0; i < array.length(); i++) {
							JSONObject o = array.getJSONObject(i);
							
							int noteId = o.getInt("NNID");
							String date = o.getString("Date");
							String time = o.getString("Time");
							String user = o.getString("RUser");
							String notes = o.getString("Notes");
							// The shown date is the formatted day, two spaces, then the time.
							Note n = new Note(noteId, AppUtils.formatDay(date)+"  "+time, user, notes);
							// Collected on the worker thread and handed to notes in onPostExecute,
							// which a cancelled load never runs.
							loaded.add(n);
						}
					} else {
						runOnUiThread(new NursesNotesLoadUnknownResponseRunnable(this));
					}
				}
			} catch (Exception e) {
				FileLogger.logExceptionWithMessage("Exception GetSavedNotes.doInBackground",e);
			}
			// Success also returns null, because the rows travel through loaded and not through
			// the result.
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			try {
				FileLogger.log("GetNotes.onPostExecute");
				FileLogger.log("result:"+result);
				swipeRefreshLayout.setRefreshing(false);
				// notes is the same list the adapter holds, so these rows appear after
				// notifyDataSetChanged.
				notes.addAll(loaded);
				
				// After any failure loaded stays empty, so the no-data label shows as well.
				if(notes.size() > 0) {
					noDataView.setVisibility(View.GONE);
				} else {
					noDataView.setVisibility(View.VISIBLE);
				}
				notesAdapter.notifyDataSetChanged();
				
			} catch (Exception e) {
				FileLogger.logExceptionWithMessage("Exception GetSavedNotes.onPostExecute",e);
			}
		}
	}
	
	/**
	 * Fills predictions, the list that updatePrediction searches, with suggestion lines for the
	 * patient; the list is cleared and refilled on the worker thread.
	 */
	public class PredictNotesTask extends AsyncTask<String, Void, String> {
		@Override
		public String doInBackground(String... params) {
			try {
				AppUtils.saveLastInteractionTime(NursesNotesListActivity.this);
				predictions.clear();
				JSONObject request = new JSONObject();
				request.put("key",prefs.getString("api_key", ""));
				request.put("_PatientID", patientId);
				ApiClient client = new ApiClient();
				String s = client.post(NursesNotesListActivity.this,"NursesNotes/GetPredictNursesNotes",request);
				FileLogger.log("s:"+s);
				String res = client.parseResponse(s);
				FileLogger.log("res:"+res);
				if(res.startsWith("valid")) {
					String json = res.substring(res.indexOf(":")+1);
					JSONArray array = new JSONObject(json).getJSONArray("root");
					for (int i = 0; i < array.length(); i++) {
						JSONObject o = array.getJSONObject(i);
						// Each root entry is recognised by its serialised text. The Current key is
						// tested first because its name also contains PredictNursesNotes, so the
						// else branch would match it too.
						if(o.toString().contains("PredictNursesNotesCurrent")) {
							JSONArray noteArray = new JSONObject(o.toString()).getJSONArray("PredictNursesNotesCurrent");
							for (int j = 0; j < noteArray.length(); j++) {
								JSONObject row = noteArray.getJSONObject(j);
								String pr = row.getString("Notes");
								FileLogger.log(pr);
								if(pr.contains("]DOUBLEQUOTE[")) {
									pr = pr.replace("]DOUBLEQUOTE[", "\"");
								}
								// each line of a multi-line note becomes its own prediction
								if(pr.contains("]NEWLINE[n")||pr.contains("]NEWLINE[")) {
									// Both marker forms map to one separator before the split, and
									// the longer ]NEWLINE[n is replaced first so its trailing n
									// does not stay in the text; 'Fed]NEWLINE[nTurned' yields
									// 'Fed' and 'Turned'. Empty pieces, such as those from
									// adjacent markers, are skipped.
									pr = pr.replace("]NEWLINE[n", "~!@#%&");
									pr = pr.replace("]NEWLINE[", "~!@#%&");
									String [] pr_array = pr.split("~!@#%&");
									for (int k = 0; k < pr_array.length; k++) {
										if(!pr_array[k].isEmpty()) {
											predictions.add(pr_array[k]);
										}
									}
								} else {
									predictions.add(pr);
								}
							}
						} else if(o.toString().contains("PredictNursesNotes")) {
							// The same decoding and splitting as above, applied to the other key's
							// rows.
							JSONArray noteArray = new JSONObject(o.toString()).getJSONArray("PredictNursesNotes");
							for (int j = 0; j < noteArray.length(); j++) {
								JSONObject row = noteArray.getJSONObject(j);
								String pr = row.getString("Notes");
								FileLogger.log(pr);
								if(pr.contains("]DOUBLEQUOTE[")) {
									pr = pr.replace("]DOUBLEQUOTE[", "\"");
								}
								if(pr.contains("]NEWLINE[n")||pr.contains("]NEWLINE[")) {
									pr = pr.replace("]NEWLINE[n", "~!@#%&");
									pr = pr.replace("]NEWLINE[", "~!@#%&");
									String [] pr_array = pr.split("~!@#%&");
									for (int k = 0; k < pr_array.length; k++) {										
										if(!pr_array[k].isEmpty()) {											
											predictions.add(pr_array[k]);
										}
									}
								} else {
									predictions.add(pr);
								}
							}
						}
					}
				} else {
					runOnUiThread(() -> Snackbar.make(notesRecycler, "Prediction unavailable", Snackbar.LENGTH_SHORT).show());
				}
			} catch (Exception e) {
				FileLogger.logExceptionWithMessage("Exception GetPredictNotes.doInBackground",e);
			}
			return null;
		}
	}
	
	/**
	 * Saves the card text for noteId and judges success by reading the stored note back.
	 * expectedText is the sent text reduced to printable ASCII, and saved becomes true once a
	 * returned row's Notes, decoded and reduced the same way, equals it.
	 */
	public class UpdateNoteTask extends AsyncTask<String, Void, String> {
		public final NursesNotesListActivity activity = NursesNotesListActivity.this;
		public String noteBody;
		public Snackbar snackbar;
		public String expectedText;
		public boolean saved = false;
		
		public UpdateNoteTask() {
			noteBody = "";
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			try {
				AppUtils.saveLastInteractionTime(NursesNotesListActivity.this);
				noteEdit.setEnabled(false);
				noteProgress.setVisibility(View.VISIBLE);
				// Disabling item 101 blocks a second save while this request runs; each exit path
				// enables it again.
				menu.findItem(101).setEnabled(false);
				// An indefinite snackbar stays up until onPostExecute dismisses it or shows
				// another.
				snackbar = Snackbar.make(noteEdit, "Updating Note. Please wait..", Snackbar.LENGTH_INDEFINITE);
				snackbar.show();
				
				Scanner scanner = null;
				// Scanner rebuilds the trimmed text line by line with CRLF endings, so 'a\nb'
				// becomes 'a\r\nb', and the final trim drops the last CRLF.
				String s = noteEdit.getText().toString().trim();
				expectedText = "";
				noteBody = "";
				scanner = new Scanner(s);
				while(scanner.hasNextLine()) {
					noteBody += scanner.nextLine()+"\r\n";
				}
				scanner.close();
				noteBody = noteBody.trim();
				
				// keep printable ASCII characters only
				for(int i=0; i<noteBody.length(); i++) {
					char c = noteBody.charAt(i);

					// Codes below 32 include CR and LF, so line breaks drop out of expectedText;
					// the markers in the server copy are removed to match.
					if (c < 32 || c > 126) {
						continue;
					} else {
						expectedText += c;
					}
				}
			} catch (Exception e) {
				menu.findItem(101).setEnabled(true);
				FileLogger.logExceptionWithMessage("updatenote onpreexecute exception", e);
			}
		}

		@Override
		public String doInBackground(String... params) {
			String message="";
			String updatedNote = "";
			try {
				JSONObject request = new JSONObject();
				request.put("key",prefs.getString("api_key", ""));
				request.put("_NNID", noteId);
				request.put("_Note", noteBody);
				ApiClient client = new ApiClient();
				String s = client.post(NursesNotesListActivity.this,"NursesNotes/UpdateNote",request);
				FileLogger.log("s:"+s);
				// EmptyData returns a failure text, and the other error responses return an empty
				// string; because saved stays false, each of these ends in the toast branch of
				// onPostExecute.
				if(s.contains("EmptyData")) {
					return "Failed to update note";
				} else if(s.isEmpty()) {
					message = "Response unavailable";
					runOnUiThread(() -> Snackbar.make(notesRecycler, "Response unavailable", Snackbar.LENGTH_SHORT).show());
					return "";
				} else if(s.startsWith("APIException")) {
					message = "Server Busy";
					runOnUiThread(() -> Snackbar.make(notesRecycler, "Server Busy", Snackbar.LENGTH_SHORT).show());
					return "";
				} else if(s.equals("Host unreachable")) {
					message = "Host unreachable. Check connection.";
					runOnUiThread(() -> Snackbar.make(notesRecycler, "Host unreachable. Check connection.", Snackbar.LENGTH_SHORT).show());
					return "";
				} else {
					String res = client.parseResponse(s);
					FileLogger.log("res:"+res);
					if(res.startsWith("valid")) {
						
						String json = res.substring(res.indexOf(":")+1);
						JSONArray array = new JSONObject(json).getJSONArray("UpdateNoteResult");
						for (int i = 0; i < array.length(); i++) {
							// After one row matches, the later rows are skipped.
							if(!saved) {
								JSONObject row = array.getJSONObject(i);
								updatedNote = row.getString("Notes");
								FileLogger.log("updated note:"+updatedNote);
								if(updatedNote.contains("]DOUBLEQUOTE[")) {
									updatedNote = updatedNote.replace("]DOUBLEQUOTE[", "\"");
								}
								if(updatedNote.contains("]NEWLINE[n")||updatedNote.contains("]NEWLINE[")) {
									// The markers are deleted rather than turned into line breaks
									// because expectedText has none; for example, a sent 'a\r\nb'
									// gives 'ab', and a returned 'a]NEWLINE[nb' also gives 'ab'.
									updatedNote = updatedNote.replace("]NEWLINE[n", "");
									updatedNote = updatedNote.replace("]NEWLINE[", "");
								}
								String actualText = "";
								for(int ac=0; ac<updatedNote.length(); ac++) {
									char c = updatedNote.charAt(ac);

									if (c < 32 || c > 126) {
										continue;
									} else {
										actualText += c;
									}
								}

								FileLogger.log(expectedText + ":" + actualText);
								if(expectedText.equals(actualText)){
									saved = true;
								}
							} 
						}
						if(saved) {
							return "Note Updated Successfully.";
						} else {
							return "Failed to update note";
						}
					} else {
						runOnUiThread(new NursesNotesUpdateUnknownResponseRunnable(this));
						return "";
					}
				}
			} catch (Exception e) {
				// The exception path enables the save item again from the UI thread and returns a
				// generic message.
				runOnUiThread(() -> menu.findItem(101).setEnabled(true));
				FileLogger.logExceptionWithMessage("updatenote doInBackground exception", e);
				message = "something went wrong";
			}
			return message;
		}

		@Override
		public void onPostExecute(String result) {
			try {
				menu.findItem(101).setEnabled(true);
				noteProgress.setVisibility(View.GONE);
				noteEdit.setEnabled(true);
				// On success the list reloads, the edit is cleared, the card hides, the list shows
				// again and item 101 returns to the add icon. On failure the result appears in a
				// toast and the waiting snackbar is dismissed.
				if(saved) {
					Snackbar.make(noteEdit, result, Snackbar.LENGTH_SHORT).show();
					
					// A load still running is cancelled, and the new one is queued on the serial
					// executor.
					if(loadTask.getStatus() == Status.RUNNING) {
						loadTask.cancel(true);
					}
					loadTask = new LoadNotesTask();
					loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
					
					noteEdit.setText("");
					noteCard.setVisibility(View.GONE);
					swipeRefreshLayout.setVisibility(View.VISIBLE);
					menu.findItem(101).setIcon(R.drawable.ic_add);
				} else {
					Toast.makeText(NursesNotesListActivity.this, result, Toast.LENGTH_SHORT).show();
					snackbar.dismiss();
				}
			} catch (Exception e) {
				menu.findItem(101).setEnabled(true);
				FileLogger.logExceptionWithMessage("update note onpostexcecute exception", e);
			}
		}
	}

	/**
	 * Binds each Note to a row; its notes list is the activity's own list, passed by reference.
	 */
	public class NotesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		public final NursesNotesListActivity activity = NursesNotesListActivity.this;
		public ArrayList<Note> notes;
		public NotesAdapter(ArrayList<Note> notes) {
			
			this.notes = notes;
		}

		@Override
		public int getItemCount() {
			return notes.size();
		}
		
		@Override
		public int getItemViewType(int position) {
			return position;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
			MyViewHolder holder = (MyViewHolder) viewHolder;
			try {
				final Note note = notes.get(pos);
				holder.noteText.setText(note.text);
				holder.dateText.setText(note.date);
				holder.userText.setText(note.user);
				// only the first item shows the options button
				if(pos == 0) {
					holder.optionsView.setVisibility(View.VISIBLE);
					holder.optionsView.setOnClickListener(new NoteOptionsClick(this, holder, pos));
				} else {
					holder.optionsView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				FileLogger.logExceptionWithMessage(" nurses note onBindViewHolder exception", e);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_nurses_notes_list, parent, false);
			return new MyViewHolder(v);
		}

		/**
		 * Caches the four text views of one list_item_nurses_notes_list row.
		 */
		public class MyViewHolder extends RecyclerView.ViewHolder {
			public TextView noteText;
			public TextView dateText;
			public TextView userText;
			public TextView optionsView;

			public MyViewHolder(View v) {
				super(v);
				try {
					noteText = (TextView) v.findViewById(R.id.textViewNote);
					dateText = (TextView) v.findViewById(R.id.textViewDate);
					userText = (TextView) v.findViewById(R.id.textViewUser);
					optionsView = (TextView) v.findViewById(R.id.textViewOptions);
				} catch (Exception e) {
					FileLogger.logExceptionWithMessage("nurses note MyViewHolder exception", e);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		AppUtils.saveLastInteractionTime(NursesNotesListActivity.this);
		if(!handleUnsavedNote()) {
			super.onBackPressed();
		}
		overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.activity_nurses_notes_list);
			patientId = getIntent().getIntExtra("patient_ID", 0);
			patientName = getIntent().getStringExtra("patient_Name");
			admissionId = getIntent().getIntExtra("admission_ID", 0);
			
			micButton = (FloatingActionButton) findViewById(R.id.imageViewMic);
			noteCard = (CardView) findViewById(R.id.cardViewNote);
			noteEdit = (EditText) findViewById(R.id.editTextNote);
			predictionView = (TextView) findViewById(R.id.textViewPrediction);
			nameView = (TextView) findViewById(R.id.textViewName);
			mrnView = (TextView) findViewById(R.id.textViewMRN);
			noDataView = (TextView) findViewById(R.id.textViewNoData);
			noteProgress = (ProgressBar) findViewById(R.id.progressBarNote);
			voiceProgress = (ProgressBar) findViewById(R.id.progressBarVoice);
			swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
			notesRecycler = (RecyclerView) findViewById(R.id.recyclerView);
			
			prefs = getSharedPreferences("default_preferences", MODE_PRIVATE);
			AppUtils.saveLastInteractionTime(NursesNotesListActivity.this);
			nameView.setText(patientName);
			// The MRN label shows patientId.
			mrnView.setText("MRN: "+patientId);
			genderAge = getIntent().getStringExtra("GenderAge");
			((TextView) findViewById(R.id.textViewGenderAge)).setText(genderAge);
			
			inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			Calendar.getInstance();
			voiceInput = new SpeechInput(NursesNotesListActivity.this, voiceProgress, noteEdit);
			
			
			notesAdapter = new NotesAdapter(notes);
			notesRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
			notesRecycler.setItemAnimator(new DefaultItemAnimator());
			notesRecycler.setAdapter(notesAdapter);
			
			swipeRefreshLayout.setOnRefreshListener(new RefreshListener(this));

			micButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					try {
						AppUtils.saveLastInteractionTime(NursesNotesListActivity.this);
						// An idle recognizer makes the tap request RECORD_AUDIO with code 100, and
						// listening starts only in onRequestPermissionsResult; a tap while
						// listening stops it.
						if(voiceInput.idle) {
							ActivityCompat.requestPermissions(NursesNotesListActivity.this, new String[] {Manifest.permission.RECORD_AUDIO}, 100);
						} else {
							voiceInput.stopListening();
						}
					} catch (Exception e) {
						FileLogger.logExceptionWithMessage("imageMic click", e);
					}
				}
			});

			predictionView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					try {
						AppUtils.saveLastInteractionTime(NursesNotesListActivity.this);
						// The suggestion plus two spaces replaces the current line up to the
						// cursor. With 'Pt rest' and the suggestion 'Pt resting comfortably', the
						// result is 'Pt resting comfortably  '. Nothing is inserted while the edit
						// is blank.
						String word = predictionView.getText().toString().trim();
						word += "  ";
						if(!noteEdit.getText().toString().trim().equals("")) {
							noteEdit.getText().replace(selectionStart, selectionEnd, word);
							int pos = selectionStart + word.length();
							// Selects the inserted word's last character, its second space.
							noteEdit.setSelection(pos-1, pos);
						}
					} catch (Exception e) {
						FileLogger.logExceptionWithMessage("textviewPrediction click", e);
					}
				}
			});

			noteEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int arg1, int arg2,
						int arg3) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int arg1, int arg2,
						int arg3) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						// the text of the current line up to the cursor is matched against predictions
						String note = noteEdit.getText().toString();
						selectionEnd = noteEdit.getSelectionEnd();
						note = note.substring(0, selectionEnd);
						// With no newline before the cursor, lastIndexOf returns -1 and the start
						// becomes 0. For 'BP ok\nFed' with the cursor at 9, the start is 6 and the
						// word is 'Fed'.
						int newline = note.lastIndexOf("\n");
						selectionStart = newline+1;
						String word = note.substring(selectionStart, selectionEnd);
						FileLogger.log("subText:"+word);
						if(!word.isEmpty()) {
							updatePrediction(word);
						} else {
							predictionView.setText("");
						}
					} catch (Exception e) {
						predictionView.setText("");
						FileLogger.logException(e);
					}
				}
			});
		} catch (Exception e) {
			FileLogger.logExceptionWithMessage("Nurses Notes list oncreate", e);
		}
	}

	/**
	 * Matches without regard to case and prefers a prefix match over a substring match; among
	 * several matches of the same kind, the last one in predictions wins. For 'tem' with ['Temp
	 * taken','Attempted walk'] it shows 'Temp taken', and with no match it clears the suggestion.
	 */
	public void updatePrediction(String word) {
		try {
			String pLike = "";
			String pContains = "";

			for(String pred : predictions) {
				if(pred.toLowerCase().startsWith(word.toLowerCase())) {
					pLike = pred;
				} else if(pred.toLowerCase().contains(word.toLowerCase())) {
					pContains = pred;
				}
			}
			if(!pLike.isEmpty()) {
				predictionView.setText(pLike);
			} else if(!pContains.isEmpty()) {
				predictionView.setText(pContains);
			} else {
				predictionView.setText("");
			}
		} catch (Exception e) {
			FileLogger.logExceptionWithMessage("Exception filter",e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			AppUtils.saveLastInteractionTime(NursesNotesListActivity.this);
			inputMethodManager.hideSoftInputFromWindow(noteEdit.getWindowToken(), 0);
			int itemId = item.getItemId();
			if(itemId == 101) {
				if(noteCard.getVisibility() == View.VISIBLE) {
					String updateNote = noteEdit.getText().toString().trim();
					if(updateNote.isEmpty()) {
						Toast.makeText(NursesNotesListActivity.this, "Nothing to save. Note is empty.", Toast.LENGTH_SHORT).show();
					} else if(!updateNote.equals(originalNote)) {
						new UpdateNoteTask().execute();
					} else {
						Toast.makeText(this, "No changes in note." ,Toast.LENGTH_SHORT).show();
					}
				} else if((!prefs.getString("username", "").equals("admin")) && prefs.getBoolean("is_doctor", false)){
					Toast.makeText(this, "You don't have permission to add new Nurses Note" ,Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(NursesNotesListActivity.this, NursesNotesEntryActivity.class);
					intent.putExtra("patient_ID", patientId);
					intent.putExtra("patient_Name", patientName);
					intent.putExtra("admission_ID", admissionId);
					intent.putExtra("GenderAge", genderAge);
					startActivity(intent);
					overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
				}
				return true;
			} else if(itemId == 102) {
				if(!handleUnsavedNote()) {
					Intent i = new Intent(getApplicationContext(), MainActivity.class);
					// NEW_TASK together with CLEAR_TASK empties the back stack, so MainActivity
					// becomes its root.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
					overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
				}
				return true;
			} else if(itemId  == android.R.id.home) {
				onBackPressed();
				return true;
			}
		} catch (Exception e) {
			FileLogger.logExceptionWithMessage("onoptionsitemselected", e);
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		AppUtils.saveLastInteractionTime(NursesNotesListActivity.this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			
			menu.clear();
			menu.add(Menu.NONE, 102, Menu.NONE, "Home").setIcon(R.drawable.ic_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(1, 101, Menu.NONE, "New").setIcon(R.drawable.ic_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			this.menu = menu;
		} catch (Exception e) {
			FileLogger.logExceptionWithMessage("onprepareoptionsmenu", e);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == 100) {
			try {
				// An empty grantResults array makes this read throw, and the handler below logs
				// it.
				if ((grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					voiceInput.startListening();
				} else {
					Toast.makeText(NursesNotesListActivity.this, "Record audio permission denied!", Toast.LENGTH_SHORT).show();
					voiceInput.stopListening();
				}
			} catch (Exception e) {
				FileLogger.logExceptionWithMessage("onrequestpermissionresult", e);
			}
		}
	}
	
	@Override
	public void onResume() {
		try {
			AppUtils.saveLastInteractionTime(NursesNotesListActivity.this);
			super.onResume();
			if(loadTask.getStatus() == AsyncTask.Status.RUNNING) {
				loadTask.cancel(true);
			}
			loadTask = new LoadNotesTask();
			loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} catch (Exception e) {
			FileLogger.logExceptionWithMessage("onResume",e);
		}
	}
	
	@Override
	public void onStop() {
		try {
			super.onStop();
			voiceInput.destroyRecognizer();
			voiceInput.idle = true;
		} catch (Exception e) {
			FileLogger.logExceptionWithMessage("onstop",e);
		}
	}

	/**
	 * One list row; date already holds the formatted display string.
	 */
	public class Note {
		public int id;
		public String date;
		public String user;
		public String text;

		public Note(int id, String date, String user, String text) {
			this.id = id;
			this.date = date;
			this.user = user;
			// decode the server's escape markers
			if(text.contains("]DOUBLEQUOTE[")) {
				text = text.replace("]DOUBLEQUOTE[", "\"");
			}
			if(text.contains("]NEWLINE[n")||text.contains("]NEWLINE[")) {
				// Here the markers become real line breaks for display, unlike in the prediction
				// split and the update comparison.
				text = text.replace("]NEWLINE[n", "\n");
				text = text.replace("]NEWLINE[", "\n");
			}
			this.text = text;
		}
	}
	
	/**
	 * Returns true when it deals with back itself. During an update it warns and offers Go Back;
	 * with the card open and edited it asks for confirmation the same way; with the card open and
	 * unchanged it closes the card at once. Closing the card shows the list, clears originalNote
	 * and restores the add icon. It returns false when no card is open, and the caller then
	 * navigates.
	 */
	public boolean handleUnsavedNote() {
		try {
			if(noteProgress.getVisibility() == View.VISIBLE) {
				Snackbar snack = Snackbar.make(noteCard, "Updating note, Please wait. If you go back updating might fail.", Snackbar.LENGTH_LONG);
				snack.setAction("Go Back", new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						noteCard.setVisibility(View.GONE);
						swipeRefreshLayout.setVisibility(View.VISIBLE);
						originalNote = "";
						menu.findItem(101).setIcon(R.drawable.ic_add);
					}
				});
				snack.show();
				return true;
			}
			if(noteCard.getVisibility() == View.VISIBLE) {
				if(!noteEdit.getText().toString().trim().equals(originalNote)) {
					Snackbar snackBar = Snackbar.make(noteCard, "Any Update in note will be lost. Are you sure to go back?", Snackbar.LENGTH_LONG);
					snackBar.setAction("Go Back", new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							noteCard.setVisibility(View.GONE);
							swipeRefreshLayout.setVisibility(View.VISIBLE);
							originalNote = "";
							menu.findItem(101).setIcon(R.drawable.ic_add);
						}
					});
					snackBar.show();
					return true;
				} else {
					noteCard.setVisibility(View.GONE);
					swipeRefreshLayout.setVisibility(View.VISIBLE);
					originalNote = "";
					menu.findItem(101).setIcon(R.drawable.ic_add);
					return true;
				}
			}
		} catch (Exception e) {
			FileLogger.logExceptionWithMessage("onback", e);
		}
		return false;
	}
}
