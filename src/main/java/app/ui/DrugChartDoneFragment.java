/*
 * Shows the host activity's inactive doses as a read-only list inside a swipe-to-refresh layout.
 * The framework calls onAttach before onCreateView, and onAttach stores the context and the
 * DrugChartTabbedActivity that onCreateView needs to build the adapter over
 * activity.inactiveDoses. The adapter keeps the list reference it was given rather than copying
 * it. A swipe records the interaction time and asks the activity to reload the drug chart. Each
 * row hides its options column, so done doses offer no actions.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.AppUtils;
import app.util.FileLogger;

import com.lanvomex.bedsideassistant.DrugChartTabbedActivity;
import com.lanvomex.bedsideassistant.R;

import java.util.ArrayList;

public class DrugChartDoneFragment extends Fragment {

    /**
     * Set in onAttach; used for the layout manager and when saving the interaction time.
     */
    public Context context;
    /**
     * Cast from getActivity() in onAttach, so hosting this fragment in any other activity type
     * throws a ClassCastException there.
     */
    public DrugChartTabbedActivity activity;
    public SwipeRefreshLayout swipeRefreshLayout;
    public TextView noDataView;
    public RecyclerView recyclerView;
    public DrugChartDoneAdapter adapter;

    public DrugChartDoneFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_drug_chart_done, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayoutDone);
        noDataView = (TextView) view.findViewById(R.id.textViewDoneNoData);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewDone);

        // Relies on onAttach having already set activity; the adapter reads the activity's own
        // list, not a snapshot.
        adapter = new DrugChartDoneAdapter(activity.inactiveDoses);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Adding Listener
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Any exception from saving the time or reloading is logged, so a failed refresh
                // does not crash the screen.
                try {
                    AppUtils.saveLastInteractionTime(context);
                    activity.loadDrugChart();
                } catch (Exception e) {
                    FileLogger.logExceptionWithMessage("swipeNotDone", e);
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = (DrugChartTabbedActivity) getActivity();
    }

    /**
     * Binds dose rows from the shared list_item_drug_chart_list layout, the same row layout the
     * to-be-done list uses.
     */
    public class DrugChartDoneAdapter extends RecyclerView.Adapter {

        public ArrayList<DrugChartTabbedActivity.DoseItem> doses;

        public DrugChartDoneAdapter(ArrayList<DrugChartTabbedActivity.DoseItem> doses) {
            this.doses = doses;
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives every row its own view type, so a holder is reused only
            // for the same position; 20 doses means 20 types.
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The cast holds because onCreateViewHolder only ever creates DrugChartDoneViewHolder.
            final DrugChartDoneViewHolder holder = (DrugChartDoneViewHolder) viewHolder;
            try {
                // If the list shrank since layout, get throws; the catch logs it and the row keeps
                // its old text.
                final DrugChartTabbedActivity.DoseItem item = doses.get(position);
                holder.timeView.setText(item.time);
                holder.medNameView.setText(item.medName);
                holder.doseView.setText(item.dose);
                holder.routeView.setText(item.route);

                // The options column is hidden because done doses have no menu, unlike the
                // to-be-done rows.
                holder.optionsView.setVisibility(View.GONE);

            } catch (Exception e) {
                FileLogger.logExceptionWithMessage(" nurses note onBindViewHolder exception", e);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_drug_chart_list, parent, false);
            return new DrugChartDoneViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return doses.size();
        }

        public class DrugChartDoneViewHolder extends RecyclerView.ViewHolder {
            public TextView timeView, medNameView, doseView, routeView, optionsView;

            /**
             * findViewById returns null for an id missing from the layout, and binding would then
             * fail inside its own try.
             */
            public DrugChartDoneViewHolder(View itemView) {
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
}
