/*
 * Lists stored incident log entries in a RecyclerView and shows one entry's details in a dialog
 * when it is tapped. onCreate binds the views, sets up the toolbar, gives the adapter the
 * incidents list and then starts a LogLoadTask in load mode. The task reads events off the UI
 * thread, and onPostExecute refills incidents in reverse order and notifies the adapter. The same
 * task in delete mode clears the stored events; it is started from the floating button, which
 * onCreate hides.
 */
package com.mivetor.anchor.views;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivetor.anchor.R;
import com.mivetor.anchor.views.adapters.IncidentLogAdapter;
import com.mivetor.anchor.views.dialogs.confirmation.ConfirmationDialogFragment;
import com.mivetor.anchor.views.helpers.DividerItemDecoration;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import unnamed.AndroidLogger;
import android.support.v4.content.ContextCompat;
import unnamed.LocaleContextWrapper;
import unnamed.LogEvent;
import unnamed.Logger;
import unnamed.MessageDatabaseHelper;

public class IncidentLogActivity extends AppCompatActivity {

    // Tag for debug purposes
    private final String tag = getClass().getSimpleName();
    /**
     * Used by LogLoadTask to log a failed database query under tag.
     */
    private final Logger logger = new AndroidLogger();

    // RecyclerView and ReyclerView.Adapter objects to show the log
    private RecyclerView recyclerView;
    /**
     * Created in onCreate over incidents before the first task starts, so updateIncidentList
     * always has an adapter to notify.
     */
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    // List of logged incidents
    private List<LogEvent> incidents = new ArrayList<LogEvent>();

    // Views bound via Butterknife
    @BindView(R.id.toolbar) Toolbar vToolbar;
    @BindView(R.id.toolbarTitleContainer) LinearLayout llToolbarTitle;
    @BindView(R.id.toolbarTitle) TextView tvToolbarTitle;

    // Task to retrieve the incident logs and to delete all the stored record
    private class LogLoadTask extends AsyncTask<Boolean, Void, Boolean> {

        /**
         * Filled only by a load run; a delete run leaves it null, and updateIncidentList then
         * leaves the displayed list as it is.
         */
        private List<LogEvent> loadedIncidents;

        @Override
        protected void onPreExecute() {}

        // For background thread work
        // It can load the logs as well as delete all records
        @Override
        protected Boolean doInBackground(Boolean... params) {
            // params[0] selects the mode: true clears every stored event, false loads them.
            // execute must pass at least one value or this index throws.
            boolean del = params[0];
            // A null helper ends the run with false, which later shows the error Snackbar.
            final MessageDatabaseHelper databaseHelper = MessageDatabaseHelper.peekInstance();

            // If the database is not initialized
            if (databaseHelper == null) {
                return false;
            }

            // Clean up
            if (loadedIncidents != null) {
                loadedIncidents.clear();
            }

            // A SQLException from either branch is logged and turned into false; other exceptions
            // are not caught here.
            try {
                // Delete all the records
                if (del == true) {
                    databaseHelper.clearEvents();
                } else {
                    // Load the records
                    loadedIncidents = MessageDatabaseHelper.peekInstance().loadEvents();
                }
            } catch (SQLException e) {
                logger.debug(tag, "Could not retrieve the incident messages from the database;");
                e.printStackTrace();
                return false;
            }
            return true;
        }

        // Updates the UI data source after loading all the records
        protected void updateIncidentList(Boolean result) {
            if (!result) {
                Snackbar.make(recyclerView, "Could not access the incident messages", Snackbar.LENGTH_LONG).show();
            }
            if (loadedIncidents != null) {
                // incidents is refilled in place rather than replaced, because it is the list
                // handed to the adapter in onCreate.
                incidents.clear();

                for (LogEvent logEntry : loadedIncidents) {
                    // Inserting each entry at index 0 reverses the loaded order, so a loaded [A,
                    // B, C] is shown as [C, B, A].
                    incidents.add(0, logEntry);
                }

                adapter.notifyDataSetChanged();
            }
        }

