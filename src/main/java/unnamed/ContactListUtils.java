/*
 * Filters and orders Contact lists for display. prepareContactList optionally keeps only roster
 * members, then sorts twice, first by display name and then by roster membership. Because
 * Collections.sort is stable, the second pass keeps alphabetical order within each group.
 * removeDuplicates is a separate helper for string lists.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Prepares lists of Contacts for display
 */
public class ContactListUtils
{
	private static final String tag = ContactListUtils.class.getSimpleName();
	private static final Logger logger = new AndroidLogger();

	// Perform preliminary work for displaying a list of Contacts
	public static List<Contact> prepareContactList(List<Contact> contacts, boolean filterOnline)
	{
        // Null input gives a new empty list; otherwise the caller's list is sorted in place,
        // unless filtering made a copy.
        if (contacts == null) return new ArrayList<Contact>();

		if (filterOnline)
        {
            contacts = filterOnline(contacts);
        }

		sortByName(contacts);
		// Example: [Cy (not in roster), ann (in), Bo (in)] becomes [ann, Bo, Cy], with roster
		// members first and names case-insensitive within each group.
		sortByOnlineStatus(contacts);

		return contacts;
	}

	// <editor-fold defaultstate="collapsed" desc="Private">

	private static List<Contact> filterOnline(List<Contact> contacts)
	{
		ArrayList<Contact> onlineContacts = new ArrayList<Contact>();

		for (int i = 0; i < contacts.size(); i++)
		{
			Contact contact = contacts.get(i);
			// Roster membership is what counts as online here.
			if (contact.isInRoster())
            {
                onlineContacts.add(contact);
            }
		}

		return onlineContacts;
	}

	public static synchronized void sortByName(List<Contact> contacts)
	{
		Collections.sort(contacts, new Comparator<Contact>()
		{
			public int compare(Contact lhs, Contact rhs)
			{
				return compareByName(lhs, rhs);
			}
			
			public int compareByName(Contact a, Contact b)
			{
				String aName = a.getDisplayName();
				String bName = b.getDisplayName();

				if (aName != null && bName != null)
				{
					return aName.toLowerCase().compareTo(bName.toLowerCase());
				}
				else // Default: compare as equal
				{
					return 0;
				}
			}
		});
	}
	
	private static synchronized void sortByOnlineStatus(List<Contact> contacts)
	{
		Collections.sort(contacts, new Comparator<Contact>() {
			public int compare(Contact lhs, Contact rhs) {
				
				return compareByOnline(lhs, rhs);
			}
			
			public int compareByOnline(Contact a, Contact b) {
				
				boolean aOnline = a.isInRoster();
				boolean bOnline = b.isInRoster();
				
				if (aOnline == bOnline)
				{
					return 0;
				}
				else // compare by online
				{
					// Returning -1 puts roster members ahead of the rest.
					if (aOnline == true)
					{
						return -1; // a before b
					}
					else
					{
						return 1; // a after b
					}
				}
			}

		});
	}

	// </editor-fold>

	/**
	 * Convenience method to remove all duplicate contacts from a list of members.
	 */
	public static ArrayList<String> removeDuplicates(ArrayList<String> members)
	{
		ArrayList<String> refined = new ArrayList<String>();
		// Keeps the first occurrence of each string in its original order; null or empty input
		// gives an empty list, and contains makes the loop quadratic in size.
		if (members != null && members.size() > 0)
		{
			for (int i = 0; i < members.size(); i++)
			{
				String addr = members.get(i);
				if (!refined.contains(addr))
				{
					refined.add(addr);
				}
			}
		}
		
		return refined;
	}
}
