/*
 * Shows a searchable phone directory. Contacts come either from a JSON document cached in
 * DirectoryDatabase or from the server over Volley, LoadContactsTask parses them off the main
 * thread into allContacts, filterContacts narrows them into visibleContacts, and ContactAdapter
 * renders that list. On create, an empty cache triggers a full fetch; otherwise the cached copy is
 * listed at once and checkForUpdates asks the server for an MD5 of its list, refetching only when
 * it differs from the cache's hash. Every filter rebuilds the letter side index, whose touch
 * handler scrolls to and rebinds the first run of matching rows. Tapping a row fills a popup whose
 * dial and mail actions hand off to other apps.
 */
package com.lanvomex.bedsideassistant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.DisplayListFailedRunnable;
import app.ui.HidePhoneDirectoryViewRunnable;
import app.ui.PhoneDirectoryRowFadeRunnable;
import app.http.ProxyHttpStack;
import app.util.ApiClient;
import app.util.AppUtils;
import app.util.DirectoryDatabase;

import com.android.volley.toolbox.Volley;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are read and written on the main thread, except fetchedJson and parsedContacts, which
 * LoadContactsTask reads and fills in doInBackground on a worker thread.
 */
public class PhoneDirectoryActivity extends androidx.appcompat.app.AppCompatActivity
{
    /**
     * Opened around each read or write and closed through its helper right after, so the write in
     * the fetch response handler opens it again rather than relying on onCreate's connection.
     */
    public DirectoryDatabase database;
    /**
     * Created lazily by the first checkForUpdates or fetchContacts call with a ProxyHttpStack and
     * reused afterwards, so both requests go through one queue.
     */
    public RequestQueue requestQueue;
    public StringRequest request;
    public RecyclerView recyclerView;
    public ContactAdapter adapter;
    public ConstraintLayout contentLayout,popupLayout,dialMobileLayout,dialLandlineLayout,sendMailLayout,updateCheckLayout;
    public TextView popupName,popupTitle,popupMobile,popupLandLine,popupEmail,countText,updateCheckText;
    public EditText searchEditText;
    public Button clearButton;
    public ProgressBar progressBar,updateProgressBar;
    public SharedPreferences preferences;
    public InputMethodManager inputMethodManager;
    public LinearLayout sideIndexLayout;
    /**
     * JSON text the next LoadContactsTask parses: the cached copy in onCreate, or the part of the
     * server reply after the "ValidJson" marker in fetchContacts; it must be set before the task
     * is started.
     */
    public String fetchedJson;
    public int sideIndexHeight;
    /**
     * Static, so all instances share it; the side index touch listener writes the touch's y offset
     * here and scrollToSection reads it straight after.
     */
    public static float touchY;
    /**
     * visibleContacts is what the adapter shows; with an empty query it is the very same list
     * object as allContacts, not a copy.
     */
    public ArrayList<Contact> allContacts=new ArrayList<Contact>();
    public ArrayList<Contact> visibleContacts=new ArrayList<Contact>();
    /**
     * Section labels in list order, one per run of equal first characters, with digit-led names
     * under "#"; a label's index picks its equal-height touch band in scrollToSection.
     */
    public ArrayList<String> sideIndexLetters=new ArrayList<String>();
    /**
     * Set true only when checkForUpdates finds a hash mismatch; it switches fetchContacts and
     * LoadContactsTask to the "Updating contacts.." and "Contacts updated." banner texts.
     */
    public boolean isUpdating;
    /**
     * Directory JSON read from the database in onCreate; empty means nothing is cached. Its MD5 is
     * the value checkForUpdates compares with the server's.
     */
    public String cachedJson="";
    /**
     * Start and length of the row range picked last from the side index; -1 and 0 until a section
     * is touched. They persist, so onBindViewHolder fades rows in this range whenever they are
     * rebound, not only right after the touch.
     */
    public int firstMatchIndex=-1;
    public int matchCount=0;

