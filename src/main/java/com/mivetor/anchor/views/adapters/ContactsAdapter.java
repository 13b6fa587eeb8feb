package com.mivetor.anchor.views.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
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
import java.util.List;

import unnamed.AndroidLogger;
import unnamed.ArrayUtils;
import android.support.v4.content.ContextCompat;
import unnamed.Contact;
import unnamed.Logger;
import unnamed.StringResolver;

/**
 * Adapter for a contact list in which rows can be put into a pending-delete state. The adapter
 * keeps its own copy of the contacts and reports each change through the matching notify call, so
 * RecyclerView can animate it.
 */
public class ContactsAdapter extends RecyclerView.Adapter implements StringResolver {
    private final String simpleClassName = this.getClass().getSimpleName();
    private final Logger helper = new AndroidLogger();

    //region - private variables
    private final int layoutId;
    private final View.OnClickListener itemClickListener;
    private final View.OnClickListener inviteClickListener;
    private List<Contact> contacts = new ArrayList<>(); // a local copy of data-set. This gets changed through adapter methods
    private final Context context;
    private List<Contact> pendingDeletes;
    private final WeakReference<MessageFilter> listenerRef;
    private List<Integer> initialsColors;
    //endregion

    //region - public constructor

    /**
     * Initialize the dataset of the Adapter.
     *
     * @param contacts         List of contacts
     * @param itemClickListener Listener for item click events
     * @param context          Activity context
     */
    public ContactsAdapter(Context context,
                           List<Contact> contacts,
                           int itemLayoutId,
                           final View.OnClickListener itemClickListener,
                           final View.OnClickListener inviteClickListener,
                           final MessageFilter listener) {
        layoutId = itemLayoutId;
        // The list is copied, so later changes to the caller's list never reach the adapter. The
        // data set changes only through this adapter's methods.
        this.contacts = new ArrayList<>(contacts);
        this.itemClickListener = itemClickListener;
        this.inviteClickListener = inviteClickListener;
        this.context = context;
        this.pendingDeletes = new ArrayList<>();
        // The listener is held weakly so the adapter does not keep it alive. Once it is gone,
        // confirmDelete does nothing.
        this.listenerRef = listener != null ? new WeakReference<>(listener) : null;
        // Background colours for the initials badge. bindItem picks one by position modulo the
        // size of this list, so the resource array must not be empty.
        this.initialsColors = ArrayUtils.toList(this.context.getResources().getIntArray(R.array.initials_background_colors));
    }
    //endregion

    //region - Adapter Overrides

    /**
     * Creates new views (invoked by the layout manager)
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    /**
     * Replaces the contents of a view (invoked by the layout manager)
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        bindItem((ContactsViewHolder) viewHolder, position);
    }

    /**
     * Return the size of your dataset (invoked by the layout manager)
     */
    @Override
    public int getItemCount() {
        return contacts.size();
    }
    //endregion

    //region - public methods

    /**
     * Replaces the internal contacts backing store
     * @param callBackEntries List of contacts to set
     */
    public void setContacts(final List<Contact> callBackEntries) {
        // No notify call is made here, so the caller has to refresh the list view after replacing
        // the data.
        contacts.clear();
        contacts.addAll(callBackEntries);
    }

    /**
     * Update the contacts to be in sync with new set of contacts
     * @param newContacts New list of contacts
     */
    public void updateContacts(final List<Contact> newContacts) {
        // Remove all items that are not in the newContacts anymore
        removeMissing(newContacts);
        // Add any additional items in the newContacts in appropriate places
        addNew(newContacts);
        // Move any items@newIndex to match the current set
        moveExisting(newContacts);
    }

    /**
     * Marks contact at the specified position for deletion
     * @param position Position
     */
    public void markForDelete(final int position) {
        // A contact is marked only once. The redraw lets bindItem swap the row for the delete bar.
        // A position outside the list throws IndexOutOfBoundsException from List.get.
        final Contact contact = contacts.get(position);
        if (!pendingDeletes.contains(contact)) {
            pendingDeletes.add(contact);
            notifyItemChanged(position);
        }
    }

    /**
     * Un-marks contact at the specified position for deletion
     * @param position Position
     */
    public void unmarkForDelete(final int position) {
        final Contact contact = contacts.get(position);
        pendingDeletes.remove(contact);
        notifyItemChanged(contacts.indexOf(contact));
    }

