/*
 * Keeps one MessageNotifier per conversation, so repeated messages update the same notification
 * and its message count.
 */
package unnamed;

import java.util.HashMap;

public class NotificationRegistry
{

  /**
   * Direct chats are keyed by contact number and groups by group id, in one shared map.
   */
  private HashMap<String, MessageNotifier> notifiers = null;

  public NotificationRegistry()
  {
    notifiers = new HashMap<>();
  }

  public void notifyContact(Contact contact)
  {
    MessageNotifier notifier = notifiers.get(contact.getNumber());
    if (notifier == null)
    {
      notifier = new MessageNotifier(contact);
      notifier.show();
      // The notifier is stored after its first show, so it keeps its count for later calls.
      notifiers.put(contact.getNumber(), notifier);
    }
    else
    {
      notifier.show();
    }
  }

  public void notifyGroup(String id)
  {
    MessageNotifier notifier = notifiers.get(id);
    if (notifier == null)
    {
      notifier = new MessageNotifier(id);
      notifier.show();
      notifiers.put(id, notifier);
    }
    else
    {
      notifier.show();
    }
  }

  /**
   * The notifier stays in the map after cancel with its count reset. An unknown id does nothing.
   */
  public void cancelGroup(String groupId)
  {
    MessageNotifier notifier = notifiers.get(groupId);
    if (notifier != null)
    {
      notifier.cancel();
    }
  }

}
