/*
 * Feeds a RecyclerView with chat messages, choosing a system, outgoing or incoming cell layout per
 * row (with a separate incoming layout for group chats) and filling each cell in bindChatCell.
 * System events of types 3 to 6 become localized sentences about leaving, joining, being removed
 * from or renaming a group. Those sentences resolve usernames through the injected contact manager
 * and the current user's settings. The adapter keeps its own copy of the message list, and
 * updateItems reconciles it with a new list through remove, insert and move passes that send
 * fine-grained change notifications. Timestamp visibility is shared state: the last row shows its
 * timestamp, and showTimestampAt and hideTimestampAt add or drop other rows.
 */
package com.mivetor.anchor.views.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivetor.anchor.R;
import com.mivetor.anchor.messagingPresence.exception.ContactManagerException;
import com.mivetor.anchor.views.helpers.ContactImageLoader;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import unnamed.AndroidLogger;
import android.support.v4.content.ContextCompat;
import unnamed.ComponentHolder;
import unnamed.ChatMessage;
import unnamed.ContactManager;
import unnamed.Logger;
import unnamed.MessageLabelFormatter;
import unnamed.SettingsStore;

public class ChatListAdapter extends RecyclerView.Adapter {
    private final String className = getClass().getSimpleName();

    /**
     * Adapter-owned copy of the messages; every position used here (view tags, timestamp
     * positions, previous-row checks) indexes into this list, and it changes only through the
     * passes of updateItems.
     */
    private final List<ChatMessage> items;
    /**
     * Pixel size read from resources once and passed to the image loader for sender photos.
     */
    private final int senderImageSize;
    private final Context context;
    private final View.OnClickListener itemClickListener;
    private final View.OnLongClickListener itemLongClickListener;
    private final View.OnClickListener statusClickListener;

    /**
     * Filled by the injection call at the end of the constructor; bindChatCell compares usernames
     * in group events against this user's name to choose the 'you' wording.
     */
    @Inject SettingsStore currentUser;
    /**
     * Also filled by the constructor's injection; maps usernames in group join and removal events
     * to display names.
     */
    @Inject ContactManager contactRepository;

    private final Logger formatHelper = new AndroidLogger();
    private final MessageLabelFormatter messageStatusFormatter = new MessageLabelFormatter();
    /**
     * Row positions whose timestamp is shown in addition to the last row; duplicates can occur,
     * and hideTimestampAt removes them all together.
     */
    private final ArrayList<Integer> timestampPositions = new ArrayList<>();
    /**
     * Set once by the constructor and kept per adapter instance.
     */
    private boolean groupChat = false;

    public ChatListAdapter(Context context, List<ChatMessage> items, View.OnClickListener itemClickListener,
                           View.OnLongClickListener itemLongClickListener, View.OnClickListener statusClickListener,
                           boolean groupChat) {
        // Because this is a copy, later changes to the caller's list are not seen until that list
        // is passed to updateItems.
        this.items = new ArrayList<>(items);
        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;
        this.statusClickListener = statusClickListener;
        this.context = context;
        this.groupChat = groupChat;

        senderImageSize = context.getResources().getDimensionPixelSize(R.dimen.chat_cell_sender_image_size);

        // Injection runs last, so currentUser and contactRepository are unset during the earlier
        // constructor steps but are filled before any cell is bound.
        ComponentHolder.INSTANCE.getComponent().inject(this);
    }


    @Override
    public ChatCellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View viewHolder = null;