    /**
     * Confirm the deletion of the contact at the specified position
     * @param position Position to confirm deletion
     */
    public void confirmDelete(final int position) {
        // Without a live listener nothing happens: the contact stays marked and stays in the list.
        final MessageFilter listener = listenerRef != null ? listenerRef.get() : null;
        if(listener != null) {
            final Contact contact = contacts.get(position);
            // Remove the contact only if the listener accepted the deletion
            if (listener.hasTypingUser(contact.getDisplayName(), contact.getNumber())) {
                if (pendingDeletes.contains(contact)) {
                    pendingDeletes.remove(contact);
                }
                if (contacts.contains(contact)) {
                    // The contact is removed by position, so position must still point at this
                    // contact when the call is made.
                    contacts.remove(position);
                    notifyItemRemoved(position);
                }
            } else {
                // Deletion was rejected, so only the mark is cleared and the row is redrawn in its
                // normal state.
                pendingDeletes.remove(contact);
                notifyItemChanged(contacts.indexOf(contact));
            }
        }
    }

    /**
     * Determine if the contact at the specified position is marked for delete
     * @param position Position
     * @return True/False
     */
    public boolean isMarkedForDelete(final int position) {
        final Contact contact = contacts.get(position);
        return pendingDeletes.contains(contact);
    }

    /**
     * Determine if the contact with the matching phoneNumber is marked for delete
     * @param phoneNumber Phone number to check
     * @return True/False
     */
    public boolean isPendingDeleteByNumber(final String phoneNumber) {
        // Only the first contact with a matching number is checked; a later contact with the same
        // number is ignored. A null phoneNumber never matches.
        boolean isMatch = false;
        for (int i = 0, max = contacts.size(); i < max; i++) {
            final Contact contact = contacts.get(i);
            if (contact.getNumber() != null && contact.getNumber().equals(phoneNumber)) {
                isMatch = pendingDeletes.contains(contact);
                break;
            }
        }
        return isMatch;
    }
    //endregion

    //region - private methods

    private void removeMissing(final List<Contact> newContacts) {
        // Walks backwards so that each removal does not shift the indices still to be visited.
        for (int i = contacts.size() - 1; i >= 0; i--) { //Just to note: When using i-- remember to use i >= 0, NOT i > 0
            if (!newContacts.contains(contacts.get(i))) {
                removeAt(i);
            }
        }
    }

    /**
     * Runs after removeMissing, so every contact still held is also in newContacts. Each missing
     * contact goes in at its index in newContacts. Example: current [A, C], new [A, B, C]; B is
     * inserted at 1, giving [A, B, C]. A contact listed twice in newContacts is inserted only
     * once. Matching uses contains, so it depends on Contact equality.
     */
    private void addNew(List<Contact> newContacts) {
        for (int i = 0; i < newContacts.size(); i++) {
            final Contact contact = newContacts.get(i);
            if (!contacts.contains(contact)) {
                insertAt(i, contact);
            }
        }
    }

    /**
     * Runs last and walks from the end of newContacts, moving each contact to its index there.
     * Once the tail is placed, later moves only shift items in front of it. When both lists hold
     * the same contacts, the result follows the order of newContacts.
     */
    private void moveExisting(List<Contact> newContacts) {
        for (int i = newContacts.size() - 1; i >= 0; i--) {
            final Contact contact = newContacts.get(i);
            final int oldIndex = contacts.indexOf(contact);
            if (oldIndex >= 0 && oldIndex != i) {
                moveItem(oldIndex, i);
            }
        }
    }

    private Contact removeAt(int index) {
        final Contact contact = contacts.remove(index);
        notifyItemRemoved(index);
        return contact;
    }

    private void insertAt(int index, Contact contact) {
        contacts.add(index, contact);
        notifyItemInserted(index);
    }

    private void moveItem(int oldIndex, int newIndex) {
        final Contact contact = contacts.remove(oldIndex);
        contacts.add(newIndex, contact);
        notifyItemMoved(oldIndex, newIndex);
    }

    //endregion

    //region - protected methods

