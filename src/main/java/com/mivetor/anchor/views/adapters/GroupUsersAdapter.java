package com.mivetor.anchor.views.adapters;

import android.content.ContentResolver;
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
import unnamed.Contact;
import unnamed.Logger;

/**
 * Adapter for group members. kickable is set once in the constructor, so every row takes the same
 * branch in bindItem.
 */
public class GroupUsersAdapter extends RecyclerView.Adapter {
    private final String simpleClassName = this.getClass().getSimpleName();
    private final Logger helper = new AndroidLogger();

    //region - private variables
    private final int layoutId;
    private ArrayList<Contact> contacts = new ArrayList<>();
    private final View.OnClickListener itemClickListener;
    private final Context context;
    private boolean kickable; // Is the group user allowed to be kicked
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
    public GroupUsersAdapter(Context context, ArrayList<Contact> contacts, int itemLayoutId, boolean kickable, final View.OnClickListener itemClickListener) {
        this.layoutId = itemLayoutId;
        // The caller's list is stored as is, not copied. Changes the caller makes to it show up
        // here, but only after the caller notifies the adapter.
        this.contacts = contacts;
        this.kickable = kickable;
        this.itemClickListener = itemClickListener;
        this.context = context;
        this.initialsColors = ArrayUtils.toList(
                this.context.getResources().getIntArray(R.array.initials_background_colors));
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
         bindItem((GroupContactViewHolder) viewHolder, position);
    }

    /**
     * Return the size of your dataset (invoked by the layout manager)
     */
    @Override
    public int getItemCount() {
        return contacts.size();
    }
    //endregion

    //region - protected methods

    /**
     * Inflate the current view holder
     * @param viewGroup ViewGroup
     * @param itemId View type
     * @return ViewHolder
     */
    public GroupContactViewHolder inflateViewHolder(ViewGroup viewGroup, int itemId) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
        return new GroupContactViewHolder(v, itemClickListener);
    }

    /**
     * The main method in charge of setting the card display data.
     * @param holder GroupContactViewHolder
     * @param position int
     */
    public void bindItem(final GroupContactViewHolder holder, final int position) {

        // Store the position in the item tag
        final Contact contact = contacts.get(position);
        // The position is also put on rlRoot for kickable rows, because rlRoot, not itemView,
        // carries the holder's click listener. Non-kickable rows have that listener removed, so
        // taps on them do nothing.
        holder.itemView.setTag(position);

        // Bind the common data
        holder.tvUserName.setText(contact.getDisplayName());
        holder.tvUserNumber.setText(contact.getNumber());

        // Show the kick image or set the click listener to null
        if(kickable){
            // Kickable group method

            // Associate the position in the tag
            holder.rlRoot.setTag(position);
            // Set the kick image
            holder.ivKickUser.setVisibility(View.VISIBLE);

        } else {
            // None Kickable user

            // Hide the kick image
            holder.ivKickUser.setVisibility(View.GONE);
            // Disable the click listener
            holder.rlRoot.setOnClickListener(null);
        }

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

        // Detect if the photo is the default image
        final boolean defaultImage = photoUri.contains(Integer.toString(R.drawable.ic_va_contact_default));

        // Initials are only computed for contacts that are not unknown
        final String initials = contact.isUnknown() ? null : ContactImageLoader.getInitials(contact.getDisplayName());

        // Unknown contacts get null initials, so even with the default photo they take the image
        // branch and load the default drawable.
        if (defaultImage && initials != null) {
            holder.ivUserImage.setVisibility(View.GONE);

            // The colour cycles with position. With n colours, row n gets the same colour as row
            // 0. The colour array must not be empty.
            int itemIndex = position % initialsColors.size();
            holder.tvUserNameInitial.getBackground()
                    .setColorFilter(initialsColors.get(itemIndex), PorterDuff.Mode.SRC_ATOP);
            holder.tvUserNameInitial.setVisibility(View.VISIBLE);
            holder.tvUserNameInitial.setText(initials);
        } else {
            holder.tvUserNameInitial.setVisibility(View.GONE);
            holder.ivUserImage.setVisibility(View.VISIBLE);

            ContactImageLoader.loadImage(this.context, Uri.parse(photoUri), holder.ivUserImage);
        }
    }
    //endregion

    ///////////////////////////////////////////////////////////////////////////////////////////////

    //region - ViewHolder Class responsible for holding the view of each card item.
    static class GroupContactViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.l_gcc_rl_root) RelativeLayout rlRoot;
        @BindView(R.id.l_gcc_iv_image) ImageView ivUserImage;
        @BindView(R.id.l_gcc_tv_initials) TextView tvUserNameInitial;
        @BindView(R.id.l_gcc_tv_name) TextView tvUserName;
        @BindView(R.id.l_gcc_tv_number) TextView tvUserNumber;
        @BindView(R.id.l_gcc_iv_kick) ImageView ivKickUser;
        final View.OnClickListener clickListener;

        /**
         * View Holder constructor which starts the butter knife process of binding the views.
         * @param view View
         */
        public GroupContactViewHolder(View view, final View.OnClickListener clickListener) {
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
            if (enable) {
                // The listener goes on rlRoot, not itemView. Passing false leaves any listener
                // that is already set.
                rlRoot.setOnClickListener(this.clickListener);
            }
        }
    }
    //endregion
}
