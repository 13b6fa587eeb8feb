/*
 * Keeps one missed-call notification for a single contact and counts how many calls it covers.
 * Each show raises the count and reposts under a tag made of the contact's number plus " CALL",
 * replacing the earlier notification; clear resets the count and cancels that same tag. Posting is
 * skipped while notifications are disabled, but the count still rises.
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
import com.mivetor.anchor.views.sqrActivities.RootActivity;

import javax.inject.Inject;

/**
 * Posts a notification of one or more missed calls.
 */
public class MissedCallNotifier
{
	@Inject
	Context context;

	@Inject
	SettingsStore settings;
	
	private NotificationManager notificationManager = null;

	private Contact contact = null;
	
	private int missedCount = 0;

	public MissedCallNotifier(Contact contact)
	{
		ComponentHolder.INSTANCE.getComponent().inject(this);
		
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.contact = contact;
	}
	
	public void show()
	{
		// Counted before building, so the very first call already sees a count of 1 and gets the
		// single-call title.
		missedCount++;
		
		NotificationCompat.Builder builder = buildNotification();
		PendingIntent contentIntent = buildContentIntent();
		builder.setContentIntent(contentIntent);
		if (settings.isNotificationsEnabled())
		{
			notificationManager.notify(contact.getNumber() + " CALL", 0, builder.build());
		}
	}

	private NotificationCompat.Builder buildNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setWhen(System.currentTimeMillis())
            .setDefaults(Notification.DEFAULT_ALL)
			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
			.setSmallIcon(R.drawable.stat_ic_launcher)
			.setAutoCancel(true)
			.setTicker(context.getString(R.string.missedCallTicker));

		
		if (missedCount > 1)
		{
			// From the second call on, the title is the multi-call text formatted with the count,
			// for example 3 after three calls.
			builder.setContentTitle(context.getString(R.string.multiMissedCallDesc, missedCount));
			builder.setContentText(contact.getDisplayName());
		}
		else
		{
			builder.setContentTitle(context.getString(R.string.missedCallTitle));
			builder.setContentText(contact.getDisplayName());
		}

		return builder;
	}

	private PendingIntent buildContentIntent()
	{
		Intent intent = new Intent(context, RootActivity.class);
		intent.putExtra("MISSED_CALL", true); // marks the launch as coming from a missed call notification

		// Request code 0 and an identical intent are used for every contact, so all missed-call
		// notifications resolve to the same launch.
		PendingIntent pendIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		return pendIntent;
	}
	
	public void clear()
	{
		missedCount = 0; // reset the missed count
		// Tag and id must match those used in show for the cancel to reach that notification.
		notificationManager.cancel(contact.getNumber() + " CALL", 0);
	}
	
}
