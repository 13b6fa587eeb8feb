package com.mivetor.anchor.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivetor.anchor.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.LogEvent;

/**
 * Adapter for log events. Every row uses the same layout and the same click listener.
 */
public class IncidentLogAdapter extends RecyclerView.Adapter {

    private final int layoutId;
    private List<LogEvent> logs;
    private final View.OnClickListener clickListener;

    //region - public constructor
    public IncidentLogAdapter(Context context, List<LogEvent> logs, int itemLayoutId, final View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        // The caller's list is kept as is; getItemCount and bindItem read it directly.
        this.logs = logs;
        this.layoutId = itemLayoutId;
    }
    //endregion

    //region - Adapter Overrides

    /**
     * Method called when the RecyclerView needs a new {@link IncidentLogViewHolder} of the
     * given type to represent an item, so a new view is inflated from the xml layout.
     * @param viewGroup viewGroup
     * @param i view type
     * @return IncidentLogViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    /**
     * Called by RecyclerView to display the details of a position in the data set.
     * @param viewHolder viewHolder
     * @param position position
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((IncidentLogViewHolder) viewHolder, position);
    }

    /**
     * Method to return the number of items in the list
     * @return int
     */
    @Override
    public int getItemCount() {
        return logs.size();
    }
    //endregion

    //region - protected methods

    /**
     * Inflate the current view holder
     * @param viewGroup ViewGroup
     * @param itemId View type
     * @return ViewHolder
     */
    public IncidentLogViewHolder inflateViewHolder(ViewGroup viewGroup, int itemId) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(this.layoutId, viewGroup, false);
        return new IncidentLogViewHolder(v, this.clickListener);
    }

    /**
     * Sets the cardview views values based on the log entry at the given position.
     * Entries older than a day show the date, newer ones show the time.
     *
     * @param holder   ViewHolder
     * @param position int
     */
    public void bindItem(IncidentLogViewHolder holder, int position) {
        LogEvent log = logs.get(position);

        holder.logMessageTitle.setText(log.getTitle());
        holder.logMessage.setText(log.getMessage());
        // The id is turned into a String because setText(int) would treat the number as a string
        // resource id.
        holder.logMessageId.setText(Integer.toString(log.getId()));
        holder.logMessageTimestamp.setText(Long.toString(log.getTimestamp()));

        // The calendar uses the default time zone. The locale does not change the fixed dd/MM/yy
        // and HH:mm:ss patterns below.
        final Calendar timestamp = Calendar.getInstance(Locale.ENGLISH);
        timestamp.setTimeInMillis(log.getTimestamp());
        final String timeString;
        // The cut-off is 24 hours of elapsed time, not a calendar day. Example: an event 23 hours
        // old shows HH:mm:ss even though it happened on the previous date. A future timestamp
        // gives a negative difference, so it also shows a time.
        if ((System.currentTimeMillis() - log.getTimestamp()) > TimeUnit.DAYS.toMillis(1)) {
            timeString = DateFormat.format("dd/MM/yy", timestamp).toString();
        } else {
            timeString = DateFormat.format("HH:mm:ss", timestamp).toString();
        }
        holder.logMessageDateTime.setText(timeString);

    }
    //endregion


    //region - ViewHolder Class responsible for holding the view of each card item.
    static class IncidentLogViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.incidentLogTitle) TextView logMessageTitle;
        @BindView(R.id.incidentLogTimestamp) TextView logMessageTimestamp;
        @BindView(R.id.incidentLogDateTime) TextView logMessageDateTime;
        @BindView(R.id.incidentLogID) TextView logMessageId;
        @BindView(R.id.incidentLogMessage) TextView logMessage;
        final View.OnClickListener clickListener;

        /**
         * View Holder constructor which starts the butter knife process of binding the views.
         * @param view View
         */
        public IncidentLogViewHolder(View view, final View.OnClickListener clickListener) {
            super(view);
            ButterKnife.bind(this, view);
            this.clickListener = clickListener;
            setClickEnabled(true);
        }

        /**
         * Set the click {@link View.OnClickListener} for this ViewHolder.
         * @param enable boolean
         */
        public void setClickEnabled(boolean enable) {
            // Only enabling has an effect. Passing false leaves the listener already on itemView.
            if (enable) {
                itemView.setOnClickListener(this.clickListener);
            }
        }
    }
    //endregion
}
