package unnamed;

import java.util.List;

/**
 * Receives loaded lists of rooms.
 */
public interface ContactsCallback
{
    boolean isLoaded();

    void onContactsLoaded(List<RoomInfo> rooms);
}
