package com.mivetor.anchor.views.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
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
import com.mivetor.anchor.utils.FontProvider;
import com.mivetor.anchor.views.helpers.ContactImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.ArrayUtils;
import unnamed.AndroidLogger;
import unnamed.ComponentHolder;
import unnamed.ContactManager;
import unnamed.ContactNameResolver;
import unnamed.Contact;
import unnamed.DateFormatter;
import unnamed.GroupStore;
import unnamed.Logger;
import unnamed.RoomInfo;
import unnamed.SettingsStore;
import unnamed.ChatMessage;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessagesViewHolder> {
    private final String tag = this.getClass().getSimpleName();
    private final Logger stateStore = new AndroidLogger();

    SettingsStore userSession;

    ContactManager contactManager;

    GroupStore typingManager;

    private final WeakReference<ConversationProvider> callbackRef;

    private final Context context;

    private List<RoomInfo> items = Collections.synchronizedList(new ArrayList<RoomInfo>());

    private final int itemLayoutRes;

    private final View.OnClickListener itemClickListener;

    private final View.OnLongClickListener itemLongClickListener;

    private List<Integer> avatarColors;
    private List<Integer> usedColors;
    private HashMap<String, Integer> colorByKey;

    private ConcurrentHashMap<String, ArrayList<String>> typingUsers;
    private Handler mainHandler;


    public MessagesAdapter(Context context, List<RoomInfo> items, int itemLayoutRes,
                           View.OnClickListener itemClickListener,
                           View.OnLongClickListener itemLongClickListener,
                           ConversationProvider callback) {
        this.itemLayoutRes = itemLayoutRes;
        this.items = Collections.synchronizedList(items);
        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;
        this.context = context;
        this.callbackRef = callback != null ? new WeakReference<ConversationProvider>(callback) : null;

        avatarColors = ArrayUtils.toList(context.getResources().getIntArray(R.array.initials_background_colors));

        usedColors = new ArrayList<Integer>();
        colorByKey = new HashMap<String, Integer>();

        typingUsers = new ConcurrentHashMap<String, ArrayList<String>>();
        mainHandler = new Handler(Looper.getMainLooper());

        ComponentHolder.INSTANCE.getComponent().inject(this);
    }

    @Override
    public MessagesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMessagesViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MessagesViewHolder holder, int position) {
        bindMessageRow(holder, position);
    }

    public MessagesViewHolder createMessagesViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);

        return new MessagesViewHolder(itemView, itemClickListener, itemLongClickListener);
    }

    public void bindMessageRow(MessagesViewHolder holder, int position){
        RoomInfo item = items.get(position);

        boolean isGroup = item.isParticipantsLoaded();

        String groupName = "";
        boolean noName = false;
        String imagePath = null;
        Contact contact = null;

        if (isGroup) {
            groupName = new ContactNameResolver().buildDisplayName(item.getParticipants());
            if (item.getSubject().equals("")) {
                noName = true;
                holder.tvUserName.setText(groupName);
            }
            else {
                holder.tvUserName.setText(item.getSubject());
            }
            holder.tvUserName.setVisibility(View.VISIBLE);

            holder.tvUserNumber.setText(item.getParticipantsJoined());
            holder.tvUserNumber.setVisibility(View.GONE);

            imagePath = Integer.toString(R.drawable.ic_va_contact_default);

        } else {
            contact = item.getContact();
            holder.tvUserNumber.setText(contact.getNumber());
            if (contact.getDisplayName().equals(context.getString(R.string.unknown)) || contact.isUnknown()) {
                holder.tvUserName.setText(null);
                holder.tvUserName.setVisibility(View.GONE);
                holder.tvUserNumber.setVisibility(View.VISIBLE);
            } else {
                holder.tvUserName.setText(contact.getDisplayName());
                holder.tvUserName.setVisibility(View.VISIBLE);
                holder.tvUserNumber.setVisibility(View.GONE);
            }

            imagePath = contact.getPhotoUri();
        }

        if (item.getStartTime() > 0) {
            holder.tvTime.setText(DateFormatter.formatTimestamp(item.getStartTime()));
        } else {
            holder.tvTime.setText(null);
        }

        if (imagePath == null || imagePath.isEmpty()){
            imagePath = Integer.toString(R.drawable.ic_va_contact_default);
        }

        if (!imagePath.contains("content:")){
            imagePath = "android.resource://" + context.getPackageName() + "/" + imagePath;
        }

        boolean useDefaultImage = imagePath.contains(Integer.toString(R.drawable.ic_va_contact_default));

        String initials = null;
        if (isGroup) {
            if (!item.getSubject().equals("")) {
                initials = ContactImageLoader.getInitials(item.getSubject());
            }
        } else {
            if (contact.getDisplayName() != null &&
                    !contact.getDisplayName().equals(context.getString(R.string.unknown)) &&
                    !contact.isUnknown()) {
                initials = ContactImageLoader.getInitials(contact.getDisplayName());
            }
        }

        if (useDefaultImage && initials != null){
            holder.ivUserImage.setVisibility(View.GONE);

            int color;
            if (isGroup) {
                if (colorByKey.containsKey(item.getGroupId())) {
                    color = colorByKey.get(item.getGroupId());
                } else {
                    color = pickAvatarColor(position);
                    colorByKey.put(item.getGroupId(), color);
                }
            } else {
                if (contact.getNumber() != null) {
                    if (colorByKey.containsKey(contact.getNumber())) {
                        color = colorByKey.get(contact.getNumber());
                    } else {
                        color = pickAvatarColor(position);
                        colorByKey.put(contact.getNumber(), color);
                    }
                }
                else {
                    color = pickAvatarColor(position);
                }
            }

            holder.tvUserNameInitial.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            holder.tvUserNameInitial.setVisibility(View.VISIBLE);
            holder.tvUserNameInitial.setText(initials);
        } else {
            holder.tvUserNameInitial.setVisibility(View.GONE);

            holder.ivUserImage.setVisibility(View.VISIBLE);
            ContactImageLoader.loadImage(context, Uri.parse(imagePath), holder.ivUserImage);
        }

        ConversationProvider messagesManager = callbackRef != null ? callbackRef.get() : null;
        if (messagesManager != null) {
            String conversationId = null;
            if (isGroup) {
                conversationId = item.getGroupId();
            } else {
                conversationId = contact.getNumber();
            }

            ChatMessage lastMessage = messagesManager.findConversation(conversationId);

            if (lastMessage != null) {
                if (lastMessage.isCallEvent()) {
                    String senderName = "";
                    if (!lastMessage.isOutgoing()) {
                        if (lastMessage.getContact() != null) {
                            senderName = lastMessage.getContact().getDisplayName();
                        } else {
                            senderName = lastMessage.getLookupName();
                        }
                    }

                    switch (lastMessage.getMessageType()) {
                        // left the group chat
                        case 3:
                            if (lastMessage.isOutgoing()) {
                                holder.tvLastMessage.setText(context.getString(R.string.system_message_you_left_group_chat));
                            } else {
                                holder.tvLastMessage.setText(context.getString(R.string.system_message_user_left_group_chat, senderName));
                            }
                            break;

                        // joined the group chat
                        case 4:
                            if (lastMessage.getContent() != null) {
                                if (lastMessage.getContent().contains(",")) {
                                    String[] participants = lastMessage.getContent().split(",");

                                    if (participants.length > 0) {
                                        StringBuilder joinedUsers = new StringBuilder();
                                        for (String user : participants) {
                                            if (joinedUsers.length() > 0) {
                                                joinedUsers.append(", ");
                                            }

                                            if (user.equals(userSession.getUsername())) {
                                                joinedUsers.append(context.getString(R.string.you));
                                            } else {
                                                try {
                                                    String displayName = contactManager.getContact(user).getDisplayName();
                                                    joinedUsers.append("\"").append(displayName).append("\"");
                                                } catch (ContactManagerException e) {
                                                    joinedUsers.append("\"").append(user).append("\"");
                                                }
                                            }
                                        }

                                        holder.tvLastMessage.setText(context.getString(R.string.system_message_users_joined_group_chat, joinedUsers.toString()));
                                    } else {
                                        holder.tvLastMessage.setText(null);
                                    }
                                } else {
                                    if (lastMessage.getContent().equals(userSession.getUsername())) {
                                        holder.tvLastMessage.setText(context.getString(R.string.system_message_you_joined_group_chat));
                                    } else {
                                        try {
                                            String displayName = contactManager.getContact(lastMessage.getContent()).getDisplayName();
                                            holder.tvLastMessage.setText(context.getString(R.string.system_message_user_joined_group_chat, displayName));
                                        } catch (ContactManagerException e) {
                                            holder.tvLastMessage.setText(context.getString(R.string.system_message_user_joined_group_chat, lastMessage.getContent()));
                                        }
                                    }
                                }
                            }
                            else {
                                holder.tvLastMessage.setText(null);
                            }
                            break;

                        // kicked from the group chat
                        case 5:
                            if (lastMessage.getContent() != null) {
                                if (lastMessage.getContent().equals(userSession.getUsername())) {
                                    holder.tvLastMessage.setText(context.getString(R.string.system_message_you_kicked_from_group_chat));
                                } else {
                                    try {
                                        String displayName = contactManager.getContact(lastMessage.getContent()).getDisplayName();
                                        holder.tvLastMessage.setText(context.getString(R.string.system_message_user_kicked_from_group_chat, displayName));
                                    } catch (ContactManagerException e) {
                                        holder.tvLastMessage.setText(context.getString(R.string.system_message_user_kicked_from_group_chat, lastMessage.getContent()));
                                    }
                                }
                            }
                            else {
                                holder.tvLastMessage.setText(null);
                            }
                            break;

                        // group chat subject changed
                        case 6:
                            if (lastMessage.isOutgoing()) {
                                holder.tvLastMessage.setText(context.getString(R.string.system_message_you_changed_group_chat_subject, lastMessage.getContent()));
                            } else {
                                holder.tvLastMessage.setText(context.getString(R.string.system_message_user_changed_group_chat_subject, senderName, lastMessage.getContent()));
                            }
                            break;

                        default:
                            holder.tvLastMessage.setText(null);
                            break;
                    }
                } else {
                    if (lastMessage.getContent() != null && lastMessage.getContent().length() > 0) {
                        if (lastMessage.isOutgoing()) {
                            holder.tvLastMessage.setText(String.format(context.getString(R.string.message_by_user), lastMessage.getContent()));
                        } else {
                            holder.tvLastMessage.setText(lastMessage.getContent());
                        }
                    } else {
                        holder.tvLastMessage.setText(null);
                    }
                }
            }
            else {
                if (isGroup){
                    if (noName){
                        holder.tvLastMessage.setText(null);
                    }
                    else{
                        holder.tvLastMessage.setText(groupName);
                    }
                }
                else{
                    holder.tvLastMessage.setText(null);
                }

                messagesManager.clearConversation(conversationId);
            }
        }
        else {
            if (isGroup) {
                holder.tvLastMessage.setText(item.getParticipantsJoined());
            } else {
                holder.tvLastMessage.setText(null);
            }
        }

        if (!item.isSeen()) {
            holder.tvUserName.setTypeface(FontProvider.getInstance(context).getBoldTypeface());
            holder.tvUserNumber.setTypeface(FontProvider.getInstance(context).getBoldTypeface());
        } else {
            holder.tvUserName.setTypeface(FontProvider.getInstance(context).getRegularTypeface());
            holder.tvUserNumber.setTypeface(FontProvider.getInstance(context).getRegularTypeface());
        }

        if (item.getUnreadCount() > 0) {
            if (item.getUnreadCount() > 9) {
                holder.tvNewMessagesCount.setText(context.getString(R.string.new_messages_count_more_than_9));
            } else {
                holder.tvNewMessagesCount.setText(String.valueOf(item.getUnreadCount()));
            }

            holder.tvNewMessagesCount.setVisibility(View.VISIBLE);
        } else {
            holder.tvNewMessagesCount.setText(null);
            holder.tvNewMessagesCount.setVisibility(View.GONE);
        }

        if (isGroup) {
            if (typingUsers.containsKey(item.getGroupId()) && typingManager.containsGroup(item.getGroupId())) {
                ArrayList<String> usersIds = typingUsers.get(item.getGroupId());

                if (usersIds != null && usersIds.size() > 0) {
                    holder.tvTyping.setText(context.getString(R.string.typing));
                    holder.tvLastMessage.setVisibility(View.GONE);
                    holder.tvTyping.setVisibility(View.VISIBLE);
                } else {
                    holder.tvTyping.setText(null);
                    holder.tvTyping.setVisibility(View.GONE);
                    holder.tvLastMessage.setVisibility(View.VISIBLE);
                }
            } else {
                holder.tvTyping.setText(null);
                holder.tvTyping.setVisibility(View.GONE);
                holder.tvLastMessage.setVisibility(View.VISIBLE);
            }
        } else {
            if (typingUsers.containsKey(contact.getNumber())) {
                holder.tvTyping.setText(context.getString(R.string.typing));
                holder.tvLastMessage.setVisibility(View.GONE);
                holder.tvTyping.setVisibility(View.VISIBLE);
            } else {
                holder.tvTyping.setText(null);
                holder.tvTyping.setVisibility(View.GONE);
                holder.tvLastMessage.setVisibility(View.VISIBLE);
            }
        }

        holder.itemView.setTag(position);
    }

    // First unused color, otherwise a color chosen by position
    private int pickAvatarColor(int position) {
        for (int colorCode : avatarColors) {
            if (!usedColors.contains(colorCode)) {
                usedColors.add(colorCode);
                return colorCode;
            }
        }

        return avatarColors.get(position % avatarColors.size());
    }

    @Override
    public int getItemCount() {
        return  items.size();
    }

    public List<RoomInfo> getItems(){
        return items;
    }

    public void setItems(List<RoomInfo> newItems){
        usedColors.clear();
        colorByKey.clear();

        removeStaleItems(newItems);
        addNewItems(newItems);
        moveItems(newItems);
    }

    private void removeStaleItems(List<RoomInfo> newItems){
        for (int i = items.size() - 1; i >= 0; i--){
            RoomInfo item = items.get(i);

            if (!newItems.contains(item)) {
                removeItemAt(i);
            }
        }
    }

    private void addNewItems(List<RoomInfo> newItems){
        for (int i = 0, count = newItems.size(); i<count; i++){
            RoomInfo item = newItems.get(i);

            if (!items.contains(item)) {
                insertItem(i, item);
            }
        }
    }

    private void moveItems(List<RoomInfo> newItems) {
        for (int i = newItems.size() - 1; i >= 0; i--) {
            RoomInfo item = newItems.get(i);

            int fromPosition = items.indexOf(item);

            if (fromPosition >= 0 && fromPosition != i) {
                moveItem(fromPosition, i);
            }
        }
    }

    private RoomInfo removeItemAt(int position){
        RoomInfo item = items.remove(position);

        notifyItemRemoved(position);

        return item;
    }

    private void insertItem(int position, RoomInfo item) {
        items.add(position, item);

        notifyItemInserted(position);
    }

    private void moveItem(int fromPosition, int toPosition) {
        final RoomInfo item = items.remove(fromPosition);

        items.add(toPosition, item);

        notifyItemMoved(fromPosition, toPosition);
    }

    public void clearTypingUsers() {
        typingUsers.clear();

        notifyDataSetChanged();
    }

    public synchronized void addTypingUser(String groupId, String userWaId) {
        if (groupId != null) {
            ArrayList<String> userIds = new ArrayList<String>();

            if (typingUsers.containsKey(groupId)) {
                userIds = typingUsers.get(groupId);
                if (userIds != null) {
                    if (!userIds.contains(userWaId)) {
                        userIds.add(userWaId);
                        typingUsers.put(groupId, userIds);
                    }
                } else {
                    userIds = new ArrayList<>();
                    userIds.add(userWaId);
                    typingUsers.put(groupId, userIds);
                }
            } else {
                userIds.add(userWaId);
                typingUsers.put(groupId, userIds);
            }
        }
        else if (userWaId != null) {
            if (!typingUsers.containsKey(userWaId)) {
                typingUsers.put(userWaId, new ArrayList<String>(0));
            }
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public synchronized void removeTypingUser(String groupId, String userWaId) {
        if (groupId != null) {
            if (typingUsers.containsKey(groupId)) {
                ArrayList<String> userIds = typingUsers.get(groupId);
                if (userIds != null && userIds.contains(userWaId)) {
                    userIds.remove(userWaId);
                    typingUsers.put(groupId, userIds);
                }
            }
        }
        else if (userWaId != null) {
            if (typingUsers.containsKey(userWaId)) {
                typingUsers.remove(userWaId);
            }
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    static class MessagesViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.l_mc_iv_image) ImageView ivUserImage;
        @BindView(R.id.l_mc_tv_initials) TextView tvUserNameInitial;
        @BindView(R.id.l_mc_tv_name) TextView tvUserName;
        @BindView(R.id.l_mc_tv_number) TextView tvUserNumber;
        @BindView(R.id.l_mc_tv_time) TextView tvTime;
        @BindView(R.id.l_mc_tv_last_message) TextView tvLastMessage;
        @BindView(R.id.l_mc_tv_new_messages_count) TextView tvNewMessagesCount;
        @BindView(R.id.l_mc_tv_typing) TextView tvTyping;

        final View.OnClickListener clickListener;
        final View.OnLongClickListener longClickListener;


        public MessagesViewHolder(View itemView, View.OnClickListener clickListener,  View.OnLongClickListener longClickListener) {
            super(itemView);

            ButterKnife.bind(this, itemView);

            this.clickListener = clickListener;
            this.longClickListener = longClickListener;

            itemView.setOnClickListener(this.clickListener);
            itemView.setOnLongClickListener(this.longClickListener);

        }
    }
}
