/*
 * Shows a list of call-history entries as RecyclerView rows and lets the user confirm or cancel
 * deleting a row in place. RecyclerView calls onCreateViewHolder, which inflates the given layout
 * and attaches the shared click listener, then onBindViewHolder, which hands the row to
 * populateItem to fill from the entry at that position. The entry list, the set of entries
 * awaiting delete confirmation and the avatar color bookkeeping are shared between binding and the
 * delete methods. markForDelete, cancelDelete and confirmDelete change that state and then notify
 * the RecyclerView so the affected row is rebound or removed.
 */
package com.mivetor.anchor.views.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivetor.anchor.R;
import com.mivetor.anchor.views.helpers.ContactImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.AndroidLogger;
import unnamed.ArrayUtils;
import unnamed.CallHistoryEntry2;
import unnamed.CallHistoryEntry2.EventType;
import android.support.v4.content.ContextCompat;
import unnamed.Contact;
import unnamed.ContactNameResolver;
import unnamed.DateFormatter;
import unnamed.Logger;

public class CallHistoryAdapter extends RecyclerView.Adapter {

    private final String tag = this.getClass().getSimpleName();
    private final Logger helper = new AndroidLogger();

    /**
     * The adapter's own copy; every position passed to this class indexes into it.
     */
    private List<CallHistoryEntry2> calls = new ArrayList<>();
    private final int itemLayoutId;
    /**
     * Held weakly so the adapter does not keep the listener alive; null when none was given, in
     * which case confirmDelete does nothing.
     */
    private final WeakReference<SelectionListener> listenerRef;
    private final Context context;
    /**
     * Entries whose rows currently show the delete confirmation bar; membership is tested with
     * contains and remove, so it relies on the entries' equals.
     */
    private List<CallHistoryEntry2> pendingDeletes;

    /**
     * Palette read from a color resource array; usedColors records which of these avatar colors
     * have been handed out already.
     */
    private List<Integer> initialsColors;
    private List<Integer> usedColors;
    /**
     * Remembers the avatar color chosen for each number so the same number keeps its color when
     * rows are rebound or scrolled back.
     */
    private HashMap<String, Integer> numberColors;

    private final View.OnClickListener itemClickListener;


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because inflateViewHolder creates only CallHistoryViewHolder instances.
        CallHistoryAdapter.CallHistoryViewHolder vh = (CallHistoryAdapter.CallHistoryViewHolder) holder;
        populateItem(vh, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public CallHistoryAdapter(Context context, List<CallHistoryEntry2> calls, int itemLayoutId, View.OnClickListener itemClickListener, SelectionListener listener) {
        this.itemLayoutId = itemLayoutId;
        // Copying means later changes to the caller's list do not alter the rows shown here.
        this.calls = new ArrayList<>(calls);
        this.itemClickListener = itemClickListener;
        this.context = context;
        this.pendingDeletes = new ArrayList<>();
        this.listenerRef = listener != null ? new WeakReference<>(listener) : null;

        this.initialsColors = ArrayUtils.toList(context.getResources().getIntArray(R.array.initials_background_colors));
        this.usedColors = new ArrayList<>();
        this.numberColors = new HashMap<>();
    }

    public CallHistoryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(itemLayoutId, parent, false);
        final CallHistoryAdapter.CallHistoryViewHolder vh = new CallHistoryAdapter.CallHistoryViewHolder(v, itemClickListener);
        return vh;
    }


