/*
 * Shows one patient's outpatient progress notes in a scrollable list, for the IDs passed in the
 * launching intent. Each onResume and each swipe-to-refresh cancels any running LoadNotesTask and
 * starts a new one on the serial executor. The task clears the shared notes list on the UI thread,
 * posts the API request and parses the JSON in the background, then appends the parsed notes in
 * onPostExecute. NotesAdapter holds the same list object as the activity, so the RecyclerView only
 * stays in step through the notifyDataSetChanged calls after each change. Failed or unexpected
 * responses are reported through snackbars or ProgressNotesOPUnknownResponseRunnable and do not
 * throw.
 */
package com.lanvomex.bedsideassistant;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.ProgressNotesOPUnknownResponseRunnable;
import app.util.ApiClient;
import app.util.AppUtils;
import app.util.FileLogger;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgressNotesListOPActivity extends AppCompatActivity
{
    public RecyclerView recyclerView;
    /**
     * This is the same list instance that is handed to NotesAdapter, so it must be changed in
     * place with clear and addAll; assigning a new list would leave the adapter showing the old
     * one.
     */
    public ArrayList<NoteItem>notes = new ArrayList<>();
    /**
     * Created up front so the status checks in onResume and onRefresh never see null; a new task
     * is built for each load because an AsyncTask instance can be executed only once.
     */
    public LoadNotesTask loadTask = new LoadNotesTask();
    public TextView nameView;
    public TextView mrnView;
    public TextView noDataView;
    public SwipeRefreshLayout swipeRefresh;
    public NotesAdapter adapter;
    public String patientName;
    public String genderAge;
    public int patientId,admissionId;




    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {

            setContentView(R.layout.activity_progress_notes_list_op);

            // Both IDs fall back to 0 when the intent lacks the extra, and patientId is also what
            // the screen shows as the MRN.
            patientId=getIntent().getIntExtra("patient_ID",0);
            patientName=getIntent().getStringExtra("patient_Name");
            admissionId=getIntent().getIntExtra("admission_ID",0);

            nameView = (TextView) findViewById(R.id.textViewName);
            mrnView= (TextView) findViewById(R.id.textViewMRN);
            noDataView= (TextView) findViewById(R.id.textViewNoData);
            swipeRefresh=(SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
            recyclerView=(RecyclerView)findViewById(R.id.recyclerView);

            AppUtils.saveLastInteractionTime(this);

            nameView.setText(patientName);
            mrnView.setText("MRN: "+patientId);

            //patient_gender_age

            genderAge =getIntent().getStringExtra("GenderAge");
            ((TextView)findViewById(R.id.textViewGenderAge)).setText(genderAge);




            adapter=new NotesAdapter(notes);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext(),LinearLayoutManager.VERTICAL,false);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            recyclerView.setAdapter(adapter);

            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    AppUtils.saveLastInteractionTime(ProgressNotesListOPActivity.this);

                    // executeOnExecutor runs the new task's onPreExecute at once, which clears the
                    // list, but with SERIAL_EXECUTOR its doInBackground waits until the cancelled
                    // task's background work returns.
                    if(loadTask.getStatus()==AsyncTask.Status.RUNNING)
                    {
                        loadTask.cancel(true);

                    }

                    loadTask = new LoadNotesTask();
                    loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
            });


        }
        catch (Exception e)
        {
            FileLogger.logExceptionWithMessage(" Notes list oncreate",e);
        }


    }

    @Override
    public void onResume()
    {
        try
        {
            AppUtils.saveLastInteractionTime(this);
            super.onResume();


            // onResume also runs right after onCreate, so this is where the first load happens;
            // onCreate starts none itself.
            if(loadTask.getStatus()==AsyncTask.Status.RUNNING)
                loadTask.cancel(true);


            loadTask = new LoadNotesTask();
            loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        }
        catch (Exception e)
        {
            FileLogger.logExceptionWithMessage("onResume",e);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        AppUtils.saveLastInteractionTime(this);

    }

    @Override
    public void onBackPressed()
    {
        AppUtils.saveLastInteractionTime(this);

        super.onBackPressed();
        // Called after super.onBackPressed so the finishing activity plays these enter and exit
        // animations.
        overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        try
        {
            // onPrepareOptionsMenu runs before every display of the menu, so without clear the
            // Home item would be added again each time.
            menu.clear();

            menu.add(0, 102, 0, "Home").setIcon(R.drawable.ic_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        }
        catch (Exception e)
        {
            FileLogger.logExceptionWithMessage("onprepareoptionsmenu",e);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            AppUtils.saveLastInteractionTime(this);


            int id = item.getItemId();

            // 102 is the item id given to Home in onPrepareOptionsMenu.
            if (id == 102)
            {
                Intent intent;
                {
                    intent = new Intent(getApplicationContext(), MainActivity.class);

                    // CLEAR_TASK with NEW_TASK empties the whole task, so MainActivity becomes the
                    // only activity and Back cannot return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


                    startActivity(intent);
                    overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);

                }
                return true;
            }


            switch (item.getItemId())
            {
                // The action bar up button goes through onBackPressed so it saves the interaction
                // time and plays the same animation.
                case android.R.id.home:

                    onBackPressed();

                    return true;

            }

        }
        catch (Exception e)
        {
            FileLogger.logExceptionWithMessage("onoptionsitemselected",e);
        }

        // False is returned for unhandled items and after a caught exception, so the system can
        // pass the event on.
        return false;
    }




    public class NoteItem
    {
        public String date,notes,doctor;



        public NoteItem(int id, String formattedDate,String creator, String text)
        {


            date=formattedDate;
            doctor=creator;
            if(text.contains("]DOUBLEQUOTE["))
            {
                text=text.replace("]DOUBLEQUOTE[","\"");

            }
            // The longer marker is replaced first so its trailing n is removed with it, e.g.
            // "a]NEWLINE[nb" becomes "a\nb"; doing the short marker first would give "a\nnb".
            if(text.contains("]NEWLINE[n")||text.contains("]NEWLINE["))
                text=text.replace("]NEWLINE[n","\n").replace("]NEWLINE[","\n");

            notes=text;
        }

    }

    public class NotesAdapter extends RecyclerView.Adapter
    {
        public ArrayList<NoteItem>items;

        public class NoteViewHolder extends RecyclerView.ViewHolder
        {
            public TextView noteText,noteDate,noteUser;


            public NoteViewHolder(View view)
            {
                super(view);

                try
                {
                    noteText=(TextView)view.findViewById(R.id.textViewNote);
                    noteDate=(TextView)view.findViewById(R.id.textViewDate);
                    noteUser=(TextView)view.findViewById(R.id.textViewUser);
                    TextView noteOptions=(TextView)view.findViewById(R.id.textViewOptions);

                }
                catch (Exception e)
                {
                    FileLogger.logExceptionWithMessage("note MyViewHolder exception",e);
                }
            }
        }



        public NotesAdapter(ArrayList<NoteItem> notes)
        {
            items=notes;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_nurses_notes_list, parent, false);

            return new NoteViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            NoteViewHolder myViewHolder=(NoteViewHolder) holder;

            try
            {
                NoteItem note= items.get(position);

                // The colour is set on every bind because holders can be reused for other rows.
                myViewHolder.noteText.setTextColor(ContextCompat.getColor(ProgressNotesListOPActivity.this,R.color.color6));



                myViewHolder.noteText.setText(note.notes);
                myViewHolder.noteDate.setText(note.date);
                myViewHolder.noteUser.setText(note.doctor);
            }
            catch (Exception e)
            {
                FileLogger.logExceptionWithMessage("  note onBindViewHolder exception",e);
            }

        }


        @Override
        public int getItemViewType(int position)
        {
            // Returning the position gives each row its own view type, so RecyclerView never
            // reuses a holder for a different position and creates one holder per row.
            return position;
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }
    }


    public class LoadNotesTask extends AsyncTask<String,Void,String>
    {
        public final ProgressNotesListOPActivity activity = ProgressNotesListOPActivity.this;
        // notes parsed off the UI thread; onPostExecute, which a cancelled load never runs, adds them to notes
        public final ArrayList<NoteItem> loaded = new ArrayList<>();

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            try
            {

                AppUtils.saveLastInteractionTime(ProgressNotesListOPActivity.this);

                // Runs on the UI thread before the request, so the list is emptied and the spinner
                // is shown while the load is in progress.
                noDataView.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(true);

                notes.clear();
                adapter.notifyDataSetChanged();
            }
            catch (Exception e)
            {
                FileLogger.logExceptionWithMessage("Exception GetSavedNotes.onPreExecute", e);
            }
        }



        @Override
        public String doInBackground(String... params)
        {
            try
            {


                String s="";


                JSONObject parameter=new JSONObject();

                // The API key is read from the same preferences file the messaging service uses; a
                // missing key is sent as an empty string.
                SharedPreferences sp=getSharedPreferences("default_preferences", Context.MODE_PRIVATE);

                parameter.put("key",sp.getString("api_key",""));
                parameter.put("_PatientID",patientId);
                parameter.put("_AdmissionID",admissionId);

                ApiClient apiClient=new ApiClient();
                s=apiClient.post(ProgressNotesListOPActivity.this,"ProgressNotes/GetProgressNoteListOP",parameter);
                FileLogger.log("s:" + s);


                // An "EmptyData" response returns "" and every other path returns null; in each
                // case the list stays empty unless notes were parsed, so onPostExecute shows the
                // no-data view.
                if (s.contains("EmptyData"))
                {
                    return "";
                }

                else if (s.isEmpty())
                {

                    // doInBackground runs off the UI thread, so each snackbar is posted through
                    // runOnUiThread.
                    runOnUiThread(() -> Snackbar.make(recyclerView,"Response unavailable",Snackbar.LENGTH_SHORT).show());
                }
                else if (s.startsWith("APIException"))
                {

                    runOnUiThread(() -> Snackbar.make(recyclerView,"Server Busy",Snackbar.LENGTH_SHORT).show());
                }
                else if (s.equals("Host unreachable"))
                {

                    runOnUiThread(() -> Snackbar.make(recyclerView,"Host unreachable. Check connection.",Snackbar.LENGTH_SHORT).show());

                }
                else
                {

                    String res=ApiClient.parseResponse(s);
                    FileLogger.log("res:" + res);

                    if(res.startsWith("valid"))
                    {
                        // The JSON is the text after the first colon, e.g.
                        // "valid:{\"ProgressNotes\":[]}" yields "{\"ProgressNotes\":[]}".
                        String jsonData=res.substring(res.indexOf(":")+1);


                        JSONObject parentJsonObject=new JSONObject(jsonData);

                        JSONArray jsonArray=parentJsonObject.getJSONArray("ProgressNotes");


                        // Any missing key throws a JSONException, which is caught below and ends
                        // the loop; notes already added to loaded are still shown by
                        // onPostExecute.
                        for(int i=0;i<jsonArray.length();i++)
                        {
                            JSONObject jsonObject=jsonArray.getJSONObject(i);

                            int id=jsonObject.getInt("CNID");
                            String date=jsonObject.getString("Date");
                            String time=jsonObject.getString("Time");
                            String doct=jsonObject.getString("Doct");
                            String noteText=jsonObject.getString("Notes");




                            // The date goes through AppUtils.formatDay and is joined to the
                            // time by two spaces.
                            loaded.add(new NoteItem(id, AppUtils.formatDay(date)+"  "+time,doct,noteText));
                        }

                    }
                    else
                    {

                        runOnUiThread(new ProgressNotesOPUnknownResponseRunnable(this));
                    }


                }


            }

            catch (Exception e)
            {
                // The exception is only logged, and null is returned, so onPostExecute still runs
                // and shows whatever was parsed.
                FileLogger.logExceptionWithMessage("Exception GetSavedNotes.doInBackground", e);

            }



            return null;
        }



        //called after doInBackground
        @Override
        public void onPostExecute(String s)
        {
            try
            {

                FileLogger.log("GetNotes.onPostExecute");
                FileLogger.log("result:" + s);

                // onPostExecute runs on the UI thread and stops the spinner whether or not the
                // request succeeded.
                swipeRefresh.setRefreshing(false);
                notes.addAll(loaded);


                // The no-data view appears whenever the list ends up empty: an EmptyData reply, an
                // error, or a zero-length ProgressNotes array.
                if(notes.size()>0)
                    noDataView.setVisibility(View.GONE);
                else
                    noDataView.setVisibility(View.VISIBLE);


                adapter.notifyDataSetChanged();
            }
            catch (Exception ex)
            {
                FileLogger.logExceptionWithMessage("Exception GetSavedNotes.onPostExecute", ex);
            }
        }
    }

}
