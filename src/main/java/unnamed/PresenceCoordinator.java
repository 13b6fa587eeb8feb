/*
 * Keeps contacts' presence status and roster flags in step with the messaging service and tells
 * listeners when they change. On construction it registers itself as the presence listener and
 * sends the service the numbers of all stored contacts. Presence callbacks update one contact's
 * status and notify status listeners. refresh reloads contacts and the roster, and applyPresence
 * marks roster membership on a given list and then notifies contact listeners.
 */
package unnamed;

import com.mivetor.anchor.messagingPresence.exception.ContactManagerException;
import com.mivetor.anchor.messagingPresence.MessagingFacade;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Keeps the presence status of the stored Contacts up to date from
 * presence callbacks and notifies registered listeners of changes.
 */
public class PresenceCoordinator implements PresenceListener
{
	private final String tag = getClass().getSimpleName();
	private final Logger logger = new AndroidLogger();
	
	@Inject
	MessagingFacade presenceService;

	@Inject
	ContactManager contactRepository;
	
	@Inject
	SettingsStore settings;
	
	private ArrayList<StatusListener> statusListeners = new ArrayList<StatusListener>();
	private ArrayList<ContactListener> contactListeners = new ArrayList<ContactListener>();

	
	// <editor-fold defaultstate="collapsed" desc="Constructor/Setup/Teardown">
	public PresenceCoordinator()
	{
		// Injection has to precede the two service calls, which use presenceService and
		// contactRepository.
		ComponentHolder.INSTANCE.getComponent().inject(this);
		
		presenceService.setPresenceListener(this);
		presenceService.setContactList(buildContactNames());
	}
	
	private ArrayList<String> buildContactNames()
	{
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<Contact> contacts = contactRepository.getContacts();
		for (int i = 0; i < contacts.size(); i++)
		{
			// The service is keyed by contact number, not by display name.
			names.add(contacts.get(i).getNumber());
		}
		
		return names;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Listener Management">
	// Handle status listeners
	synchronized public void addStatusListener(StatusListener listener)
	{
		statusListeners.add(listener);
	}

	synchronized public void removeStatusListener(StatusListener listener)
	{
		statusListeners.remove(listener);
	}
	
	// Handle contact listeners
	synchronized public void addContactListener(ContactListener listener)
	{
		contactListeners.add(listener);
	}

	synchronized public void removeContactListener(ContactListener listener)
	{
		contactListeners.remove(listener);
	}
	

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Presence Callbacks">
	@Override
	public void onPresenceChanged(String address, PresenceTypes.Status status)
	{
		Contact contact;
		try
		{
			// Unknown addresses, whether returned as null or thrown, are ignored and notify no
			// one.
			contact = contactRepository.getContact(address);
			if (contact == null) return;
		}
		catch (ContactManagerException e)
		{
			return;
		}
		
		switch (status)
		{
			case OFFLINE:
				contact.setStatus(Contact.PresenceStatus.OFFLINE);
				break;
			case ONLINE:
				contact.setStatus(Contact.PresenceStatus.ONLINE);
				break;
            // Every status other than ONLINE is stored as OFFLINE.
            default:
                contact.setStatus(Contact.PresenceStatus.OFFLINE);
                break;
		}
		
		notifyStatusListeners();
	}

	// </editor-fold>

	public void refreshAsync(final boolean async)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				// Runs refresh on a new thread at background priority, passing the flag through
				// unchanged.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				refresh(async);
			}
		}).start();
	}
	
	public void refresh(boolean async)
	{
		// A reload happens when async is true or the repository reports a connection; the roster
		// update and status notification below run in every case.
		if (async || ((contactRepository != null) && contactRepository.isConnected()))
		{
			contactRepository.reload();
			
			presenceService.setContactList(buildContactNames());
		}
		
		presenceService.updateRoster(buildContactNames());
        notifyStatusListeners();
	}
	
	public List<Contact> applyPresence(List<Contact> contacts)
	{
        // Null input returns null and notifies no one; otherwise the same list comes back with
        // each contact's roster flag set.
        if (contacts == null) return null;

		// Apply roster membership to every contact
		for (int i = 0; i < contacts.size(); i++)
        {
            String username = contacts.get(i).getNumber();

			// Membership is checked against the configured XMPP domain, with one service query per
			// contact.
			boolean isInRoster = presenceService.isInRoster(username, settings.getXmppDomain());

			contacts.get(i).setInRoster(isInRoster);
        }
		
		notifyContactListeners();
	
		return contacts;
	}

	// <editor-fold defaultstate="collapsed" desc="Listener Updates">
	synchronized public void notifyStatusListeners()
	{
		// Listeners that are null or not yet loaded are skipped; the lock is the same one used by
		// add and remove, so those calls wait until the loop ends.
		if (!statusListeners.isEmpty())
		{
			for(StatusListener listener : statusListeners)
			{
				if (listener != null && listener.isLoaded()) listener.onStatusChanged();
			}
		}
	}
	synchronized public void notifyContactListeners()
	{
		if (!contactListeners.isEmpty())
		{
			for(ContactListener listener : contactListeners)
			{
				if (listener != null && listener.isLoaded()) listener.onContactsChanged();
			}
		}
	}
	// </editor-fold>
}