    /**
     * Inflate the current view holder
     * @param viewGroup ViewGroup
     * @param itemId View type
     * @return ViewHolder
     */
    public ContactsViewHolder inflateViewHolder(ViewGroup viewGroup, int itemId) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
        return new ContactsViewHolder(v, itemClickListener);
    }

    /**
     * Method to bind the item for this row in the {@code RecyclerView}.
     *
     * @param holder   ContactsViewHolder
     * @param position int
     */
    public void bindItem(final ContactsViewHolder holder, final int position) {
        final Contact contact = contacts.get(position);

        // Pending rows hide the normal content and show the Yes/No delete bar. The click handlers
        // capture this holder and contact, so both branches set or clear them; otherwise a
        // recycled holder would keep handlers for another contact.
        if (pendingDeletes.contains(contact)) {
            // Setup Delete Foreground
            holder.flRoot.setBackgroundColor(ContextCompat.getColor(context, R.color.delete));
            holder.rlRoot.setVisibility(View.INVISIBLE);
            holder.llDelete.setVisibility(View.VISIBLE);
            holder.bDeleteYes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The holder's position is read at click time, because the position passed to
                    // this bind can be stale after inserts, removals or moves.
                    final int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    confirmDelete(adapterPosition);
                }
            });
            holder.bDeleteNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Uses the captured contact and looks up its index again, so the right row is
                    // redrawn even after the row has moved.
                    pendingDeletes.remove(contact);
                    notifyItemChanged(contacts.indexOf(contact));
                }
            });
        } else {
            // Setup Standard Row
            holder.flRoot.setBackgroundColor(Color.TRANSPARENT);
            holder.rlRoot.setVisibility(View.VISIBLE);
            holder.llDelete.setVisibility(View.GONE);
            holder.bDeleteYes.setOnClickListener(null);
            holder.bDeleteNo.setOnClickListener(null);
        }

        holder.tvUserName.setText(contact.getDisplayName());
        holder.tvUserNumber.setText(contact.getNumber());

        // Contacts outside the roster show the invite label above the row content, and that label
        // takes invite clicks.
        if (contact.isInRoster()) {
            holder.tvInvite.setVisibility(View.INVISIBLE);
            holder.tvInvite.setOnClickListener(null);
            holder.setClickEnabled(true);
        } else {
            holder.tvInvite.setVisibility(View.VISIBLE);
            holder.tvInvite.bringToFront();
            holder.setClickEnabled(false);
            holder.tvInvite.setOnClickListener(inviteClickListener);
        }

        //Store the item position in the view's tag
        holder.itemView.setTag(position);

        String photoUri = contact.getPhotoUri();

        // Fall back to the default photo if the photoUri is not set
        if (photoUri == null || photoUri.isEmpty()) {
            photoUri = Integer.toString(R.drawable.ic_va_contact_default);
        }

        // Check to see if the photoUri is using a content uri or a local resource
        if (!photoUri.contains("content:")) {
            photoUri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + context.getPackageName() + "/"
                    + photoUri;
        }

        // Detect if the default drawable is used. If it is, the initials are shown instead of the image.
        final boolean defaultImage = photoUri.contains(Integer.toString(R.drawable.ic_va_contact_default));

        // Initials shown when only the default image is available
        final String initials = ContactImageLoader.getInitials(contact.getDisplayName());

        if (defaultImage) {
            holder.ivUserImage.setVisibility(View.GONE);

            // The colour cycles with position. With n colours, row n gets the same colour as row
            // 0.
            int itemIndex = position % this.initialsColors.size();
            holder.tvUserNameInitial.getBackground()
                    .setColorFilter(this.initialsColors.get(itemIndex), PorterDuff.Mode.SRC_ATOP);
            holder.tvUserNameInitial.setVisibility(View.VISIBLE);
            holder.tvUserNameInitial.setText(initials);
        } else {
            holder.tvUserNameInitial.setVisibility(View.GONE);
            holder.ivUserImage.setVisibility(View.VISIBLE);

            ContactImageLoader.loadImage(this.context, Uri.parse(photoUri), holder.ivUserImage);
        }
    }

    /**
     * Returns the first character of the item at the given position
     * @param position Array position
     * @return String
     */
    @Override
    public String resolve(final int position) {
        // Returns the first character of the contact's String.valueOf text, not of its display
        // name. Returns "" when the list is empty. When the list is not empty, position must be in
        // range.
        return this.contacts != null && this.contacts.size() > 0  ? Character.toString(String.valueOf(this.contacts.get(position)).charAt(0)) : "";
    }
    //endregion

    ///////////////////////////////////////////////////////////////////////////////////////////////

    //region - ViewHolder Class responsible for holding the view of each card item.
    static class ContactsViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.l_cc_fl_root_container) FrameLayout flRootContainer;
        @BindView(R.id.l_cc_fl_root) FrameLayout flRoot;
        @BindView(R.id.l_cc_rl_root) RelativeLayout rlRoot;
        @BindView(R.id.l_cc_iv_image) ImageView ivUserImage;
        @BindView(R.id.l_cc_tv_initials) TextView tvUserNameInitial;
        @BindView(R.id.l_cc_tv_name) TextView tvUserName;
        @BindView(R.id.l_cc_tv_number) TextView tvUserNumber;
        @BindView(R.id.l_cc_tv_invite) TextView tvInvite;
        @BindView(R.id.l_cc_b_delete_yes) Button bDeleteYes;
        @BindView(R.id.l_cc_b_delete_no) Button bDeleteNo;
        @BindView(R.id.l_cc_ll_delete) LinearLayout llDelete;
        final View.OnClickListener clickListener;

        /**
         * View Holder constructor which starts the butter knife process of binding the views.
         * @param view View
         */
        public ContactsViewHolder(View view, final View.OnClickListener clickListener) {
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
            // Only enabling has an effect. Passing false leaves the listener that is already
            // attached to itemView.
            if (enable) {
                itemView.setOnClickListener(this.clickListener);
            }
        }
    }
    //endregion
}