        // Overrides methods from AsyncTask
        @Override
        protected void onPostExecute(Boolean result) {
            updateIncidentList(result);
        }

        @Override
        protected void onProgressUpdate(Void... progress) { }
    }

    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before ButterKnife.bind, which looks the bound views up in the
        // inflated layout.
        setContentView(R.layout.activity_incident_log);

        // Initialize Butterknife
        ButterKnife.bind(this);

        // Set the title
        tvToolbarTitle.setText(getString(R.string.title_activity_incident_log));
        vToolbar.setNavigationIcon(R.drawable.ic_va_back_arrow);
        vToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Add some margin to the title
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llToolbarTitle.getLayoutParams();
        // The cast above requires the title container's parent to be a RelativeLayout; only the
        // right margin is set, taken from the toolbar title dimension.
        layoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.ob_toolbar_title_margin_horizontal), 0);
        llToolbarTitle.setLayoutParams(layoutParams);

        // Set up the floating button to delete all the records in this UI
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion runs in the background, and the Snackbar below appears at once, before
                // the task reports success or failure.
                new LogLoadTask().execute(new Boolean[]{true});
                Snackbar.make(view, "Incident Messages Deleted", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        // The button is hidden right after it is wired, so the delete action is not offered unless
        // something shows the button again.
        fab.hide();

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.incident_log_recycler);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Prepare the RecyclerView
        int insets = (int) getResources().getDimension(R.dimen.list_divider_inset);
        recyclerView.addItemDecoration(new DividerItemDecoration(
                this, 1,
                ContextCompat.getDrawable(this, R.drawable.list_item_divider),
                insets,
                insets));
        // itemClickListener is an instance field initialised at construction, so it is already set
        // when onCreate passes it here.
        adapter = new IncidentLogAdapter(this, incidents, R.layout.layout_log_incident, itemClickListener);
        recyclerView.setAdapter(adapter);
        // The first load starts only after the adapter is attached.
        new LogLoadTask().execute(new Boolean[]{false});
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is replaced by the one LocaleContextWrapper.wrap returns, so resources
        // such as the strings read in onCreate come from it.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    // Handle single click in RecyclerView items
    public final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The details are read back from the clicked row's own TextViews, so the row layout
            // must contain these three ids.
            String title = ((TextView) v.findViewById(R.id.incidentLogTitle)).getText().toString();
            Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            // The timestamp view must hold epoch milliseconds as digits; any other text makes
            // Long.parseLong throw NumberFormatException. The calendar uses the default time zone.
            cal.setTimeInMillis(Long.parseLong(((TextView) v.findViewById(R.id.incidentLogTimestamp)).getText().toString()));
            // The message gets the time appended in square brackets as hour:minute:second
            // day/month/two-digit year.
            String message = ((TextView) v.findViewById(R.id.incidentLogMessage)).getText().toString()
                    + " ["
                    + DateFormat.format("HH:mm:ss dd/MM/yy", cal).toString()
                    + "]";

            ConfirmationDialogFragment existingDialogFragment =
                    (ConfirmationDialogFragment) getSupportFragmentManager().findFragmentByTag("ConfirmationDF");
            // Any dialog already shown under the same tag is dismissed first, so repeated taps
            // leave a single dialog. dismissAllowingStateLoss avoids an exception if the state was
            // already saved.
            if (existingDialogFragment != null) {
                existingDialogFragment.dismissAllowingStateLoss();
            }

            ConfirmationDialogFragment confirmationDialogFragment = new ConfirmationDialogFragment();
            confirmationDialogFragment.setButtons(getString(R.string.ok), null, true);
            confirmationDialogFragment.setTitleAndMessage(title, message);
            confirmationDialogFragment.show(getSupportFragmentManager(), "ConfirmationDF");
        }
    };
}