    /**
     * A contact stays if the lowercased query occurs as a substring of its lowercased name, notes,
     * email, mobile or landline; e.g. query "55" keeps a contact whose mobile is "0555 123" even
     * when the name does not match. It then refreshes the count label, side index and list and
     * swaps the spinner for the content. Any exception is only printed, which leaves whatever
     * steps already ran in place.
     */
    public void filterContacts(String query)
    {
        try
        {
            // An empty query shows everything by pointing visibleContacts at allContacts itself.
            if(query.isEmpty())
                visibleContacts=allContacts;
            else
            {
                // A fresh list is built, so filtering never modifies allContacts and each query
                // starts from the full set.
                ArrayList<Contact> matches=new ArrayList<Contact>();
                for (Contact c:allContacts)
                    if(
                            c.name.toLowerCase().contains(query.toLowerCase())
                            ||c.notes.toLowerCase().contains(query.toLowerCase())
                            ||c.email.toLowerCase().contains(query.toLowerCase())
                            ||c.mobile.toLowerCase().contains(query.toLowerCase())
                            ||c.landLine.toLowerCase().contains(query.toLowerCase())
                            )
                        matches.add(c);
                visibleContacts=matches;
            }
            countText.setText("("+visibleContacts.size()+")");
            // The side index is derived from visibleContacts, so it is rebuilt for the new list
            // before the adapter is told the data changed.
            updateSideIndex();
            adapter.notifyDataSetChanged();
            contentLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            AppUtils.saveLastInteractionTime(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open contact popup and leaves the activity only when no popup is
        // shown.
        if (popupLayout.getVisibility()==View.VISIBLE)
            popupLayout.setVisibility(View.GONE);
        else
            super.onBackPressed();
        AppUtils.saveLastInteractionTime(this);
    }

    /**
     * Binds views and listeners, then decides where the list comes from: an empty cache fetches
     * from the server, while a cached copy is parsed at once and then checked for updates. Any
     * exception in this setup is only printed, so a missing view stops the remaining setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_directory);
        try
        {
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            database=new DirectoryDatabase(this);
            recyclerView = findViewById(R.id.recyclerView);
            progressBar =findViewById(R.id.progressBar);
            contentLayout=findViewById(R.id.constraintLayoutContent);
            popupLayout=findViewById(R.id.constraintLayoutPopup);
            dialMobileLayout=findViewById(R.id.constraintLayoutDialMobile);
            dialLandlineLayout=findViewById(R.id.constraintLayoutDialLandline);
            sendMailLayout=findViewById(R.id.constraintLayoutSendMail);
            popupName=findViewById(R.id.textViewPopupName);
            popupTitle=findViewById(R.id.textViewPopupTitle);
            popupMobile=findViewById(R.id.textViewPopupMobile);
            popupLandLine=findViewById(R.id.textViewPopupLandLine);
            popupEmail=findViewById(R.id.textViewPopupEmail);
            countText=findViewById(R.id.textViewCount);
            searchEditText=findViewById(R.id.editTextSearch);
            clearButton =findViewById(R.id.buttonClearSearch);
            sideIndexLayout=findViewById(R.id.linearLayoutSideIndex);
            updateCheckLayout=findViewById(R.id.constraintLayoutUpdateCheck);
            updateProgressBar=findViewById(R.id.progressBarUpdateCheck);
            updateCheckText=findViewById(R.id.textViewUpdateCheck);
            adapter=new ContactAdapter();
            LinearLayoutManager layoutManager =new LinearLayoutManager(getApplicationContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            dialMobileLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call. The number is read back from the popup text, so it is
                    // whatever the last row tap put there; the landline listener below works the
                    // same way.
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                    dialIntent.setData(Uri.parse("tel:" + popupMobile.getText().toString().trim()));
                    startActivity(dialIntent);
                }
            });
            dialLandlineLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                    dialIntent.setData(Uri.parse("tel:" + popupLandLine.getText().toString().trim()));
                    startActivity(dialIntent);
                }
            });
            sendMailLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // ACTION_SENDTO with a mailto URI addresses the message to the popup's email;
                    // subject and body are preset empty and the user picks the app from a chooser.
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:"
                            + popupEmail.getText().toString().trim()));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    PhoneDirectoryActivity.this.startActivity(Intent.createChooser(emailIntent, "Send email"));
                }
            });
            // Every text change re-filters from allContacts, so results never depend on the
            // previous query.
            searchEditText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2){}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {
                    AppUtils.saveLastInteractionTime(PhoneDirectoryActivity.this);
                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    // The clear button is shown only while there is text to clear.
                    if(searchEditText.getText().toString().isEmpty())
                        clearButton.setVisibility(View.INVISIBLE);
                    else
                        clearButton.setVisibility(View.VISIBLE);

                    filterContacts(editable.toString());
                }
            });
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
                {
                    boolean handled = false;
                    // Only the IME search action is consumed: it drops focus and hides the
                    // keyboard, since filtering already happened while typing; other actions
                    // return false and keep their default handling.
                    if(actionId == EditorInfo.IME_ACTION_SEARCH)
                    {
                        searchEditText.clearFocus();
                        inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                        handled = true;
                    }
                    return handled;
                }
            });
            clearButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Setting empty text fires the TextWatcher, which hides this button and resets
                    // the filter to all contacts.
                    searchEditText.setText("");
                }
            });
            // Holds the api_key and host_address used to build both request URLs.
            preferences=getSharedPreferences("default_preferences", Context.MODE_PRIVATE);

            // The database is open only for this read; it is closed below once the fetch or parse
            // has merely been started.
            database.open();
            cachedJson = database.getPhoneDirectory();
            // No cached copy: fetch the full list, with isUpdating false so the plain spinner is
            // used instead of the update banner.
            if(cachedJson.isEmpty())
            {
                Log.d("mmmm","getting phone directory from server");
                isUpdating=false;
                fetchContacts();
            }
            else
            {
                Log.d("mmmm","listing phone directory from backup");
                // The cached JSON is listed immediately and then verified against the server.
                fetchedJson=cachedJson;
                isUpdating=false;
                // SERIAL_EXECUTOR runs tasks one at a time in start order, so a parse started
                // later by a refetch cannot interleave with this one and its list replaces this
                // one.
                new LoadContactsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                checkForUpdates();
            }
            database.helper.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Posts the api key to the MD5 endpoint and compares the digest in a reply of the form
     * "MD5:<digest>" with AppUtils.md5Hex of cachedJson, ignoring case. A mismatch sets isUpdating
     * and calls fetchContacts; a match, an "APIException" reply or any other reply just hides the
     * update banner, and only the APIException case adds a toast. Without a network it only toasts
     * and never shows the banner.
     */
    public final void checkForUpdates()
    {
        try
        {
            if(ApiClient.isNetworkAvailable(this))
            {
                updateCheckLayout.setVisibility(View.VISIBLE);

                JSONObject param=new JSONObject();
                // The key is sent in the query string that ApiClient.buildQuery appends to the URL
                // below.
                param.put("key",preferences.getString("api_key",""));

                String baseUrl = "http://"+preferences.getString("host_address","")+"/api/a/BSAv1/PhoneDirectory/GetAllContactsMD5";
                String url = baseUrl+ApiClient.buildQuery(param);
                Log.d("mmmm","url:"+baseUrl);

                if (requestQueue != null)
                    requestQueue.cancelAll("phonedirectory");
                // Created only on first use; later calls keep the same queue.
                if (requestQueue == null)
                    requestQueue = Volley.newRequestQueue(this,new ProxyHttpStack());
                request=new StringRequest(Request.Method.POST,
                        url,
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response)
                            {
                                try
                                {
                                    Log.d("mmmm","onResponse: "+response);
                                    // The reply is passed through AppUtils.formatResponse before
                                    // any prefix test, so the checks below see its output rather
                                    // than the raw body.
                                    response=AppUtils.formatResponse(response);

                                    if(response.startsWith("MD5:"))
                                    {
                                        // Everything after the four-character "MD5:" prefix is
                                        // taken as the server's digest, and equalsIgnoreCase lets
                                        // upper- and lowercase hex match.
                                        String serverMd5=response.substring(4);
                                        String cachedMd5=AppUtils.md5Hex(cachedJson);
                                        Log.d("mmmm","res:"+serverMd5);
                                        Log.d("mmmm","cur:"+cachedMd5);
                                        if(!serverMd5.equalsIgnoreCase(cachedMd5))
                                        {
                                            isUpdating=true;
                                            fetchContacts();
                                            return; // updateCheckLayout stays visible while the new list is fetched
                                        }
                                    }
                                    else if(response.startsWith("APIException"))
                                    {
                                        Toast.makeText(PhoneDirectoryActivity.this, "Error in result when checking for updates", Toast.LENGTH_SHORT).show();
                                    }

                                    // Reached for a matching hash, an APIException or an
                                    // unrecognised reply; each of them ends the check with the
                                    // cached list left as is.
                                    updateCheckLayout.setVisibility(View.GONE);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    Toast.makeText(PhoneDirectoryActivity.this, "Error occurred", Toast.LENGTH_LONG).show();
                                }
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                try
                                {
                                    // The banner is hidden before the error is shown, so a failed
                                    // check leaves only the cached list on screen.
                                    updateCheckLayout.setVisibility(View.GONE);
                                    AppUtils.showVolleyError(PhoneDirectoryActivity.this,error);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    Toast.makeText(PhoneDirectoryActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                );

                // 35000 ms timeout per attempt, with Volley's default retry count and backoff
                // multiplier.
                request.setRetryPolicy(new DefaultRetryPolicy(35000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(request);
            }
            else
                Toast.makeText(this, "No network connection", Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
            // An exception while building or queueing the request hides the banner that may
            // already be visible.
            updateCheckLayout.setVisibility(View.GONE);
            e.printStackTrace();
            Toast.makeText(this, "Error occurred", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Walks visibleContacts in order and appends a label each time the first character changes, so
     * the index mirrors the list's order instead of sorting: names "1A", "2B", "Adams", "Allen",
     * "baker" give "#", "A", "b". Characters are compared as they are, so "a" and "A" get separate
     * labels, and digit-led names split by other names yield "#" more than once. One equally
     * weighted TextView per label then replaces the old children, and an empty list just clears
     * them.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void updateSideIndex()
    {
        try
        {
            if(visibleContacts.size()>0)
            {
                String prevLetter = null;
                String letter="";
                sideIndexLetters.clear();
                for(Contact c : visibleContacts)
                {
                    letter = c.name.charAt(0) + "";

                    // names starting with a digit share the "#" section
                    if(letter.matches("[0-9](.*)"))
                    {
                        // prevLetter is only ever "#" or a non-digit character, so the first test
                        // always holds here and "#" is added only when the previous label was not
                        // already "#".
                        if (!letter.equals(prevLetter) && !"#".equals(prevLetter))
                        {
                            sideIndexLetters.add("#");
                            prevLetter = "#";
                        }
                    }
                    else
                    {
                        // Non-digit names add a label only when their first character differs from
                        // the previous label; repeats skip to the next contact.
                        if (prevLetter == null)
                            sideIndexLetters.add(letter);
                        else if (!prevLetter.equals(letter))
                            sideIndexLetters.add(letter);
                        else
                            continue;
                        prevLetter = letter;
                    }
                }

                if(!sideIndexLetters.get(sideIndexLetters.size()-1).equals(prevLetter))
                    sideIndexLetters.add(sideIndexLetters.size(),letter);

                sideIndexLayout.removeAllViews();
                for(int i=0; i<sideIndexLetters.size(); i++)
                {
                    String sectionLetter = sideIndexLetters.get(i).toString();
                    TextView textView = new TextView(this);
                    textView.setText(sectionLetter);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(16);
                    // Equal weights give each label the same share of the layout, which matches
                    // the equal-band division in scrollToSection.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    textView.setLayoutParams(lp);
                    sideIndexLayout.addView(textView);
                }

                // Each delivered touch event stores its y offset and jumps to the section under
                // it; returning false leaves the event unconsumed.
                sideIndexLayout.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent)
                    {
                        touchY = motionEvent.getY();

                        scrollToSection();
                        return false;
                    }
                });
            }
            else
                sideIndexLayout.removeAllViews();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Maps touchY to a label by cutting the side index's height into equal bands: with a 520 px
     * index and 13 labels each band is 40 px, so a touch at y 95 gives (int)(95/40) = 2, the third
     * label. It then finds the first contiguous run of visibleContacts under that label, scrolls
     * to its start and rebinds that run.
     */
    public void scrollToSection()
    {
        double sectionHeight;
        try
        {
            sideIndexHeight = sideIndexLayout.getHeight();
            sectionHeight = (double) sideIndexHeight /sideIndexLetters.size();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return;
        }

        int section;
        try
        {
            section=(int)(touchY/sectionHeight);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return;
        }

        try
        {
            // A touch below the last band, e.g. at y 530 in the example above, gives an index past
            // the end and is ignored.
            if(section<sideIndexLetters.size())
            {
                String letter=sideIndexLetters.get(section);
                Toast.makeText(this, String.valueOf(letter), Toast.LENGTH_SHORT).show();

                // Reset before the search, so a label with no matching rows leaves firstMatchIndex
                // at -1 and matchCount at 0.
                matchCount=0;
                firstMatchIndex=-1;
                boolean isFound=false;
                if(letter.equals("#"))
                {
                    // Digit-led names are matched with the same regex updateSideIndex used for
                    // "#". The scan stops at the first non-match after a run, so only the first
                    // run counts when digits occur in several places.
                    for(int i=0; i<visibleContacts.size(); i++)
                    {
                        if(visibleContacts.get(i).name.matches("[0-9](.*)"))
                        {
                            if(firstMatchIndex==-1)
                            {
                                isFound = true;
                                firstMatchIndex = i;
                            }
                            matchCount++;
                        }
                        else
                        {
                            if(isFound)
                                break;
                        }
                    }
                }
                else
                {
                    for(int i=0; i<visibleContacts.size(); i++)
                    {
                        // Matches the exact first character, so the label "A" does not pick rows
                        // starting with "a".
                        if (letter.equals(visibleContacts.get(i).name.charAt(0) + ""))
                        {
                            if(firstMatchIndex==-1)
                            {
                                isFound=true;
                                firstMatchIndex=i;
                            }
                            matchCount++;
                        }
                        else
                        {
                            if(isFound)
                                break;
                        }
                    }
                }

                // With visible names Adams, Allen, Baker, Brown, Cole and label "B",
                // firstMatchIndex is 2 and matchCount 2, so rows 2 and 3 are brought on screen and
                // rebound with the new range in effect.
                recyclerView.scrollToPosition(firstMatchIndex);
                adapter.notifyItemRangeChanged(firstMatchIndex,matchCount);
                AppUtils.saveLastInteractionTime(this);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Posts the api key to the full-list endpoint and branches on the formatted reply: "EmptyData"
     * anywhere gives an indefinite snackbar, an "APIException" prefix a "Server busy" toast, a
     * "ValidJson" prefix a stored and parsed list, and anything else an "Unknown result" toast.
     * Every branch except ValidJson, as well as network errors and exceptions, hides both the
     * spinner and the update banner itself; on ValidJson LoadContactsTask takes over. While the
     * request runs the content stays hidden behind the spinner.
     */
    public final void fetchContacts()
    {
        try
        {
            if(ApiClient.isNetworkAvailable(this))
            {
                // On a refresh after a hash mismatch the banner stays up with new text; a first
                // load shows only the spinner.
                if(isUpdating)
                {
                    updateCheckLayout.setVisibility(View.VISIBLE);
                    updateCheckText.setText("Updating contacts..");
                }
                contentLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                JSONObject param=new JSONObject();
                param.put("key",preferences.getString("api_key",""));

                String baseUrl = "http://"+preferences.getString("host_address","")+"/api/a/BSAv1/PhoneDirectory/GetAllContacts";
                String url = baseUrl+ApiClient.buildQuery(param);
                Log.d("mmmm","url:"+baseUrl);

                if (requestQueue != null)
                    requestQueue.cancelAll("phonedirectory");
                if (requestQueue == null)
                    requestQueue = Volley.newRequestQueue(this,new ProxyHttpStack());
                request=new StringRequest(Request.Method.POST,
                        url,
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response)
                            {
                                try
                                {
                                    Log.d("mmmm","onResponse: "+response);
                                    response=AppUtils.formatResponse(response);

                                    // contains rather than startsWith, so this marker is found
                                    // anywhere in the reply and wins over the prefix tests below;
                                    // the content stays hidden, so on a refresh the cached list
                                    // disappears too.
                                    if(response.contains("EmptyData"))
                                    {
                                        updateCheckLayout.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.GONE);
                                        Snackbar.make(progressBar, "No Contact List available",Snackbar.LENGTH_INDEFINITE).show();
                                    }
                                    else if(response.startsWith("APIException"))
                                    {
                                        updateCheckLayout.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.GONE);
                                        Toast.makeText(PhoneDirectoryActivity.this, "Server busy", Toast.LENGTH_SHORT).show();
                                    }
                                    else if(response.startsWith("ValidJson"))
                                    {
                                        // Keeps everything after the first colon; e.g.
                                        // "ValidJson:{...}" yields "{...}".
                                        fetchedJson=response.substring(response.indexOf(":")+1);
                                        // The new JSON is written to the database before parsing,
                                        // so the next onCreate lists it from cache; the write
                                        // result is only logged and parsing goes ahead either way.
                                        database.open();
                                        boolean isUpdated=database.updatePhoneDirectory(fetchedJson) > 0;
                                        Log.d("mmmm","update:"+isUpdated);
                                        database.helper.close();
                                        // Runs on SERIAL_EXECUTOR after any earlier
                                        // LoadContactsTask, so the server list is the last one
                                        // swapped in.
                                        new LoadContactsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                    }
                                    else
                                    {
                                        updateCheckLayout.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.GONE);
                                        Toast.makeText(PhoneDirectoryActivity.this, "Unknown result", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                catch (Exception e)
                                {
                                    updateCheckLayout.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.GONE);
                                    e.printStackTrace();
                                    Toast.makeText(PhoneDirectoryActivity.this, "Error occurred", Toast.LENGTH_LONG).show();
                                }
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                try
                                {
                                    progressBar.setVisibility(View.GONE);
                                    updateCheckLayout.setVisibility(View.GONE);
                                    AppUtils.showVolleyError(PhoneDirectoryActivity.this,error);
                                }
                                catch (Exception e)
                                {
                                    updateCheckLayout.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.GONE);
                                    e.printStackTrace();
                                    Toast.makeText(PhoneDirectoryActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                );

                // Same timeout and retry settings as the update check.
                request.setRetryPolicy(new DefaultRetryPolicy(35000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(request);
            }
            else
            {
                Toast.makeText(this, "No network connection", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            updateCheckLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            e.printStackTrace();
            Toast.makeText(this, "Error occurred", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The action bar's home button behaves like Back, so it also closes an open popup first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        AppUtils.saveLastInteractionTime(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Coming back to the activity, e.g. from the dialer or a mail app, always starts with the
        // popup closed.
        popupLayout.setVisibility(View.GONE);
        AppUtils.saveLastInteractionTime(this);
    }

    /**
     * Value holder for one parsed entry; filtering, the side index and the popup read its fields
     * directly. As an inner class, each instance keeps a reference to the activity.
     */
    public class Contact
    {
        public Contact(String name, String notes, String landLine, String mobile, String email)
        {
            this.name=name;
            this.notes=notes;
            this.landLine=landLine;
            this.mobile=mobile;
            this.email=email;
        }

        public String name,notes,landLine,mobile,email;
    }

    /**
     * Parses fetchedJson off the main thread into a fresh list and swaps it in when done:
     * onPreExecute creates parsedContacts, doInBackground fills it and onPostExecute publishes it.
     * The shown list is therefore replaced as a whole after a parse and never changed while on
     * screen.
     */
    public class LoadContactsTask extends AsyncTask<String, Void, Void>
    {
        public final PhoneDirectoryActivity activity = PhoneDirectoryActivity.this;
        public final PhoneDirectoryActivity phoneDirectoryActivity = PhoneDirectoryActivity.this;
        /**
         * Created anew in onPreExecute on each run, so entries from an earlier run never mix in.
         */
        public ArrayList<Contact> parsedContacts;

        @Override
        public Void doInBackground(String... strings)
        {
            try
            {
                // Expects an object with a "Result" array whose entries carry "Name", "Notes",
                // "LandLine", "Mobile" and lowercase "email" keys; a missing key makes getString
                // throw and ends the loop, keeping the entries parsed so far.
                JSONObject jsonResponse = new JSONObject(fetchedJson);
                JSONArray jsonMainNode = jsonResponse.getJSONArray("Result");

                for (int i = 0; i < jsonMainNode.length(); i++)
                {
                    JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);
                    String name = jsonChildNode.getString("Name");
                    String notes = jsonChildNode.getString("Notes");
                    String landLine = jsonChildNode.getString("LandLine");
                    String mobile = jsonChildNode.getString("Mobile");
                    String email = jsonChildNode.getString("email");

                    // Entries with no landline, mobile or email are dropped; e.g. an entry with
                    // only a name and notes never appears.
                    if(!landLine.isEmpty()||!mobile.isEmpty()||!email.isEmpty())
                        parsedContacts.add(new Contact(name,notes,landLine,mobile,email));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // The failure runnable is posted to the main thread because this method runs on a
                // worker thread; onPostExecute still runs afterwards with whatever was parsed.
                runOnUiThread(new DisplayListFailedRunnable(this));
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // A non-empty result replaces allContacts and clears the search box, which fires the
            // TextWatcher; filterContacts("") then shows the full new list and hides the spinner.
            // An empty result keeps the old allContacts, shows the empty-result label and only
            // hides the spinner, leaving the content layout as fetchContacts set it.
            if(parsedContacts.size()>0)
            {
                allContacts = parsedContacts;
                searchEditText.setText("");
                filterContacts("");
            }
            else
            {
                ((TextView)findViewById(R.id.textViewResultEmpty)).setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            // The Handler is tied to the main thread's looper because onPostExecute runs there;
            // the runnable fires 3 seconds after each parse, whether or not anything was parsed.
            new Handler().postDelayed(new HidePhoneDirectoryViewRunnable(this), 3000);
            // Closes any popup still open from the previous list.
            popupLayout.setVisibility(View.GONE);
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            parsedContacts=new ArrayList<Contact>();
            // On a refresh the banner switches to "Contacts updated." before parsing starts, so it
            // reads the same whether or not the parse succeeds.
            if(isUpdating)
            {
                updateCheckText.setText("Contacts updated.");
                updateProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Reads visibleContacts on every call, so each reassignment of that list must be followed by a
     * notify call, as filterContacts does.
     */
    public class ContactAdapter extends RecyclerView.Adapter
    {
        public final PhoneDirectoryActivity activity = PhoneDirectoryActivity.this;
        @Override
        public int getItemCount()
        {
            return visibleContacts.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            ContactViewHolder holder = (ContactViewHolder) viewHolder;
            try
            {
                Contact contact = visibleContacts.get(position);
                holder.nameText.setText(contact.name);
                holder.titleText.setText(contact.notes);

                // rows of the section picked from the side index
                if(position>=firstMatchIndex&&position<(firstMatchIndex+matchCount))
                    new Handler().postDelayed(new PhoneDirectoryRowFadeRunnable(this, holder), 200);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            ContactViewHolder holder=null;
            try
            {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.list_item_phone_directory, parent, false);
                holder=new ContactViewHolder(view);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return holder;
        }

        /**
         * Holds a row's views and opens the detail popup when the row is tapped.
         */
        public class ContactViewHolder extends RecyclerView.ViewHolder
        {
            public ConstraintLayout itemLayout,backgroundLayout;
            public TextView nameText, titleText;

            public ContactViewHolder(View itemView)
            {
                super(itemView);
                try
                {
                    nameText = itemView.findViewById(R.id.textViewName);
                    titleText = itemView.findViewById(R.id.textViewTitle);
                    itemLayout=itemView.findViewById(R.id.constraintLayout);
                    backgroundLayout=itemView.findViewById(R.id.constraintLayoutBG);

                    itemLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // getAdapterPosition gives the row's position at tap time rather than
                            // when it was bound, so the popup shows the entry of the list as
                            // currently filtered.
                            Contact c = visibleContacts.get(getAdapterPosition());
                            popupName.setText(c.name);

                            // Each popup section is hidden when its field is empty; a shown
                            // section also receives the value the dial or mail listeners read
                            // back.
                            if(c.notes.isEmpty()) popupTitle.setVisibility(View.GONE);
                            else{popupTitle.setVisibility(View.VISIBLE);popupTitle.setText(c.notes);}
                            if(c.mobile.isEmpty()) dialMobileLayout.setVisibility(View.GONE);
                            else{dialMobileLayout.setVisibility(View.VISIBLE);popupMobile.setText(c.mobile);}
                            if(c.landLine.isEmpty()) dialLandlineLayout.setVisibility(View.GONE);
                            else{dialLandlineLayout.setVisibility(View.VISIBLE);popupLandLine.setText(c.landLine);}
                            if(c.email.isEmpty()) sendMailLayout.setVisibility(View.GONE);
                            else{sendMailLayout.setVisibility(View.VISIBLE);popupEmail.setText(c.email);}

                            popupLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
