/*
 * Shows and clears one status-bar notification for a single conversation, which is either a direct
 * chat with a contact or a group chat. Each show call counts one more message, builds the text
 * from that count, wakes the screen briefly and posts under a tag tied to the conversation, so
 * repeated calls replace the same notification. cancel removes the notification and restarts the
 * count. Each constructor injects the context, group store and settings before using them.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.mivetor.anchor.R;
import com.mivetor.anchor.views.sqrActivities.ChatRoomActivity;
import com.mivetor.anchor.views.sqrActivities.GroupChatActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;

public class MessageNotifier
{

  /**
   * The injector fills these three fields, and they have package access so that it can set them.
   */
  Context context;
  GroupStore conversations;
  SettingsStore settings;

  private NotificationManager   notificationManager = null;
  private PowerManager.WakeLock wakeLock            = null;

  private Contact contact      = null;
  /**
   * isGroupChat decides whether each branch below uses groupChatId or contact. Each constructor
   * sets only its own one of the two.
   */
  private boolean isGroupChat  = false;
  private String  groupChatId;
  private int     messageCount = 0;

  public MessageNotifier(String groupChatId)
  {
    // Injection must come first, because the next lines already read context.
    ComponentHolder.INSTANCE.getComponent().inject(this);
    this.notificationManager = (NotificationManager) context.getSystemService
        (Context.NOTIFICATION_SERVICE);
    // The flags let acquiring the lock turn the screen on, not only keep it on.
    this.wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock
        (PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ExampleNotificationWakeLock");
    this.groupChatId = groupChatId;
    isGroupChat = true;
  }

  public MessageNotifier(Contact contact)
  {
    ComponentHolder.INSTANCE.getComponent().inject(this);
    this.notificationManager = (NotificationManager) context.getSystemService(Context
        .NOTIFICATION_SERVICE);
    this.wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock
        (PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ExampleNotificationWakeLock");
    this.contact = contact;
  }

  public void show()
  {
    // The count goes up before the notification is built, so the first call shows the
    // single-message text and the second call shows the count 2.
    messageCount++;
    NotificationCompat.Builder builder = buildNotification();
    builder.setContentIntent(buildContentIntent());
    if (wakeLock != null)
    {
      // Releasing a lock that is still held keeps at most one acquisition outstanding, so each
      // message restarts the five-second timeout.
      if (wakeLock.isHeld())
      {
        wakeLock.release();
      }
      wakeLock.acquire(5000);
    }
    // The screen is woken even when notifications are turned off; only posting the notification
    // depends on the setting.
    if (settings.isNotificationsEnabled())
    {
      if (isGroupChat)
      {
        // The tag and id 0 together identify the notification. Posting again with the same pair
        // replaces it, and cancel uses the same pair.
        notificationManager.notify(groupChatId, 0, builder.build());
      }
      else
      {
        // The contact tag is the number followed by " MESSAGE", for example "123 MESSAGE", and
        // cancel builds the same string.
        notificationManager.notify(contact.getNumber() + " MESSAGE", 0, builder.build());
      }
    }
  }

  private NotificationCompat.Builder buildNotification()
  {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setWhen
        (System.currentTimeMillis())
        .setDefaults(Color.WHITE)
        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                        R.mipmap.ic_launcher)) // large_icon
        .setSmallIcon(R.drawable.stat_ic_launcher)                       // small icon
        .setAutoCancel(true).setTicker(context.getString(R.string.newMessageTicker));
    if (isGroupChat)
    {
      builder.setContentTitle(conversations.getSubject(groupChatId));
    }
    else
    {
      builder.setContentTitle(contact.getDisplayName());
    }
    if (messageCount > 1)
    {
      // The count is passed as the format argument of the multi-message text.
      builder.setContentText(context.getString(R.string.multiMessageDesc, messageCount));
    }
    else
    {
      builder.setContentText(context.getString(R.string.newMessageDesc));
    }
    return builder;
  }

  private PendingIntent buildContentIntent()
  {
    PendingIntent result;
    // The request code comes from the conversation id's hash, so each conversation keeps its own
    // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras on an existing one; FLAG_IMMUTABLE is
    // required from Android 12 on.
    if (isGroupChat)
    {
      // A group that is no longer in the store opens the root screen instead of a group chat.
      if (conversations.containsGroup(groupChatId))
      {
        Intent intent = new Intent(context, GroupChatActivity.class);
        intent.putExtra("GroupChatId", groupChatId);
        result = PendingIntent.getActivity(context, groupChatId.hashCode(), intent, PendingIntent
            .FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      }
      else
      {
        Intent intent = new Intent(context, RootActivity.class);
        result = PendingIntent.getActivity(context, "Root".hashCode(), intent, PendingIntent
            .FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      }
    }
    else
    {
      Intent intent = new Intent(context, ChatRoomActivity.class);
      intent.putExtra(Contact.ContactField.NAME.toString(), contact.getDisplayName());
      intent.putExtra(Contact.ContactField.NUMBER.toString(), contact.getNumber());
      intent.putExtra("SHOW_PIN_IF_NEEDED", true);
      result = PendingIntent.getActivity(context, contact.hashCode(), intent, PendingIntent
          .FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    return result;
  }

  public void cancel()
  {
    // Resetting the count means the next show after a cancel starts again from one message.
    messageCount = 0;
    if (isGroupChat)
    {
      notificationManager.cancel(groupChatId, 0);
    }
    else
    {
      notificationManager.cancel(contact.getNumber() + " MESSAGE", 0);
    }
  }

}