    public void populateItem(CallHistoryViewHolder holder, final int position) {
        final CallHistoryEntry2 record = calls.get(position);

        Contact remoteContact = null;
        String photoUri = null;
        // Tags the row view with its position so click handling can recover it from the view
        // alone.
        holder.setPosition(position);
        holder.itemView.setTag(position);

        // Rows awaiting confirmation hide the normal content and show the yes/no bar over a
        // delete-colored background.
        if (pendingDeletes.contains(record)) {
            holder.flRoot.setBackgroundColor(ContextCompat.getColor(context, R.color.delete));
            holder.rlRoot.setVisibility(View.INVISIBLE);
            holder.llDelete.setVisibility(View.VISIBLE);

            holder.bDeleteYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the holder's current adapter position rather than the bound one,
                    // because rows above may have been removed since binding; NO_POSITION means
                    // the row is leaving the list.
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        confirmDelete(adapterPosition);
                    }
                }
            });

            holder.bDeleteNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pendingDeletes.remove(record);
                    // Looks the entry up again because its index may have shifted since this row
                    // was bound.
                    notifyItemChanged(calls.indexOf(record));
                }
            });
        } else {
            // Zero is a fully transparent color, removing the delete tint from a recycled row.
            holder.flRoot.setBackgroundColor(0);
            holder.rlRoot.setVisibility(View.VISIBLE);
            holder.llDelete.setVisibility(View.GONE);

            // Recycled holders may still carry the confirm listeners from an earlier pending row,
            // so they are cleared here.
            holder.bDeleteYes.setOnClickListener(null);
            holder.bDeleteNo.setOnClickListener(null);
        }

        if (!record.isGroupCall()) {
            remoteContact = record.getRemoteContact();
            photoUri = remoteContact.getPhotoUri();
            holder.tvUserNumber.setText(remoteContact.getNumber());

            // An unknown contact shows its number in place of a name; otherwise the name replaces
            // the number.
            if (remoteContact.getDisplayName().equals(context.getString(R.string.unknown))) {
                holder.tvUserName.setText(null);
                holder.tvUserName.setVisibility(View.GONE);
                holder.tvUserNumber.setVisibility(View.VISIBLE);
            } else {
                holder.tvUserName.setText(remoteContact.getDisplayName());
                holder.tvUserName.setVisibility(View.VISIBLE);
                holder.tvUserNumber.setVisibility(View.GONE);
            }
        } else {
            // A group without a subject gets a name built from its member numbers.
            if (record.getGroupSubject().equals("")) {
                ContactNameResolver cnr = new ContactNameResolver();
                holder.tvUserName.setText(cnr.buildDisplayName(record.getGroupNumbers()));
            } else {
                holder.tvUserName.setText(record.getGroupSubject());
            }
            holder.tvUserName.setVisibility(View.VISIBLE);

            holder.tvUserNumber.setText(record.getConcatenatedGroupNumbers());
            holder.tvUserNumber.setVisibility(View.VISIBLE);
        }


        int color = getCallTypeColor(record.getEventType());
        holder.tvTime.setText(DateFormatter.formatTimestamp(record.getTimestamp()));
        holder.tvTime.setTextColor(color);

        holder.tvType.setText(null);
        holder.tvType.setTextColor(color);
        boolean typeHasDuration = true;
        String eventTypeString;
        // Anything other than outgoing or incoming is labelled missed and never gets a duration,
        // with the missed-calls text appended when it is not empty.
        if (record.getEventType().equals(EventType.OUTGOING_CALL)) {
            eventTypeString = context.getString(R.string.call_type_outgoing);
        } else if (record.getEventType().equals(EventType.INCOMING_CALL)) {
            eventTypeString = context.getString(R.string.call_type_incoming);
        } else {
            typeHasDuration = false;
            eventTypeString = context.getString(R.string.call_type_missed);
            if (!record.getMissedCalls().isEmpty()) {
                eventTypeString = eventTypeString + " " + record.getMissedCalls();
            }
        }

        String typeString = eventTypeString;
        // The duration is added only when positive, so a zero-length outgoing call shows just the
        // label.
        if (typeHasDuration && record.getCallDurationMilliseconds() > 0L) {
            typeString = typeString + " (" + DateFormatter.formatDuration(record.getCallDurationMilliseconds()) + ")";
        }

        holder.tvType.setText(typeString);

        if (record.getEventType().equals(EventType.MISSED_CALL)) {
            holder.ivType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_va_call_type_voice_missed));
        } else {
            holder.ivType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_va_call_type_voice_normal));
        }


        // With no photo, the default contact drawable's resource id, as a string, stands in for
        // the path.
        if (photoUri == null || photoUri.isEmpty()) {
            photoUri = Integer.toString(R.drawable.ic_va_contact_default);
        }

        if (!photoUri.contains("content:")) {
            photoUri = "android.resource://" + context.getPackageName() + "/" + photoUri;
        }

        // Detects the default image by looking for that resource id's digits anywhere in the URI.
        boolean isDefaultContactImage = photoUri.contains(Integer.toString(R.drawable.ic_va_contact_default));
        String initials = null;
        // Only single contacts with a known name get initials; group calls leave remoteContact
        // null and always go to the image branch.
        if (remoteContact != null && remoteContact.getDisplayName() != null && !remoteContact.getDisplayName().equals(context.getString(R.string.unknown))) {
            initials = ContactImageLoader.getInitials(remoteContact.getDisplayName());
        }

        if (isDefaultContactImage && initials != null) {
            int colorToUse;

            holder.ivUserImage.setVisibility(View.GONE);

            // A null number cannot be cached, so such a row may get a different color on every
            // bind.
            if (remoteContact.getNumber() != null) {
                if (numberColors.containsKey(remoteContact.getNumber())) {
                    colorToUse = numberColors.get(remoteContact.getNumber());
                } else {
                    colorToUse = pickAvatarColor(position);
                    numberColors.put(remoteContact.getNumber(), colorToUse);
                }
            } else {
                colorToUse = pickAvatarColor(position);
            }
            // SRC_ATOP tints only the pixels of the existing background, so its shape is kept
            // while its color changes.
            holder.tvUserNameInitial.getBackground().setColorFilter(colorToUse, PorterDuff.Mode.SRC_ATOP);

            holder.tvUserNameInitial.setVisibility(View.VISIBLE);
            holder.tvUserNameInitial.setText(initials);
        } else {
            holder.tvUserNameInitial.setVisibility(View.GONE);
            holder.ivUserImage.setVisibility(View.VISIBLE);

            // Photos, the default drawable included, are loaded from the resolved URI into the
            // image view.
            ContactImageLoader.loadImage(context, Uri.parse(photoUri), holder.ivUserImage);
        }
    }


    // Prefers a color not handed out yet; once all are used, cycles by position.
    private int pickAvatarColor(int position) {
        // Example with a three-color palette: the first three numbers get colors one, two and
        // three; afterwards every color is used and position 4 yields index 4 % 3 = 1. An empty
        // palette makes the modulo throw ArithmeticException.
        for (int color : this.initialsColors) {
            if (!this.usedColors.contains(color)) {
                this.usedColors.add(color);
                return color;
            }
        }
        return this.initialsColors.get(position % this.initialsColors.size());
    }

    /**
     * Same mapping as the labels in populateItem: outgoing and incoming have their own colors,
     * every other event type gets the missed color.
     */
    private int getCallTypeColor(EventType eventType) {
        return eventType.equals(EventType.OUTGOING_CALL) ? context.getResources().getColor(R.color.call_type_outgoing) : eventType.equals(EventType.INCOMING_CALL) ? context.getResources().getColor(R.color.call_type_incoming) : context.getResources().getColor(R.color.call_type_missed);
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    /**
     * Marking an already pending entry is ignored; otherwise the row is rebound to show the
     * confirmation bar.
     */
    public void markForDelete(int position) {
        CallHistoryEntry2 entry = calls.get(position);
        if (!pendingDeletes.contains(entry)) {
            pendingDeletes.add(entry);
            notifyItemChanged(position);
        }
    }

    /**
     * Rebinding at the entry's current index restores the normal row content.
     */
    public void cancelDelete(int position) {
        CallHistoryEntry2 wrapper = calls.get(position);
        pendingDeletes.remove(wrapper);
        notifyItemChanged(calls.indexOf(wrapper));
    }

    /**
     * Removes the entry only if the listener still exists and accepts it through matchesFilter; if
     * it rejects the entry, the mark is dropped and the row returns to normal. Without a listener
     * the row keeps showing the confirmation bar.
     */
    public void confirmDelete(int position) {
        SelectionListener listener = listenerRef != null ? listenerRef.get() : null;
        if (listener != null) {
            CallHistoryEntry2 wrapper = calls.get(position);

            if (listener.matchesFilter(wrapper)) {
                // remove from everywhere
                if (pendingDeletes.contains(wrapper)) {
                    pendingDeletes.remove(wrapper);
                }
                if (calls.contains(wrapper)) {
                    calls.remove(position);
                    // notifyItemRemoved, unlike a full refresh, shifts later rows by one so their
                    // adapter positions stay correct.
                    notifyItemRemoved(position);
                }

                listener.reset();
            } else {
                pendingDeletes.remove(wrapper);
                notifyItemChanged(calls.indexOf(wrapper));
            }
        }
    }

    /**
     * Throws like List.get when the position is outside calls.
     */
    public boolean isMarkedForDelete(int position) {
        CallHistoryEntry2 wrapper = calls.get(position);
        return pendingDeletes.contains(wrapper);
    }


    /**
     * Holds one row's views, filled by ButterKnife through the matching ViewBinding class, plus
     * the click listener shared by every row.
     */
    static class CallHistoryViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.l_chc_fl_root_container)
        FrameLayout flRootContainer;
        @BindView(R.id.l_chc_fl_root)
        FrameLayout flRoot;
        @BindView(R.id.l_chc_rl_root)
        RelativeLayout rlRoot;
        @BindView(R.id.l_chc_iv_image)
        ImageView ivUserImage;
        @BindView(R.id.l_chc_tv_initials)
        TextView tvUserNameInitial;
        @BindView(R.id.l_chc_tv_name)
        TextView tvUserName;
        @BindView(R.id.l_chc_tv_number)
        TextView tvUserNumber;
        @BindView(R.id.l_chc_iv_type)
        ImageView ivType;
        @BindView(R.id.l_chc_tv_type)
        TextView tvType;
        @BindView(R.id.l_chc_tv_time)
        TextView tvTime;
        @BindView(R.id.l_chc_b_delete_yes)
        Button bDeleteYes;
        @BindView(R.id.l_chc_b_delete_no)
        Button bDeleteNo;
        @BindView(R.id.l_chc_ll_delete)
        LinearLayout llDelete;

        final View.OnClickListener clickListener;

        /**
         * The same view as itemView, kept under a second name for setPosition.
         */
        View itemRoot;


        public CallHistoryViewHolder(View v, View.OnClickListener clickListener) {
            super(v);
            this.itemRoot = v;

            ButterKnife.bind(this, v);

            this.clickListener = clickListener;
            this.attachClickListener(true);
        }

        /**
         * Passing false does nothing; it does not remove a listener already set.
         */
        public void attachClickListener(boolean attach) {
            if (attach) {
                this.itemView.setOnClickListener(clickListener);
            }
        }

        /**
         * Stores the position as the row view's tag, the same tag populateItem also sets directly.
         */
        public void setPosition(int position) {
            this.itemRoot.setTag(position);
        }
    }
}
