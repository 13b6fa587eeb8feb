package unnamed;

import java.util.Collection;
import java.util.HashMap;

/**
 * Receives notices of missed calls and delegates them to appropriate notifiers.
 */
public class MissedCallRegistry
{
	private HashMap<String, MissedCallNotifier> notifiers = null;

	/**
	 * Registry for missed call notifications
	 */ 
	public MissedCallRegistry()
	{
		notifiers = new HashMap<String, MissedCallNotifier>();
	}
	
	/**
	 * Creates/updates a notification for the contact's number
	 */
	public void notifyMissedCall(Contact contact)
	{
		MissedCallNotifier notifier = notifiers.get(contact.getNumber());
		
		if (notifier == null)
		{
			notifier = new MissedCallNotifier(contact);
			notifier.show();
			notifiers.put(contact.getNumber(), notifier);
		}
		else
		{
			notifier.show();
		}
	}

	/**
	 * Clears the notifications of all registered notifiers
	 */
	public void clearAll()
	{
		if (notifiers.size() > 0)
		{
			Collection<MissedCallNotifier> notifierCollection = notifiers.values();

			for (MissedCallNotifier notifier : notifierCollection)
			{
				notifier.clear();
			}
		}
	}
}
