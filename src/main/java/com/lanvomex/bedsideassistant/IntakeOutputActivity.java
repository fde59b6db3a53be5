/*
 * Shows one patient's intake and output screens as two tabs, with a patient header filled from the
 * launching intent and a date and time label kept current. A broadcast receiver, registered in
 * onResume and unregistered in onPause, calls updateDateTime on each minute tick and on clock or
 * time-zone changes. The menu offers Home, which restarts MainActivity as a new task, and Report,
 * which opens IntakeOutputReportActivity with the same patient extras. Lifecycle and Back events
 * record the last interaction time through AppUtils.
 */
package com.lanvomex.bedsideassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.ui.IntakeFragment;
import app.ui.IntakeOutputFragment;
import app.util.AppUtils;
import app.util.FileLogger;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class IntakeOutputActivity extends AppCompatActivity{
    public int patientId;
    public int admissionId;
    public String patientName;
    public String bedId;
    public TextView nameView;
    public TextView mrnView;
    public TextView admissionIdView;
    public TextView bedIdView;
    public String admissionDate;
    public String genderAge;
    
    public ViewPager viewPager;
    public Fragment intakeFragment;
    public Fragment outputFragment;
    public IntakeOutputPagerAdapter pagerAdapter;
    
    /**
     * Overwritten by every updateDateTime call.
     */
    public Calendar calendar;
    public int month;
    public int day;
    public int year;
    public int hour;
    public int minute;
    public String dateText = "";
    public String timeText = "";
    public TextView dateView;
    public TextView timeView;
    /**
     * Static, so the filter is built once for all instances; ACTION_TIME_TICK arrives once a
     * minute and is delivered only to receivers registered in code, as in onResume.
     */
    public static IntentFilter timeChangeFilter = new IntentFilter();
    static {
        timeChangeFilter.addAction(Intent.ACTION_TIME_TICK);
        timeChangeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeChangeFilter.addAction(Intent.ACTION_TIME_CHANGED);
    }
    
    public final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            // The filter already limits delivery to these three actions, so in practice every
            // broadcast received here refreshes the labels.
            if (action.equals (Intent.ACTION_TIME_CHANGED) ||
                action.equals (Intent.ACTION_TIMEZONE_CHANGED) ||
                action.equals ( Intent.ACTION_TIME_TICK)) {
                updateDateTime();
                Log.d("mm", "onReceive: time changed");
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppUtils.saveLastInteractionTime(IntakeOutputActivity.this);
        overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is logged through FileLogger, and the rest of the setup is
        // skipped.
        try {
            setContentView(R.layout.activity_intake_output);
    
            //get patient info passed from previous activity
            patientId = getIntent().getIntExtra("patient_ID", 0);
            admissionId = getIntent().getIntExtra("admission_ID", 0);
            patientName = getIntent().getStringExtra("patient_Name");
            admissionDate = getIntent().getStringExtra("admission_Date");
            bedId = getIntent().getStringExtra("bed_ID");
            
            AppUtils.saveLastInteractionTime(IntakeOutputActivity.this);
            
            pagerAdapter = new IntakeOutputPagerAdapter(getSupportFragmentManager());
            
            intakeFragment = new IntakeFragment();
            outputFragment = new IntakeOutputFragment();
            pagerAdapter.fragments.add(intakeFragment);
            pagerAdapter.titles.add("INTAKE");
            pagerAdapter.fragments.add(outputFragment);
            pagerAdapter.titles.add("OUTPUT");
            
            viewPager = findViewById(R.id.container);
            viewPager.setAdapter(pagerAdapter);
            TabLayout tabLayout = findViewById(R.id.tabs);
    
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
            
            nameView = findViewById(R.id.textViewName);
            mrnView = findViewById(R.id.textViewMRN);
            admissionIdView = findViewById(R.id.textViewAdmissionID);
            bedIdView = findViewById(R.id.textViewBedId);
            dateView = findViewById(R.id.textViewDate);
            timeView = findViewById(R.id.textViewTime);
            nameView.setText(patientName);
            mrnView.setText("MRN: " + patientId);
            admissionIdView.setText(String.valueOf(admissionId));
            bedIdView.setText(bedId);
            
            genderAge = getIntent().getStringExtra("GenderAge");
    
            TextView genderAgeView = findViewById(R.id.textViewGenderAge);
            genderAgeView.setText(genderAge);
            // Called after dateView and timeView are bound, since updateDateTime writes to both;
            // this fills the labels before the first minute tick arrives.
            updateDateTime();
        }
        catch (Exception e) {FileLogger.logExceptionWithMessage("ioActivity", e);}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Opening animations are used for Report, while Home uses the closing ones.
        int enterAnim = R.anim.start_activity_enter;
        int exitAnim = R.anim.start_activity_exit;
        int id = menuItem.getItemId();
        switch (id) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            
            case 100: // Report
                // The patient data is forwarded under the same extra keys this screen reads, so
                // the report gets the same patient.
                Intent reportIntent = new Intent(this, IntakeOutputReportActivity.class);
                reportIntent.putExtra("patient_ID", patientId);
                reportIntent.putExtra("patient_Name", patientName);
                reportIntent.putExtra("admission_Date", admissionDate);
                reportIntent.putExtra("bed_ID", bedId);
                reportIntent.putExtra("admission_ID", admissionId);
                reportIntent.putExtra("GenderAge", genderAge);
                startActivity(reportIntent);
                overridePendingTransition(enterAnim, exitAnim);
                return true;
            
            case 102: // Home
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // NEW_TASK with CLEAR_TASK clears the back stack, so Back from MainActivity cannot
                // return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
                return true;
                
        }
        return false;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu appear; its items are added in onPrepareOptionsMenu
        // instead.
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt on every preparation so Home and Report are never added twice.
        menu.clear();
        // add home menu
        menu.add(0, 102, 0, "Home").setIcon(R.drawable.ic_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        // Report menu
        menu.add(1, 100, 0, "Report").setIcon(R.drawable.ic_report)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(timeChangeReceiver);
        
        AppUtils.saveLastInteractionTime(IntakeOutputActivity.this);
    
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Registered only while the screen is in the foreground, so paused screens receive no
        // ticks.
        registerReceiver(timeChangeReceiver, timeChangeFilter);
    
        AppUtils.saveLastInteractionTime(IntakeOutputActivity.this);
    
    }
    
    public void updateDateTime(){
        calendar = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so January becomes 1 after adding one.
        month = calendar.get(Calendar.MONTH ) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        year = calendar.get(Calendar.YEAR);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
    
        // Month, day and year are zero-padded, e.g. month 3 and day 7 become "03/07", before
        // AppUtils.formatDay reformats the text for display.
        dateText = String.format("%02d/%02d/%04d", month, day, year);
        boolean isPM = hour >= 12;
        // 12-hour clock: hour 0 shows "12 AM", 12 shows "12 PM" and 13 shows "01 PM", with the
        // minute padded to two digits.
        timeText = String.format("%02d:%02d %s" , (hour == 12 || hour == 0) ? 12 : hour % 12, minute, isPM ? "PM" : "AM");
        dateView.setText(AppUtils.formatDay(dateText));
        timeView.setText(timeText);
    }
    
    /**
     * Pages come from fixed lists filled in onCreate; fragments and titles must be added in pairs
     * so their positions match.
     */
    public class IntakeOutputPagerAdapter extends FragmentPagerAdapter {
        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();
    
        public IntakeOutputPagerAdapter(FragmentManager supportManager) {
            super(supportManager);
        }
    
        @Override
        public int getCount() {
            return fragments.size();
        }
    
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    
        @Override    public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
}
        
}
