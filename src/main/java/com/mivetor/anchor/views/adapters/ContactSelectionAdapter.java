/*
 * Shows contacts as selectable rows, each with a name, a number, a photo or coloured initials, a
 * select or deselect icon and an optional 'new' highlight. Selection is kept as a list of phone
 * numbers rather than positions, so it survives changes to the list. toggleSelection, selectAll
 * and clearSelection update the selection and refresh the affected rows. The contact list is a
 * private copy that setContacts replaces wholesale and updateContacts reconciles with remove,
 * insert and move notifications. resolve answers with the first character of a contact's string
 * form.
 */
package com.mivetor.anchor.views.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivetor.anchor.R;
import com.mivetor.anchor.views.helpers.ContactImageLoader;

import java.util.ArrayList;
import java.util.List;

import unnamed.AndroidLogger;
import unnamed.ArrayUtils;
import android.support.v4.content.ContextCompat;
import unnamed.Contact;
import unnamed.Logger;
import unnamed.StringResolver;

public class ContactSelectionAdapter extends RecyclerView.Adapter implements StringResolver {
    private final String className = getClass().getSimpleName();

    private List<Contact> contacts = new ArrayList<>();
    /**
     * Layout inflated for every row; it must contain every id the holder binds as required.
     */
    private int itemLayoutId;
    private final View.OnClickListener itemClickListener;
    private final Context context;
    /**
     * Background colours for initials, cycled by row position.
     */
    private List<Integer> initialsColors;
    /**
     * Selected phone numbers; duplicates can occur when a number already present is added again,
     * and removeSelection drops every copy.
     */
    private ArrayList<String> selectedNumbers;
    private final boolean highlightNew;
    private final Logger logger = new AndroidLogger();
    /**
     * Numbers that get the highlighted background and 'new' flag when highlightNew is set;
     * setNewNumbers replaces the contents.
     */
    private ArrayList<String> newNumbers = new ArrayList<>();

    public ContactSelectionAdapter(Context context, List<Contact> contacts, int itemLayoutId, View.OnClickListener itemClickListener, boolean highlightNew) {
        this.itemLayoutId = itemLayoutId;
        this.contacts = new ArrayList<>(contacts);
        this.itemClickListener = itemClickListener;
        this.selectedNumbers = new ArrayList<>();
        this.highlightNew = highlightNew;
        this.context = context;

        initialsColors = ArrayUtils.toList(context.getResources().getIntArray(R.array.initials_background_colors));
    }


    @Override
    public ContactsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View viewHolder = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        return new ContactsViewHolder(viewHolder, this.itemClickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContactsViewHolder viewHolder = (ContactsViewHolder) holder;
        bindContact(viewHolder, position);
    }

