/*
 * Builds and posts one notification for a group event, either kicked from or added to a group. The
 * constructor injects dependencies and fixes the notification tag. show builds the notification,
 * attaches a tap intent and posts it only if notifications are enabled in settings. Tapping opens
 * the group's chat when the group is still stored, and the root screen otherwise.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.mivetor.anchor.R;
import com.mivetor.anchor.views.sqrActivities.GroupChatActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;

import unnamed.BackupManager.CallLogKind;

import javax.inject.Inject;

/**
 * Posts a notification for a group membership event.
 */
public class GroupNotifier
{
	private final String tag;
	private final String eventType;
	private final String groupId;
	private final String groupName;
	
	@Inject
	Context context;

	@Inject
	SettingsStore settings;

	@Inject
	GroupStore groupRepository;
	
	private NotificationManager notificationManager = null;

	public GroupNotifier(String eventType, String groupId, String groupName)
	{
		ComponentHolder.INSTANCE.getComponent().inject(this);
		
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		this.eventType = eventType;
		this.groupId = groupId;
		this.groupName = groupName;
		// The tag is the group id, or the event type when there is no id; with the fixed id 0 used
		// in show, a newer event for the same group replaces the older notification.
		this.tag = groupId == null ? eventType : groupId;
	}
	
	public void show()
	{
		// Without an event type there is nothing to describe, so nothing is built or posted.
		if (eventType == null) return;
		
		NotificationCompat.Builder builder = buildNotification();
		if (builder != null)
		{
			PendingIntent contentIntent = buildContentIntent();
			builder.setContentIntent(contentIntent);
			
			if (settings.isNotificationsEnabled())
			{
				notificationManager.notify(tag, 0, builder.build());
			}
		}
	}

	private NotificationCompat.Builder buildNotification()
	{
		String ticker = null;
		String detail = null;
		String title = null;
		// The title falls back from the given name to the stored subject and then to the app name;
		// for example, an empty name with id g1 uses the stored subject of g1.
		if (groupName != null && groupName.length() > 0)
		{
			title = groupName;
		}
		else if (groupId != null && groupId.length() > 0)
		{
			title = groupRepository.getSubject(groupId);
		}
		
		if (title == null || title.length() == 0) title = context.getString(R.string.appName);
		
		// Only these two event kinds set detail; any other type leaves it null, so
		// buildNotification returns null and show posts nothing.
		if (eventType.equals(CallLogKind.KICKED_FROM_GROUP.toString()))
		{
			ticker = context.getString(R.string.push_message_kicked_from_group);
			detail = context.getString(R.string.push_message_kicked_from_group);
		}
		else if (eventType.equals(CallLogKind.ADDED_TO_GROUP.toString()))
		{
			ticker = context.getString(R.string.push_message_added_to_group);
			detail = context.getString(R.string.push_message_added_to_group);
		}
		
		NotificationCompat.Builder builder = null;
		if (title != null && detail != null)
		{
			builder = new NotificationCompat.Builder(context)
			.setWhen(System.currentTimeMillis())
			.setDefaults(Notification.DEFAULT_ALL)
			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
			.setSmallIcon(R.drawable.stat_ic_launcher)
			.setAutoCancel(true);
			
			if (ticker != null) builder.setTicker(ticker);
			
			builder.setContentTitle(title);
			builder.setContentText(detail);
		}
		
		return builder;
	}

	private PendingIntent buildContentIntent()
	{
		PendingIntent contentIntent;
		// The group chat opens only if the group still exists locally. A request code derived from
		// the id keeps each group's pending intent separate, and FLAG_UPDATE_CURRENT refreshes its
		// extras.
		if (this.groupId != null && groupRepository.containsGroup(groupId))
		{
			Intent intent = new Intent(context, GroupChatActivity.class);
			intent.putExtra("GroupChatId", groupId);
	
			contentIntent = PendingIntent.getActivity(context, groupId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		else
		{
			Intent intent = new Intent(context, RootActivity.class);
			contentIntent = PendingIntent.getActivity(context, "Root".hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}

		return contentIntent;
	}
}
