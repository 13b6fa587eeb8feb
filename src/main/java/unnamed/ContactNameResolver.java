/*
 * Attaches Contact objects to RoomInfo rows and turns lists of ids into contacts and comma-joined
 * names, using the injected ContactManager. A lookup that throws ContactManagerException falls
 * back to getContactOrUnknown and marks that contact unknown. prepareContacts resolves first and
 * then sorts the same list with the newest start time first, so it changes the caller's list in
 * place.
 */
package unnamed;

import android.content.Context;

import com.mivetor.anchor.R;
import com.mivetor.anchor.messagingPresence.exception.ContactManagerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

/**
 * Sets/updates display names for RoomInfo objects
 */
public class ContactNameResolver {

    @Inject
    ContactManager contactRepository;
    @Inject
    Context context;

    public ContactNameResolver(){

        // Fills contactRepository and context; every lookup below depends on them.
        ComponentHolder.INSTANCE.getComponent().inject(this);
    }

    public List<RoomInfo> prepareContacts(List<RoomInfo> rooms) {

        resolveContacts(rooms);
        sortByTime(rooms);
        return rooms;
    }
    private synchronized void sortByTime(List<RoomInfo> rooms)
    {
        Collections.sort(rooms, new Comparator<RoomInfo>()
        {
            public int compare(RoomInfo lhs, RoomInfo rhs)
            {
                return compareRooms(lhs, rhs);
            }

            public int compareRooms(RoomInfo a, RoomInfo b)
            {
                // Descending by start time: rooms starting at 5, 9 and 7 come out as 9, 7, 5, and
                // equal times keep their order.
                if (a.getStartTime() < b.getStartTime())
                {
                    return 1; // a after b
                }
                else if (a.getStartTime() > b.getStartTime())
                {
                    return -1; // a before b
                }
                else // compare as equal
                {
                    return 0;
                }
            }
        });
    }
    private synchronized void resolveContacts(List<RoomInfo> rooms)
    {
        for (int i = 0; i < rooms.size(); i++)
        {
            RoomInfo room = rooms.get(i);

            // Rooms whose participants are already loaded keep their current contact; only the
            // others get a lookup by identifier.
            if (!room.isParticipantsLoaded())
            {
                Contact contact;
                try
                {
                    contact = contactRepository.getContact(room.getIdentifier());
                }
                catch (ContactManagerException e)
                {
                    contact = contactRepository.getContactOrUnknown(room.getIdentifier());
                    // The fallback contact is flagged unknown before it is attached to the room.
                    contact.setUnknown(true);
                }
                room.setContact(contact);

            }

        }
    }


    /**
     * Resolves ids to the contacts associated with those ids.
     */
    public ArrayList<Contact> resolveContactList(ArrayList<String> usernames)
    {
        // The result holds one contact per id in the same order, duplicates included; usernames
        // must not be null.
        ArrayList<Contact> contacts = new ArrayList<Contact>();

        for (int i = 0; i < usernames.size(); i++)
        {
            Contact contact;
            try
            {
                contact = contactRepository.getContact(usernames.get(i));
            }
            catch (ContactManagerException e)
            {
                contact = contactRepository.getContactOrUnknown(usernames.get(i));
                contact.setUnknown(true);

                // If the fallback carries the localized unknown label, the raw id is shown
                // instead, so an unknown number appears as that number.
                if (contact.getDisplayName().equals(context.getString(R.string.unknown)))
                {
                    contact.setDisplayName(usernames.get(i)); // Use number/id as display name
                    contact.setUnknown(true);
                }
            }

            contacts.add(contact);
        }

        return contacts;
    }

    /**
     * Builds a string containing names of participants in a mchat thread, where each name is separated by a comma.
     */
    public String buildDisplayName(ArrayList<String> participants)
    {
        String display = "";

        // Null or empty participants give an empty string without any lookup.
        if (participants != null && participants.size() > 0)
        {
            ArrayList<Contact> contacts = resolveContactList(participants);

            ArrayList<String> names = new ArrayList<String>();
            for (int i = 0; i < contacts.size(); i++)
            {
                names.add(contacts.get(i).getDisplayName());
            }

            display = joinNames(names);
        }

        return display;
    }

    /**
     * Joins the names, separated by commas.
     */
    public String joinNames(ArrayList<String> names)
    {
        StringBuilder list = new StringBuilder("");

        // A separator follows every name but the last: [Ann, Bo, Cy] gives "Ann, Bo, Cy", a single
        // name gives just that name, and no names give "".
        for (int i = 0; i < names.size(); i++)
        {
            list.append(names.get(i));

            if (i < names.size() - 1)
            {
                list.append(", ");
            }
        }
        return list.toString();
    }

    /**
     * Joins exactly as joinNames does, but is static and accepts null: null or empty input returns
     * "".
     */
    public static String joinNamesSafe(ArrayList<String> names)
    {
        String list = "";

        if (names != null && names.size() > 0)
        {
            StringBuilder builder = new StringBuilder("");

            for (int i = 0; i < names.size(); i++)
            {
                builder.append(names.get(i));

                if (i < names.size() - 1)
                {
                    builder.append(", ");
                }
            }

            list = builder.toString();
        }
        return list;
    }

}