    public void bindContact(ContactsViewHolder holder, int position) {
        final Contact item = contacts.get(position);

        holder.userNameView.setText(item.getDisplayName());
        holder.userNumberView.setText(item.getNumber());

        String contactPhoto = item.getPhotoUri();
        if (contactPhoto == null || contactPhoto.isEmpty()) {
            contactPhoto = Integer.toString(R.drawable.ic_va_contact_default);
        }

        if (!contactPhoto.contains("content:")) {
            contactPhoto = "android.resource://" + context.getPackageName() + "/" + contactPhoto;
        }

        // Selection is matched by number, so every row sharing a selected number shows the
        // deselect icon.
        if (selectedNumbers.contains(item.getNumber())) {
            holder.ivSelect.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_va_deselect));
        } else {
            holder.ivSelect.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_va_select));
        }

        if (highlightNew && newNumbers.contains(item.getNumber())) {
            holder.rootView.setBackground(ContextCompat.getDrawable(context, R.drawable.list_item_selector_highlighted));
            holder.newFlagTextView.setVisibility(View.VISIBLE);
        } else {
            holder.rootView.setBackground(ContextCompat.getDrawable(context, R.drawable.list_item_selector));
            holder.newFlagTextView.setVisibility(View.GONE);
        }

        /*
            A photo URI pointing at the default contact drawable means there is
            no real photo; show initials instead.
        */

        boolean isDrawableUri = contactPhoto.contains(Integer.toString(R.drawable.ic_va_contact_default));
        String initials = ContactImageLoader.getInitials(item.getDisplayName());

        // The default-photo check is a text match for the drawable id inside the built URI.
        if (isDrawableUri) {

            holder.userImageView.setVisibility(View.GONE);
            // The colour is picked by position modulo the colour count: with 5 colours, row 7 uses
            // colour 2.
            holder.tvInitials.getBackground().setColorFilter(
                    initialsColors.get(position % initialsColors.size()), PorterDuff.Mode.SRC_ATOP);
            holder.tvInitials.setVisibility(View.VISIBLE);
            holder.tvInitials.setText(initials);

        } else {

            holder.tvInitials.setVisibility(View.GONE);
            holder.userImageView.setVisibility(View.VISIBLE);
            ContactImageLoader.loadImage(context, Uri.parse(contactPhoto), holder.userImageView);

        }

        // The row's tag is its phone number, not its position, and the click listener reads it
        // from there.
        holder.itemView.setTag(item.getNumber());
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    /**
     * Sends no notification; rows pick up the change on their next bind.
     */
    public void setNewNumbers(ArrayList<String> newNumbers) {
        this.newNumbers.clear();
        this.newNumbers.addAll(newNumbers);
    }

    @Override
    public String resolve(int id) {
        // Returns the first character of the string form of the contact at index id, or an empty
        // string when there are no contacts.
        return ((contacts != null) && (contacts.size() > 0)) ? Character.toString(String.valueOf(contacts.get(id)).charAt(0)) : "";
    }

    public void selectNumber(String number) {
        selectedNumbers.add(number);
    }

    public void selectNumbers(ArrayList<String> numbers) {
        selectedNumbers.addAll(numbers);
    }

    private void removeSelection(String number) {
        for (int ii = selectedNumbers.size() - 1; ii >= 0; ii--) {
            if (selectedNumbers.get(ii).equals(number)) {
                selectedNumbers.remove(ii);
            }
        }
    }

    /**
     * Adds the number if absent, otherwise removes every copy, then refreshes and returns the row
     * found by indexOfNumber.
     */
    public int toggleSelection(String number) {
        if (selectedNumbers.contains(number)) {
            removeSelection(number);
        } else {
            selectNumber(number);
        }

        int position = indexOfNumber(number);
        notifyItemChanged(position);
        return position;
    }

    /**
     * Scans the whole list and keeps the last matching index.
     */
    private int indexOfNumber(String number) {
        int index = 0;
        for (int ii = 0; ii < contacts.size(); ii++) {
            if (contacts.get(ii).getNumber().equals(number)) {
                index = ii;
            }
        }
        return index;
    }

    /**
     * Clearing first keeps one entry per row's number, and every row is refreshed.
     */
    public void selectAll() {
        selectedNumbers.clear();
        for (int ii = 0; ii < getItemCount(); ii++) {
            selectNumber(contacts.get(ii).getNumber());
            notifyItemChanged(ii);
        }
    }

    public void clearSelection() {
        selectedNumbers.clear();
        for (int ii = 0; ii < getItemCount(); ii++) {
            notifyItemChanged(ii);
        }
    }

    /**
     * Returns the live list, so changes the caller makes alter the adapter's selection.
     */
    public ArrayList<String> getSelectedNumbers() {
        return selectedNumbers;
    }

    public int getSelectedCount() {
        return selectedNumbers.size();
    }

    /**
     * Replaces the contents without sending any change notification.
     */
    public void setContacts(List<Contact> contacts) {
        this.contacts.clear();
        this.contacts.addAll(contacts);
    }

    /**
     * Runs the same three passes as the chat list: remove absent contacts walking backward, insert
     * new ones at their target index, then move contacts into order, comparing with
     * Contact.equals; unlike the chat list, no neighbouring rows are refreshed.
     */
    public void updateContacts(List<Contact> contacts) {
        removeMissingContacts(contacts);
        insertNewContacts(contacts);
        moveContacts(contacts);
    }

    private void removeMissingContacts(List<Contact> contacts) {
        for (int ii = this.contacts.size() - 1; ii >= 0; ii--) {
            Contact item = this.contacts.get(ii);
            if (!contacts.contains(item)) {
                removeContactAt(ii);
            }
        }
    }

    private void insertNewContacts(List<Contact> contacts) {
        for (int ii = 0, count = contacts.size(); ii < count; ii++) {
            Contact item = contacts.get(ii);
            if (!this.contacts.contains(item)) {
                insertContact(ii, item);
            }
        }
    }

    private void moveContacts(List<Contact> contacts) {
        for (int ii = contacts.size() - 1; ii >= 0; ii--) {
            Contact item = contacts.get(ii);
            int index = this.contacts.indexOf(item);
            if (index >= 0 && index != ii) {
                moveContact(index, ii);
            }
        }
    }

    private Contact removeContactAt(int position) {
        Contact item = contacts.remove(position);
        notifyItemRemoved(position);
        return item;
    }

    private void insertContact(int position, Contact item) {
        contacts.add(position, item);
        notifyItemInserted(position);
    }

    private void moveContact(int fromPosition, int toPosition) {
        Contact item = contacts.remove(fromPosition);
        contacts.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
    }


    /**
     * Every view is bound as required, and the click listener is attached once at creation.
     */
    public static class ContactsViewHolder extends RecyclerView.ViewHolder {
        final View.OnClickListener clickListener;

        @BindView(R.id.root_view) RelativeLayout rootView;
        @BindView(R.id.l_csc_iv_image) ImageView userImageView;
        @BindView(R.id.l_csc_tv_initials) TextView tvInitials;
        @BindView(R.id.l_csc_tv_new) TextView newFlagTextView;
        @BindView(R.id.l_csc_tv_name) TextView userNameView;
        @BindView(R.id.l_csc_tv_number) TextView userNumberView;
        @BindView(R.id.l_csc_iv_select) ImageView ivSelect;

        public ContactsViewHolder(View view, View.OnClickListener clickListener) {
            super(view);
            ButterKnife.bind(this, view);

            this.clickListener = clickListener;
            setItemClickEnabled(true);
        }

        public void setItemClickEnabled(boolean enabled) {
            if (enabled) {
                itemView.setOnClickListener(clickListener);
            }
        }
    }
}