        // 1: sending, 0: receiving, 2: system message
        if (viewType == 1) {

            viewHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_chat_cell_sending, parent, false);

        } else if (viewType == 0) {
            // Group chats use a separate incoming layout; whichever optional views a layout
            // contains decides which holder fields end up null.
            if (groupChat){
                viewHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_group_chat_cell_receiving, parent, false);
            } else {
                viewHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_chat_cell_receiving, parent, false);
            }

        } else if (viewType == 2) {

            viewHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_chat_cell_system, parent, false);

        }

        // The same three listeners go to every holder, and each row carries its position as the
        // view tag set at the end of bindChatCell.
        return new ChatCellViewHolder(viewHolder, this.itemClickListener, this.itemLongClickListener, this.statusClickListener);
    }

    /**
     * Call events take priority over direction, so an outgoing call event still gets type 2 and
     * the system layout.
     */
    public int getItemViewType(int position) {
        return items.get(position).isCallEvent() ? 2 :
                items.get(position).isOutgoing() ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatCellViewHolder viewHolder = (ChatCellViewHolder) holder;
        bindChatCell(viewHolder, position);
    }

    /**
     * Fills a cell in three stages: shared text and delivery icon first, then a branch for system
     * events, outgoing or incoming messages, and finally timestamp visibility and the position
     * tag.
     */
    public void bindChatCell(ChatCellViewHolder holder, int position) {

        final ChatMessage item = items.get(position);

        // Raw content is set first, so a system event with an unhandled type keeps it; the cases
        // below overwrite it.
        holder.messageLayout.setText(item.getContent());

        // Layouts without a status view, or with it hidden, skip the delivery icon; the position
        // tag lets the status click listener find the message.
        if (holder.statusView != null && holder.statusView.getVisibility() == View.VISIBLE) {
            holder.statusView.setTag(position);
            holder.statusView.setOnClickListener(holder.statusClickListener);

            if (item.isDelivered()) {
                holder.statusView.setBackground(ContextCompat.getDrawable(context, R.drawable.message_status_delivered));
            } else {
                holder.statusView.setBackground(ContextCompat.getDrawable(context, R.drawable.message_status_not_delivered));
            }
        }

        if (items.get(position).isCallEvent()) {

            String fromDisplayName;

            // Own events leave the sender name empty because their cases use the 'you' strings
            // instead; incoming events fall back to the lookup name when no contact is attached.
            if (item.isOutgoing()) {
                fromDisplayName = "";
            } else {
                if (item.getContact() != null) {
                    fromDisplayName = item.getContact().getDisplayName();
                } else {
                    fromDisplayName = item.getLookupName();
                }
            }

            // Types 3 to 6 are group events; any other type keeps the raw content set above.
            switch (item.getMessageType()) {

                // user left the group chat
                case 3:

                    if (item.isOutgoing()) {
                        holder.messageLayout.setText(context.getString(R.string.system_message_you_left_group_chat));
                    } else {
                        holder.messageLayout.setText(this.context.getString(R.string.system_message_user_left_group_chat,
                                fromDisplayName));
                    }
                    break;

                // one or more users joined the group chat
                case 4:
                    // Content holds the joined usernames, separated by commas when there is more
                    // than one.
                    if (item.getContent() != null) {
                        if (item.getContent().contains(",")) {
                            // Example: content alice,bob with bob as the current user yields
                            // alice's quoted display name, then ", ", then the 'you' string;
                            // content of only a comma splits to an empty array because trailing
                            // empty strings are dropped, so the text is cleared.
                            String[] names = item.getContent().split(",");
                            if (names.length > 0) {
                                StringBuilder joinedNames = new StringBuilder();
                                for (String name : names) {
                                    if (joinedNames.length() > 0) {
                                        joinedNames.append(", ");
                                    }

                                    if (name.equals(currentUser.getUsername())) {
                                        joinedNames.append(context.getString(R.string.you));
                                    } else {
                                        try {
                                            // A name the contact manager cannot resolve throws
                                            // ContactManagerException, and the raw username is
                                            // used instead, still in quotes.
                                            String displayName = contactRepository.getContact(name).getDisplayName();
                                            joinedNames.append("\"").append(displayName).append("\"");
                                        } catch (ContactManagerException e) {
                                            joinedNames.append("\"").append(name).append("\"");
                                        }
                                    }
                                }

                                holder.messageLayout.setText(context.getString(R.string.system_message_users_joined_group_chat, joinedNames.toString()));

                            } else {
                                holder.messageLayout.setText(null);
                            }
                        } else {

                            // Single name: the current user gets the 'you joined' string; anyone
                            // else gets a display name, or the raw username if the lookup fails.
                            if (item.getContent().equals(currentUser.getUsername())) {
                                holder.messageLayout.setText(context.getString(R.string.system_message_you_joined_group_chat));
                            } else {
                                try {
                                    String userDisplayName = contactRepository.getContact(item.getContent()).getDisplayName();
                                    holder.messageLayout.setText(context.getString(R.string.system_message_user_joined_group_chat, userDisplayName));
                                } catch (ContactManagerException e) {
                                    holder.messageLayout.setText(context.getString(R.string.system_message_user_joined_group_chat, item.getContent()));
                                }

                            }
                        }
                    } else {
                        holder.messageLayout.setText(null);
                    }
                    break;

                // user was kicked from the group chat
                case 5:

                    // Content holds the removed username, with the same 'you' check, lookup and
                    // fallback as a single join.
                    if (item.getContent() != null) {
                        if (item.getContent().equals(currentUser.getUsername())) {
                            holder.messageLayout.setText(context.getString(R.string.system_message_you_kicked_from_group_chat));
                        } else {
                            try {
                                String kickedDisplayName = contactRepository.getContact(item.getContent()).getDisplayName();
                                holder.messageLayout.setText(context.getString(R.string.system_message_user_kicked_from_group_chat, kickedDisplayName));
                            } catch (ContactManagerException e) {
                                holder.messageLayout.setText(context.getString(R.string.system_message_user_kicked_from_group_chat, item.getContent()));
                            }
                        }
                    } else {
                        holder.messageLayout.setText(null);
                    }
                    break;

                // group chat subject changed
                case 6:

                    // Content is the new subject; incoming events name the sender through
                    // fromDisplayName.
                    if (item.isOutgoing()) {
                        holder.messageLayout.setText(context.getString(R.string.system_message_you_changed_group_chat_subject, item.getContent()));
                    } else {
                        holder.messageLayout.setText(context.getString(R.string.system_message_user_changed_group_chat_subject, fromDisplayName, item.getContent()));
                    }
                    break;


                default:
                    break;
            }

        } else if (items.get(position).isOutgoing()) {

            // Delivered messages show the delivered label with the delivery time in the darker
            // blue; others show the sent label with the send time in grey.
            if (holder.timeAndReceiptView != null) {
                if (item.isDelivered()) {
                    holder.timeAndReceiptView.setText(messageStatusFormatter.getLabel(MessageLabelFormatter.MessageLabel.MESSAGE_DELIVERED)
                            + " " + item.getFormattedDeliveryTimestamp());
                    holder.timeAndReceiptView.setTextColor(context.getResources().getColor(R.color.ceerusBlueDarker));
                } else {
                    holder.timeAndReceiptView.setText(messageStatusFormatter.getLabel(MessageLabelFormatter.MessageLabel.MESSAGE_SENT)
                            + " " + item.getFormattedTimestamp());
                    holder.timeAndReceiptView.setTextColor(context.getResources().getColor(R.color.ceerusGrey));
                }
            }
        } else {

            // Sender names appear only in group chats, and only on the first of consecutive
            // messages from the same contact number.
            if (groupChat) {
                boolean showSender = true;

                //check that our previous message is not from the same person as current, if it is, we don't want to show it
                if (position - 1 >= 0) {
                    // Example: rows 4 and 5 from the same number hide the name on row 5; it stays
                    // visible if row 4 is a system event or lacks a contact or number.
                    ChatMessage previous = items.get(position - 1);
                    if (previous != null && !previous.isCallEvent() && previous.getContact() != null
                            && previous.getContact().getNumber() != null && item.getContact() != null
                            && previous.getContact().getNumber().equals(item.getContact().getNumber())) {
                        showSender = false;
                    }
                }

                // The holder field is null when the inflated layout has no sender name view, and
                // then this step is skipped.
                if (holder.senderNameView != null) {
                    if (showSender) {
                        holder.senderNameView.setText(item.getContact().getDisplayName());
                        holder.senderNameView.setVisibility(View.VISIBLE);
                    } else {
                        holder.senderNameView.setVisibility(View.GONE);
                    }
                }
            }

            Uri contactPhoto = null;

            // With no stored photo, the URI is built from the default drawable's resource id as a
            // string, which the known-contact branch below detects by text match.
            if (item.getContact().getPhotoUri() != null && !item.getContact().getPhotoUri().isEmpty()) {
                contactPhoto = Uri.parse(item.getContact().getPhotoUri());
            } else {
                contactPhoto = Uri.parse(Integer.toString(R.drawable.ic_va_contact_default));
            }

            // Unknown contacts always load the photo URI into the image view, default drawable
            // included, and never show initials.
            if (item.getContact().isUnknown()) {

                holder.senderImageView.setVisibility(View.VISIBLE);
                if (holder.senderInitialsView != null) {holder.senderInitialsView.setVisibility(View.GONE);}
                ContactImageLoader.loadImageWithSize(context, contactPhoto, holder.senderImageView, senderImageSize, false, false);

            } else {
                /*
                    A photo URI pointing at the default contact drawable means there is
                    no real photo; show initials instead if we can.
                */

                boolean isDrawableUri = contactPhoto.toString().contains(Integer.toString(R.drawable.ic_va_contact_default));
                String initials = ContactImageLoader.getInitials(item.getContact().getDisplayName());

                // Initials replace the image only when there is no real photo and getInitials
                // returns non-empty text; otherwise the photo or default drawable is loaded.
                if (isDrawableUri && initials != null && initials.length() > 0) {

                    holder.senderImageView.setVisibility(View.GONE);

                    if (holder.senderInitialsView != null) {
                        holder.senderInitialsView.setVisibility(View.VISIBLE);
                        holder.senderInitialsView.setText(initials);
                    }

                } else {

                    holder.senderImageView.setVisibility(View.VISIBLE);
                    if (holder.senderInitialsView != null) {holder.senderInitialsView.setVisibility(View.GONE);}
                    ContactImageLoader.loadImageWithSize(context, contactPhoto, holder.senderImageView, senderImageSize, false, false);

                }

            }


            // Incoming rows show only the send time, with no delivery label.
            if (holder.timeAndReceiptView != null) {
                holder.timeAndReceiptView.setText(item.getFormattedTimestamp());
            }
        }

        // Hidden by default, shown for the last row and any position added by showTimestampAt;
        // example: with 10 items and position 3 added, rows 3 and 9 show their timestamps.
        if (holder.timeAndReceiptView != null) {
            if (position != (items.size() - 1) && !timestampPositions.contains(position)) {
                holder.timeAndReceiptView.setVisibility(View.GONE);
            } else {
                holder.timeAndReceiptView.setVisibility(View.VISIBLE);
            }
        }

        // Click listeners read the position back from this tag, so it is set on every bind as
        // recycled rows change position.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ChatMessage getItem(int position) {
        return items.get(position);
    }

    /**
     * Takes effect only when the row is next bound, because no change notification is sent here.
     */
    public void showTimestampAt(int position) {
        timestampPositions.add(position);
    }

    /**
     * Removes every copy of the position; ii steps back after each removal because later entries
     * shift down one place.
     */
    public void hideTimestampAt(int position) {
        for (int ii = 0; ii < timestampPositions.size(); ii++) {
            if (timestampPositions.get(ii) == position) {
                timestampPositions.remove(ii);
                ii--;
            }
        }
    }

    /**
     * Order matters: removals run first so insert indexes refer to the reduced list, and moves run
     * last to fix the order. Example: current A,B,C and new C,A,D: removing B gives A,C; inserting
     * D at 2 gives A,C,D; the move pass walks backward and moves A from 0 to 1, giving C,A,D.
     */
    public void updateItems(List<ChatMessage> items) {
        removeMissingItems(items);
        insertNewItems(items);
        moveItems(items);
    }

    private void removeMissingItems(List<ChatMessage> items) {
        // Walks backward so that removing an entry does not shift the entries still to be checked.
        for (int ii = this.items.size() - 1; ii >= 0; ii--) {
            ChatMessage item = this.items.get(ii);
            if (!items.contains(item)) {
                removeItemAt(ii);
            }
        }
    }

    private void insertNewItems(List<ChatMessage> items) {
        // Inserts each absent message at its index in the new list; contains and indexOf compare
        // messages with ChatMessage.equals.
        for (int ii = 0, count = items.size(); ii < count; ii++) {
            ChatMessage item = items.get(ii);
            if (!this.items.contains(item)) {
                insertItem(ii, item);
            }
        }
    }

    private void moveItems(List<ChatMessage> items) {
        // Walks the new list from the end, moving each message present here to its target index.
        for (int ii = items.size() - 1; ii >= 0; ii--) {
            ChatMessage item = items.get(ii);
            int index = this.items.indexOf(item);
            if (index >= 0 && index != ii) {
                moveItem(index, ii);
            }
        }
    }

    private ChatMessage removeItemAt(int position) {
        ChatMessage item = items.remove(position);
        notifyItemRemoved(position);
        // When the last row was removed, the new last row is rebound so it shows its timestamp.
        if (position > 0 && position == items.size()) {
            notifyItemChanged(position - 1);
        }
        return item;
    }

    private void insertItem(int position, ChatMessage item) {
        items.add(position, item);
        notifyItemInserted(position);
        // The previous row is rebound because it may no longer be last, and its timestamp
        // visibility depends on that.
        notifyItemChanged(position - 1);
    }

    private void moveItem(int fromPosition, int toPosition) {
        ChatMessage item = items.remove(fromPosition);
        items.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Holds a cell's views; only messageLayout must exist in every layout, while the others are
     * looked up by id and stay null when absent.
     */
    static class ChatCellViewHolder extends RecyclerView.ViewHolder {

        @BindView (R.id.messageLayoutMessage) TextView messageLayout;
        TextView senderNameView; //this is only present in group chat
        ImageView statusView;
        TextView timeAndReceiptView;
        ImageView senderImageView;
        TextView senderInitialsView;

        final View.OnClickListener clickListener;
        final View.OnLongClickListener longClickListener;
        final View.OnClickListener statusClickListener;

        public ChatCellViewHolder(View view, View.OnClickListener clickListener, View.OnLongClickListener longClickListener, View.OnClickListener statusClickListener) {
            super(view);
            ButterKnife.bind(this, view);

            // The sender name view stays null when the layout lacks it; it is only used in group chats.
            senderNameView = view.findViewById(R.id.messageSender);

            statusView = view.findViewById(R.id.messageLayoutStatus);
            timeAndReceiptView = view.findViewById(R.id.messageLayoutMessageTimeAndReceipt);
            senderImageView = view.findViewById(R.id.messageLayoutSenderImage);
            senderInitialsView = view.findViewById(R.id.messageLayoutSenderInitials);

            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
            this.statusClickListener = statusClickListener;

            // Both listeners are attached at creation, so every cell is clickable and
            // long-clickable from the start.
            setItemClickEnabled(true);
            setItemLongClickEnabled(true);
        }

        /**
         * Passing false does nothing; any listener already set stays attached.
         */
        public void setItemClickEnabled(boolean enabled) {
            if (enabled) {
                itemView.setOnClickListener(clickListener);
            }
        }

        public void setItemLongClickEnabled(boolean enabled) {
            if (enabled) {
                itemView.setOnLongClickListener(longClickListener);
            }
        }
    }
}
