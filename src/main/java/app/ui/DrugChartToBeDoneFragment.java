/*
 * Lists the host activity's active doses and lets the user mark one as done through the server.
 * onAttach stores the context, activity and preferences, which onCreateView then uses to build the
 * list over activity.activeDoses, attach the refresh listener and create the waiting snackbar. A
 * row's options menu, through DrugChartOptionsClickListener, writes drugChartId and starts
 * UpdateDrugChartStatusTask. The task shows progress, posts the API key and id, and keeps the
 * rStatus from the reply in updateResultCode. onPostExecute treats a code of 0 as success and
 * reloads the chart, and shows a failure toast for anything else.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.ApiClient;
import app.util.AppUtils;
import app.util.FileLogger;

import com.google.android.material.snackbar.Snackbar;
import com.lanvomex.bedsideassistant.DrugChartTabbedActivity;
import com.lanvomex.bedsideassistant.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrugChartToBeDoneFragment extends Fragment {

    public Context context;
    public DrugChartTabbedActivity activity;
    public SwipeRefreshLayout swipeRefreshLayout;
    public TextView noDataView;
    /**
     * Built in onCreateView, shown in onPreExecute and dismissed in onPostExecute.
     */
    public Snackbar snackbar;
    public ProgressBar progressBar;
    public RecyclerView recyclerView;
    public DrugChartToBeDoneAdapter adapter;
    /**
     * Holds the api_key sent with each status update.
     */
    public SharedPreferences preferences;
    /**
     * Chart id of the dose being updated; written by the options listener before each task starts,
     * and 0 until then.
     */
    public int drugChartId = 0;

    /**
     * Starts as an unexecuted task, so the first getStatus check in the options listener sees
     * PENDING instead of dereferencing null.
     */
    public UpdateDrugChartStatusTask statusUpdateTask = new UpdateDrugChartStatusTask();

    public DrugChartToBeDoneFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drug_chart_to_be_done, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayoutToBeDone);
        noDataView = (TextView) view.findViewById(R.id.textViewToBeDoneNoData);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarToBeDone);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewToBeDone);

        adapter = new DrugChartToBeDoneAdapter(activity.activeDoses);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Adding Listener
        swipeRefreshLayout.setOnRefreshListener(new DrugChartToBeDoneRefreshListener(this));
        // LENGTH_INDEFINITE keeps it on screen until the task's onPostExecute dismisses it.
        snackbar = Snackbar.make(recyclerView, "Updating Status. Please wait..", Snackbar.LENGTH_INDEFINITE);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = (DrugChartTabbedActivity) getActivity();
        // A private preference file named default_preferences, read in doInBackground for the API
        // key.
        this.preferences = context.getSharedPreferences("default_preferences", Context.MODE_PRIVATE);
    }

    public class DrugChartToBeDoneAdapter extends RecyclerView.Adapter {

        // Outer fragment, reached from DrugChartOptionsClickListener
        public final DrugChartToBeDoneFragment fragment = DrugChartToBeDoneFragment.this;
        public ArrayList<DrugChartTabbedActivity.DoseItem> doses;

        public DrugChartToBeDoneAdapter(ArrayList<DrugChartTabbedActivity.DoseItem> doses) {

            this.doses = doses;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so holders are never shared between different
            // rows.
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final DrugChartToBeDoneViewHolder holder = (DrugChartToBeDoneViewHolder) viewHolder;
            try {
                final DrugChartTabbedActivity.DoseItem item = doses.get(position);
                holder.timeView.setText(item.time);
                holder.medNameView.setText(item.medName);
                holder.doseView.setText(item.dose);
                holder.routeView.setText(item.route);

                // A new listener is made on every bind so it carries this row's current position
                // and holder.
                holder.optionsView.setOnClickListener(new DrugChartOptionsClickListener(this, holder, position));
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage(" nurses note onBindViewHolder exception", e);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_drug_chart_list, parent, false);
            return new DrugChartToBeDoneViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return doses.size();
        }

        public class DrugChartToBeDoneViewHolder extends RecyclerView.ViewHolder {
            public TextView timeView, medNameView, doseView, routeView, optionsView;

            public DrugChartToBeDoneViewHolder(View itemView) {
                super(itemView);
                try {

                    timeView = itemView.findViewById(R.id.textViewTime);
                    medNameView = itemView.findViewById(R.id.textViewMedicine);
                    doseView = itemView.findViewById(R.id.textViewDos);
                    routeView = itemView.findViewById(R.id.textViewRoute);
                    optionsView = itemView.findViewById(R.id.textViewOptions);

                } catch (Exception e) {
                    FileLogger.logExceptionWithMessage("drugchart MyViewHolder exception", e);
                }
            }
        }
    }

    /**
     * Runs one status update; a new instance is needed for each run because an AsyncTask can
     * execute only once.
     */
    public class UpdateDrugChartStatusTask extends AsyncTask<String, Void, String> {
        /**
         * -1 means no result; otherwise the rStatus from the reply, and only 0 counts as success.
         */
        public int updateResultCode;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                AppUtils.saveLastInteractionTime(context);
                // The reset matters because an int field defaults to 0, which onPostExecute would
                // otherwise read as success after a failed request.
                updateResultCode = -1;
                progressBar.setVisibility(View.VISIBLE);
                snackbar.show();
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("updatestatus onpreexecute exception", e);
            }
        }

        @Override
        public String doInBackground(String... drugChartDetails) {
            try {
                JSONObject requestObject = new JSONObject();
                requestObject.put("key", preferences.getString("api_key", ""));
                requestObject.put("_DCID", drugChartId);

                // The checks below run in order: a reply containing EmptyData shows nothing and
                // leaves the code at -1, then an empty reply, an APIException prefix and the exact
                // text "Host unreachable" each get their own message.
                String s = new ApiClient().post(context, "DrugChart/UpdateDrugChartStatus", requestObject);
                FileLogger.logSecret("s:" + s);

                if (!s.contains("EmptyData")) {
                    if (s.isEmpty()) {
                        // doInBackground runs off the UI thread, so each snackbar is posted
                        // through runOnUiThread.
                        activity.runOnUiThread(() -> Snackbar.make(recyclerView, "Response unavailable", Snackbar.LENGTH_SHORT)
                                .show());
                    } else if (s.startsWith("APIException")) {
                        activity.runOnUiThread(() -> Snackbar.make(recyclerView, "Server Busy", Snackbar.LENGTH_SHORT)
                                .show());
                    } else if (s.equals("Host unreachable")) {
                        activity.runOnUiThread(() -> Snackbar.make(recyclerView, "Host unreachable. Check connection.", Snackbar.LENGTH_SHORT)
                                .show());
                    } else {
                        String res = ApiClient.parseResponse(s);
                        FileLogger.logSecret("res:" + res);

                        // A valid reply is the prefix, a colon and JSON; for
                        // valid:{"UpdateResult":[{"rStatus":0}]} the substring after the first
                        // colon is parsed.
                        if (res.startsWith("valid")) {
                            res = res.substring(res.indexOf(":") + 1);
                            JSONObject resObject = new JSONObject(res);
                            JSONArray updateResults = resObject.getJSONArray("UpdateResult");
                            // Only the last element's rStatus is kept: [{rStatus:1},{rStatus:0}]
                            // yields 0, and an empty array leaves -1.
                            for (int i = 0; i < updateResults.length(); i++) {
                                updateResultCode = updateResults
                                        .getJSONObject(i)
                                        .getInt("rStatus");
                            }
                        } else if (res.startsWith("Exception")) {
                            // res is reassigned above, so the lambda needs this final copy to
                            // capture.
                            final String message = res;
                            activity.runOnUiThread(() -> Snackbar.make(recyclerView, message, Snackbar.LENGTH_SHORT)
                                    .show());
                        } else {
                            activity.runOnUiThread(() -> Snackbar.make(recyclerView, "Something went wrong", Snackbar.LENGTH_SHORT)
                                    .show());
                        }
                    }
                }
            } catch (Exception e) {
                // JSON or network exceptions land here, and updateResultCode keeps its last value,
                // normally -1.
                FileLogger.logException(e);
            }
            // The return value is not used; the outcome reaches onPostExecute through
            // updateResultCode.
            return "";
        }

        @Override
        public void onPostExecute(String s) {
            try {
                progressBar.setVisibility(View.GONE);
                snackbar.dismiss();
                if (updateResultCode == 0) {
                    Snackbar.make(recyclerView, "Status Updated Successfully.", Snackbar.LENGTH_SHORT)
                            .show();
                    // A successful update reloads the chart so the lists reflect the new status.
                    activity.loadDrugChart();
                } else {
                    Toast.makeText(context, "Failed to update status", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                FileLogger.logExceptionWithMessage("update status onpostexcecute exception", e);
            }
        }
    }
}
