/*
 * Keeps chat messages, queued call history entries and log events in one SQLite file per owner
 * through ORMLite, shared as a single process-wide helper that getInstance builds and close
 * resets. Each data method first checks isOpen, and on a closed database it returns its default
 * (empty list, false, null or no effect) without touching the tables. Queries go through DAOs that
 * the private getters create on first use; clearMessages, clearQueuedEntries and close set them
 * back to null, so the next getter call builds new ones. Most errors are reported to Crashlytics
 * and swallowed, but several methods let a SQLException from building a DAO or query reach the
 * caller.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class handles the storage of chat messages.
 *
 */
public class MessageDatabaseHelper extends OrmLiteSqliteOpenHelper {

  private final String logTag = getClass().getSimpleName();
  private final Logger logger = new AndroidLogger();

  /**
   * Each checked Dao throws SQLException, while its RuntimeExceptionDao twin wraps it in an
   * unchecked exception; both are created by their getters on first use.
   */
  private Dao<Message2, Integer> messageDao = null;
  private RuntimeExceptionDao<Message2, Integer> messageRuntimeDao = null;

  /**
   * DAOs for the CallHistoryEntry table that the queue methods read and write.
   */
  private Dao<CallHistoryEntry, Integer> queueDao = null;
  private RuntimeExceptionDao<CallHistoryEntry, Integer> queueRuntimeDao = null;

  /**
   * DAOs for the LogMessageEntry table used by the event methods.
   */
  private Dao<LogMessageEntry, Integer> eventDao = null;
  private RuntimeExceptionDao<LogMessageEntry, Integer> eventRuntimeDao = null;

  /**
   * Shared by getInstance and peekInstance; close sets it back to null.
   */
  private static MessageDatabaseHelper instance = null;

  /**
   * Package-private so the members injector can assign it during construction; only
   * getChatSummaries reads it, for group subjects and members.
   */
  GroupStore groupStore;

  /**
   * Private constructor; use getInstance to obtain the single instance of the database.
   *
   * @param context the application context
   * @param key the encryption key; the plain SQLite database does not use it
   * @param owner suffix of the database file name
   */
  private MessageDatabaseHelper(Context context, final String key, String owner) {

    // One file per owner: owner "x" gives sqrDatabaseEnc_x.db. Schema version 12 is passed here,
    // so an existing file with a lower version goes through onUpgrade when it is first opened.
    super(context, "sqrDatabaseEnc_" + owner + ".db", null, 12);

    // Injection runs inside the constructor, so every instance that getInstance hands out already
    // has groupStore set.
    ComponentHolder.INSTANCE.getComponent().inject(this);

    // try to open database, retry after a short delay on failure
    try {
      // Opening here runs onCreate or onUpgrade right away rather than on the first query.
      getReadableDatabase();
    } catch (Exception e) {
      // The retry runs once, 300 ms later, on the Timer's own thread; the constructor does not
      // wait for it, so the instance can be returned before the database has opened.
      final Timer timer = new Timer();
      timer.schedule(new TimerTask() { // just do it again...
        @Override public void run() {
          try {
            getReadableDatabase();
          } catch (Exception e2) {
            if (e2 != null) Crashlytics.logException(e2);
          } finally {
            // Cancelling in finally ends the Timer thread after this single attempt, whether or
            // not it succeeded.
            timer.cancel();
          }
        }
      }, 300);
    }
  }

  /**
   * Only the first call's context, key and owner take effect; later calls return the same helper
   * even with a different owner, until close resets it. The lock keeps two threads from each
   * building a helper.
   */
  synchronized static public MessageDatabaseHelper getInstance(Context context, final String key, String owner) {
    if (instance == null) {
      instance = new MessageDatabaseHelper(context, key, owner);
    }

    return instance;
  }

  /**
   * Returns the current helper without creating one; null before the first getInstance or after
   * close.
   */
  synchronized static public MessageDatabaseHelper peekInstance() {
    return instance;
  }

  /**
   * Tables are created one at a time; a failure is logged and swallowed, so tables created before
   * it remain and the later ones are missing.
   */
  @Override public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
    try {
      logger.info(MessageDatabaseHelper.class.getName(), "onCreate");
      TableUtils.createTable(connectionSource, Message2.class);
      TableUtils.createTable(connectionSource, CallHistoryEntry.class);
      TableUtils.createTable(connectionSource, LogMessageEntry.class);
    } catch (Exception e) {
      if (e != null) Crashlytics.logException(e);
    }
  }

  /**
   * Writes a single log event to the database
   *
   * @param event a log event
   */
  public void saveEvent(LogEvent event) {
    // Only SQLiteException is caught, so an unchecked exception from the runtime DAO reaches the
    // caller. The stored time is the moment of saving, taken from the system clock rather than
    // from the event.
    if (isOpen()) {
      try {
        getEventRuntimeDao().create(
            new LogMessageEntry(event.getTitle(), event.getMessage(), System.currentTimeMillis(), event.isSeen()));
      } catch (SQLiteException e) {
        if (e != null) Crashlytics.logException(e);
      }
    }
  }

  /**
   * Loads the stored log events from the local database.
   */
  public ArrayList<LogEvent> loadEvents() throws SQLException {
    ArrayList<LogEvent> list = new ArrayList<>();
    // A closed database yields an empty list; a SQLException from building the DAO or the query
    // goes to the caller, while a SQLiteException is only logged.
    if (isOpen()) {
      try {
        PreparedQuery<LogMessageEntry> preparedQuery = getEventDao().queryBuilder().prepare();

        // Reading the eventDao field directly works only because getEventDao on the line above has
        // just filled it.
        ArrayList<LogMessageEntry> messages = (ArrayList<LogMessageEntry>) eventDao.query(preparedQuery);

        int count = messages.size();
        for (int i = 0; i < count; i++) {
          LogEvent event = messages.get(i).toLogEntry();
          list.add(event);
        }
      } catch (SQLiteException e) {
        if (e != null) Crashlytics.logException(e);
      }
    }
    return list;
  }

  /**
   * Deletes all the stored log events from the database
   */
  public boolean clearEvents() throws SQLException {
    // Returns true once the delete has run, however many rows it removed; false when the database
    // is closed or a SQLiteException occurs.
    if (isOpen()) {
      try {
        getEventDao().deleteBuilder().delete();
        return true;
      } catch (SQLiteException e) {
        if (e != null) Crashlytics.logException(e);
      }
    }
    return false;
  }

  /**
   * Writes a single chat message to the database
   *
   * @param message a chat message
   */
  public void saveMessage(ChatMessage message) {
    if (isOpen()) {
      try {
        // The message is copied field by field into a new Message2 row, and that row object is not
        // kept, so the id assigned on insert is not returned.
        getMessageRuntimeDao().create(
            new Message2(message.getAddress(), message.getLookupName(), message.getContent(),
                message.getTimestampValue(), message.isOutgoing(), message.isDelivered(),
                message.getDeliveryTimestamp(), message.getPacketId(), message.isSeen(), message.isGroupMessage(),
                message.getMessageType()));
      } catch (SQLiteException e) {
        if (e != null) Crashlytics.logException(e);
      }
    }
  }

  /**
   * A null packetId gives false without a query; otherwise the result is true only when a group
   * message with that packet id exists. Any exception is logged and gives false.
   */
  public boolean isGroupMessageStored(String packetId) {
    boolean isStored = false;
    if (packetId != null) {
      if (isOpen()) {
        try {
          QueryBuilder<Message2, Integer> queryBuilder = getMessageDao().queryBuilder();
          queryBuilder.where()
              .eq("MessagePacketId", packetId)
              .and()
              .eq("IsGroupMessage", true);
          // Only existence matters, so one row is enough.
          queryBuilder.limit((long) 1);
          PreparedQuery<Message2> prepare = queryBuilder.prepare();
          ArrayList<Message2> list = (ArrayList<Message2>) messageDao.query(prepare);
          isStored = list.size() > 0;
        } catch (Exception e) {
          if (e != null) Crashlytics.logException(e);
        }
      }
    }

    return isStored;
  }

  /**
   * Deletes group chat messages of type 2 that were stored without a packet id.
   */
  public void removeOrphanGroupMessages() {
    if (isOpen()) {
      try {
        DeleteBuilder<Message2, Integer> deleteBuilder = getMessageDao().deleteBuilder();
        // The builder joins clauses left to right, so this reads (packet id null or empty) and
        // group message and type 2; non-group rows without a packet id are kept.
        deleteBuilder
            .where().isNull("MessagePacketId").or().eq("MessagePacketId", "").and()
            .eq("IsGroupMessage", true).and()
            .eq("MessageType", 2);
        deleteBuilder.delete();
      } catch (SQLException | SQLiteException e) {
        if (e != null) Crashlytics.logException(e);
      }
    } else {
      logger.info(logTag, "removeGroupChatMessagesInDatabaseWithoutId() database is closed");
    }
  }

  /**
   * Returns an empty list both when the database is closed and when the query fails, so the caller
   * sees the same result as when nothing matches.
   */
  public List<ChatMessage> getUndeliveredMessages() {
    List<ChatMessage> chatMessages = new ArrayList<>();
    if (isOpen()) {
      try {
        QueryBuilder<Message2, Integer> queryBuilder = getMessageDao().queryBuilder();
        // Only outgoing messages whose DeliveryStatus is false; each result has its contact
        // resolved before it is returned.
        queryBuilder.where().eq("DeliveryStatus", false).and().eq("g", true);
        PreparedQuery<Message2> prepare = queryBuilder.prepare();
        // The messageDao field is read directly; getMessageDao above has already set it.
        ArrayList<Message2> list = (ArrayList<Message2>) messageDao.query(prepare);
        for (int i = 0; i < list.size(); i++) {
          ChatMessage chatMessage = list.get(i).toChatMessage();
          chatMessage.resolveContact();
          chatMessages.add(chatMessage);
        }
      } catch (SQLException | SQLiteException e) {
        if (e != null) Crashlytics.logException(e);
      }
    } else {
      logger.info(logTag, "getNotDeliveredMessages() database is closed");
    }
    return chatMessages;
  }

  /**
   * Every row with this packet id is updated, so duplicate rows are all marked; a closed database
   * or any exception leaves the rows unchanged.
   */
  public void markDelivered(String id, long deliveryTimestamp) {
    if (isOpen()) {
      try {
        UpdateBuilder<Message2, Integer> updateBuilder = getMessageDao().updateBuilder();
        updateBuilder.where().eq("MessagePacketId", id);
        updateBuilder.updateColumnValue("DeliveryStatus", true);
        updateBuilder.updateColumnValue("DeliveryTimestamp", deliveryTimestamp);
        updateBuilder.update();
      } catch (Exception e) {
        if (e != null) Crashlytics.logException(e);
      }
    }
  }

  /**
   * Only the first matching row is checked; no match, a closed database or a failed query gives
   * false.
   */
  public boolean isDelivered(String msgId) {
    boolean delivered = false;
    if (isOpen()) {
      try {
        QueryBuilder<Message2, Integer> queryBuilder = getMessageDao().queryBuilder();
        queryBuilder.where().eq("MessagePacketId", msgId);
        queryBuilder.limit((long) 1);
        PreparedQuery<Message2> prepare = queryBuilder.prepare();
        ArrayList<Message2> list = (ArrayList<Message2>) messageDao.query(prepare);
        if (list.size() > 0) {
          Message2 m = list.get(0);
          // Delivery is judged by DeliveryTimestamp, not DeliveryStatus: after markDelivered(id,
          // 0) the status is true but this returns false, while a timestamp of 1500 gives true.
          delivered = (m.getDeliveryTimestamp() > 0);
        }
      } catch (Exception e) {
        if (e != null) Crashlytics.logException(e);
      }
    }
    return delivered;
  }

  /**
   * Loads chat messages from the local database for a single chat.
   *
   * @param id id of the chat
   * @return a list with all messages of the given chat
   */
  public ArrayList<ChatMessage> getMessagesByChat(String id) throws SQLException {
    ArrayList<ChatMessage> list = new ArrayList<>();
    if (isOpen()) {
      try {
        QueryBuilder<Message2, Integer> queryBuilder = getMessageDao().queryBuilder();
        // No ordering is set, so the messages come back in whatever order the database returns
        // them, each with its contact resolved below.
        queryBuilder.where().eq("ChatID", id);
        PreparedQuery<Message2> prepare = queryBuilder.prepare();
        ArrayList<Message2> messages = (ArrayList<Message2>) messageDao.query(prepare);

        int count = messages.size();
        for (int i = 0; i < count; i++) {
          ChatMessage message = messages.get(i).toChatMessage();
          message.resolveContact();
          list.add(message);
        }
      } catch (SQLiteException e) {
        if (e != null) Crashlytics.logException(e);
      }
    }
    return list;
  }

  /**
   * Picks the newest message of the chat by Timestamp, or null when the chat has none, the
   * database is closed or the query fails; unlike getMessagesByChat it does not call
   * resolveContact.
   */
  public ChatMessage getLastMessage(String id) {
    ChatMessage lastMessage = null;
    if (isOpen()) {
      try {
        QueryBuilder<Message2, Integer> queryBuilder = getMessageDao().queryBuilder();
        queryBuilder.where().eq("ChatID", id);
        queryBuilder.orderBy("Timestamp", false);
        queryBuilder.limit((long) 1);
        PreparedQuery<Message2> prepare = queryBuilder.prepare();
        ArrayList<Message2> list = (ArrayList<Message2>) messageDao.query(prepare);
        if (list.size() > 0)
          lastMessage = list.get(0).toChatMessage();
      } catch (Exception e) {
        if (e != null) Crashlytics.logException(e);
      }
    }
    return lastMessage;
  }

  /**
   * Returns a summary of all distinct chats saved in the local database.
   *
   * @return a list with all chat summaries
   */
  public List<RoomInfo> getChatSummaries() throws SQLException {
    List<RoomInfo> roomInfos = new ArrayList<>();
    if (isOpen()) {
      try {
        // get distinct ChatIds
        List<Message2> messages =
            getMessageDao().queryBuilder().selectColumns("ChatID").distinct().query();

        // for each chat:
        for (int i = 0; i < messages.size(); ++i) {
          // get the most recent message
          QueryBuilder<Message2, Integer> queryBuilder = getMessageDao().queryBuilder();
          // The distinct rows carry only ChatID, so getChatId is the only field read from them.
          // Each chat adds two queries, so 3 chats cost 1 + 3 × 2 = 7 queries.
          queryBuilder.where().eq("ChatID", messages.get(i).getChatId());
          // The query prepared here is discarded; the ordering stays on the builder and takes
          // effect in the prepare below. queryForFirst adds the limit of 1 itself.
          queryBuilder.orderBy("Timestamp", false).prepare();

          PreparedQuery<Message2> preparedQuery = queryBuilder.prepare();
          Message2 latest = getMessageDao().queryForFirst(preparedQuery);

          // get the number of unread messages
          queryBuilder = getMessageDao().queryBuilder();
          queryBuilder.where().eq("ChatID", messages.get(i).getChatId()).and()
              .eq("MessageSeen", false);

          PreparedQuery<Message2> unreadMessageQuery = queryBuilder.prepare();

          preparedQuery = queryBuilder.prepare();
          // The unread count is the size of this list of all unread rows of the chat; a null list
          // counts as 0.
          List<Message2> unreadMessages = getMessageDao().query(preparedQuery);

          // Group chats take their subject and members from groupStore; other chats use the
          // shorter RoomInfo form without them.
          if (latest.isGroupMessage()) {

            String subject;
            ArrayList<String> members = new ArrayList<>();
            subject = groupStore.getSubject(latest.getChatId());
            if (groupStore.getMembers(latest.getChatId()) != null) {
              members = groupStore.getMembers(latest.getChatId());
              // An empty subject with at least one member is replaced by a name built from the
              // members and stored back in groupStore, so later calls reuse it; with no members
              // the subject stays as groupStore returned it.
              if (members.size() > 0 && subject.equals("")) {
                subject = new ContactNameResolver().buildDisplayName(members);
                groupStore.setSubject(latest.getChatId(), subject);
              }
            }
            // create a room-info entry
            roomInfos.add(new RoomInfo(latest.getChatId(), subject, members, latest.isSeen(),
                latest.getTimestamp(),
                (unreadMessages != null) ? unreadMessages.size() : 0L));
          } else {
            roomInfos.add(new RoomInfo(latest.getChatId(), latest.isSeen(), latest.getTimestamp(),
                (unreadMessages != null) ? unreadMessages.size() : 0L));
          }
        }
      } catch (SQLiteException e) {
        if (e != null) Crashlytics.logException(e);
      }
    }
    return roomInfos;
  }

  /**
   * Deletes all messages associated to the given chat id.
   *
   * @param id id of the chat
   */
  public boolean deleteChat(String id) throws SQLException {
    // Removes every row with this ChatID, group or not, and returns true even when none matched;
    // false only when the database is closed or a SQLiteException occurs.
    if (isOpen()) {
      try {
        DeleteBuilder<Message2, Integer> deleteBuilder = getMessageDao().deleteBuilder();
        deleteBuilder.where().eq("ChatID", id);
        deleteBuilder.delete();
        return true;
      } catch (SQLiteException e) {
        if (e != null) Crashlytics.logException(e);
      }
    }
    return false;
  }

  /**
   * Deletes all messages associated to the given group chat id.
   *
   * @param id id of the chat
   */
  public boolean deleteGroupChat(String id) throws SQLException {
    if (isOpen()) {
      try {
        DeleteBuilder<Message2, Integer> deleteBuilder = getMessageDao().deleteBuilder();
        // Unlike deleteChat, rows with this ChatID that are not flagged as group messages are
        // kept.
        deleteBuilder.where()
            .eq("IsGroupMessage", true)
            .and()
            .eq("ChatID", id);
        deleteBuilder.delete();
        return true;
      } catch (SQLiteException e) {
        if (e != null) Crashlytics.logException(e);
      }
    }
    return false;
  }

  /**
   * Deletes all locally stored chats.
   */
  public void clearMessages() {
    if (isOpen()) {
      try {
        TableUtils.clearTable(getConnectionSource(), Message2.class);
        // The cached message DAOs are dropped after the table is cleared; the getters build new
        // ones on next use.
        this.messageDao = null;
        this.messageRuntimeDao = null;
      } catch (Exception e) {
        if (e != null) Crashlytics.logException(e);
      }
    }
  }

  /**
   * Writes a call history entry to the local queue
   *
   * @param entry a call history entry
   */
  public void saveQueuedEntry(CallHistoryEntry2 entry) {
    if (isOpen()) {
      try {
        // Wraps the call record in a new CallHistoryEntry row; only SQLiteException is caught.
        getQueueRuntimeDao().create(new CallHistoryEntry(entry));
      } catch (SQLiteException e) {
        if (e != null) Crashlytics.logException(e);
      }
    }
  }

  /**
   * Retrieves all stored call history entries.
   *
   * @return a list of stored call record entries
   */
  public ArrayList<CallHistoryEntry2> getQueuedEntries() {
    // Returns null, not an empty list, when the database is closed, the DAO cannot be built or the
    // query fails; an empty list means the queue holds no entries. Entries come newest first by
    // Timestamp.
    ArrayList<CallHistoryEntry2> list = new ArrayList<>();
    if (isOpen()) {

      QueryBuilder<CallHistoryEntry, Integer> queryBuilder;
      try {
        queryBuilder = getQueueDao().queryBuilder();
      } catch (Exception e) {
        // This failure goes only to the debug log, not to Crashlytics.
        logger.debug(logTag, "SQL Error!");
        return null;
      }

      try {
        queryBuilder.orderBy("Timestamp", false);
        PreparedQuery<CallHistoryEntry> preparedQuery = queryBuilder.prepare();
        // The queueDao field is read directly; getQueueDao filled it above.
        ArrayList<CallHistoryEntry> entries = (ArrayList<CallHistoryEntry>) queueDao.query(preparedQuery);
        int count = entries.size();
        for (int i = 0; i < count; ++i) {
          CallHistoryEntry2 entry = entries.get(i).toCallRecord();
          list.add(entry);
        }
      } catch (Exception e) {
        if (e != null) Crashlytics.logException(e);
        return null;
      }
    } else {
      return null;
    }
    return list;
  }

  /**
   * Deletes every entry whose Timestamp appears in the list; any exception is swallowed without
   * logging and gives false.
   */
  public boolean deleteQueuedEntries(ArrayList<Long> timestamps) {
    if (isOpen()) {
      try {
        DeleteBuilder<CallHistoryEntry, Integer> deleteBuilder = getQueueDao().deleteBuilder();
        deleteBuilder.where().in("Timestamp", timestamps);
        deleteBuilder.delete();
        return true;
      } catch (Exception ignored) {
      }
    }
    return false;
  }

  /**
   * Deletes an individual call history entry.
   *
   * @param timestamp the unique timestamp of the call record
   */
  public boolean deleteQueuedEntry(long timestamp) {
    // All entries with this timestamp are removed together; true means the statement ran, not that
    // a row matched.
    if (isOpen()) {
      try {
        DeleteBuilder<CallHistoryEntry, Integer> deleteBuilder = getQueueDao().deleteBuilder();
        deleteBuilder.where().eq("Timestamp", timestamp);
        deleteBuilder.delete();
        return true;
      } catch (Exception ignored) {

      }
    }
    return false;
  }

  /**
   * Sets the current chat to be read.
   */
  public void markSeen(String id) throws SQLException {
    if (isOpen()) {
      try {
        // Marks every message of the chat as seen, so getChatSummaries then counts 0 unread for
        // it.
        UpdateBuilder<Message2, Integer> updateBuilder = getMessageRuntimeDao().updateBuilder();
        updateBuilder.updateColumnValue("MessageSeen", true);
        updateBuilder.where().eq("ChatID", id);
        updateBuilder.update();
      } catch (SQLiteException e) {
        if (e != null) Crashlytics.logException(e);
      }
    }
  }

  /**
   * Deletes all call history entries saved in the local database queue.
   */
  public void clearQueuedEntries() {
    if (isOpen()) {
      try {
        TableUtils.clearTable(getConnectionSource(), CallHistoryEntry.class);
        // As in clearMessages, the queue DAOs are dropped and rebuilt lazily by their getters.
        this.queueDao = null;
        this.queueRuntimeDao = null;
      } catch (Exception e) {
        if (e != null) Crashlytics.logException(e);
      }
    }
  }

  /**
   * Migrates known older schema versions by adding the missing columns and tables;
   * any other version is dropped and recreated.
   */
  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource,
      int i, int i2) {
    try {
      // Each case applies every change from that version up to 12 in one step, so no case falls
      // through: from version 9 it creates the log table and adds MessageType and
      // DeliveryTimestamp. Any version below 6 reaches default, which drops the stored data.
      switch (i) {
        case 6:
          // executeRaw runs the SQL on the shared connection, so the message DAO also serves for
          // the call_history_entries statements.
          getMessageDao().executeRaw("ALTER TABLE 'messages' ADD COLUMN DeliveryStatus BOOLEAN;");
          getMessageDao().executeRaw("ALTER TABLE 'messages' ADD COLUMN MessagePacketId VARCHAR;");
          getMessageDao().executeRaw(
              "ALTER TABLE 'messages' ADD COLUMN MessageSeen BOOLEAN DEFAULT 1;");
          getMessageDao().executeRaw(
              "ALTER TABLE 'call_history_entries' ADD COLUMN IsGroupCall BOOLEAN DEFAULT 0;");
          getMessageDao().executeRaw(
              "ALTER TABLE 'call_history_entries' ADD COLUMN GroupSubject VARCHAR DEFAULT '';");
          getMessageDao().executeRaw(
              "ALTER TABLE 'messages' ADD COLUMN IsGroupMessage BOOLEAN DEFAULT 0;");
          getMessageDao().executeRaw(
              "ALTER TABLE 'messages' ADD COLUMN GroupMessageSenderUsername VARCHAR DEFAULT '';");
          // The log table does not exist at these versions, so it is created here rather than
          // altered.
          TableUtils.createTable(connectionSource, LogMessageEntry.class);

          getMessageDao().executeRaw(
              "ALTER TABLE 'messages' ADD COLUMN MessageType VARCHAR DEFAULT '0';");
          getMessageDao().executeRaw(
              "ALTER TABLE 'messages' ADD COLUMN DeliveryTimestamp VARCHAR DEFAULT '0';");
          break;
        case 7:
          getMessageDao().executeRaw(
              "ALTER TABLE 'messages' ADD COLUMN MessageSeen BOOLEAN DEFAULT 1;");
          getMessageDao().executeRaw(
              "ALTER TABLE 'call_history_entries' ADD COLUMN IsGroupCall BOOLEAN DEFAULT 0;");
          getMessageDao().executeRaw(
              "ALTER TABLE 'call_history_entries' ADD COLUMN GroupSubject VARCHAR DEFAULT '';");
          getMessageDao().executeRaw(
              "ALTER TABLE 'messages' ADD COLUMN IsGroupMessage BOOLEAN DEFAULT 0;");
          getMessageDao().executeRaw(
              "ALTER TABLE 'messages' ADD COLUMN GroupMessageSenderUsername VARCHAR DEFAULT '';");
          TableUtils.createTable(connectionSource, LogMessageEntry.class);

          getMessageDao().executeRaw(
              "ALTER TABLE 'messages' ADD COLUMN MessageType VARCHAR DEFAULT '0';");
          getMessageDao().executeRaw(
              "ALTER TABLE 'messages' ADD COLUMN DeliveryTimestamp VARCHAR DEFAULT '0';");
          break;
        case 8:
          getMessageDao().executeRaw(
              "ALTER TABLE 'call_history_entries' ADD COLUMN IsGroupCall BOOLEAN DEFAULT 0;");
          getMessageDao().executeRaw(
              "ALTER TABLE 'call_history_entries' ADD COLUMN GroupSubject VARCHAR DEFAULT '';");
          getMessageDao().executeRaw(
              "ALTER TABLE 'messages' ADD COLUMN IsGroupMessage BOOLEAN DEFAULT 0;");
          getMessageDao().executeRaw(
              "ALTER TABLE 'messages' ADD COLUMN GroupMessageSenderUsername VARCHAR DEFAULT '';");
          TableUtils.createTable(connectionSource, LogMessageEntry.class);

          getMessageDao().executeRaw(
              "ALTER TABLE 'messages' ADD COLUMN MessageType VARCHAR DEFAULT '0';");
          getMessageDao().executeRaw(
              "ALTER TABLE 'messages' ADD COLUMN DeliveryTimestamp VARCHAR DEFAULT '0';");
          break;
        case 9:
          TableUtils.createTable(connectionSource, LogMessageEntry.class);
          getMessageDao().executeRaw(
              "ALTER TABLE 'messages' ADD COLUMN MessageType VARCHAR DEFAULT '0';");
          getMessageDao().executeRaw(
              "ALTER TABLE 'messages' ADD COLUMN DeliveryTimestamp VARCHAR DEFAULT '0';");
          break;
        case 10:
          getMessageDao().executeRaw(
              "ALTER TABLE 'messages' ADD COLUMN MessageType VARCHAR DEFAULT '0';");
          getMessageDao().executeRaw(
              "ALTER TABLE 'messages' ADD COLUMN DeliveryTimestamp VARCHAR DEFAULT '0';");
          break;
        case 11:
          getMessageDao().executeRaw(
              "ALTER TABLE 'messages' ADD COLUMN DeliveryTimestamp VARCHAR DEFAULT '0';");
          break;
        default:
          // The true flag tells ORMLite to ignore errors, such as a table that does not exist.
          TableUtils.dropTable(connectionSource, Message2.class, true);
          TableUtils.dropTable(connectionSource, CallHistoryEntry.class, true);
          TableUtils.dropTable(connectionSource, LogMessageEntry.class, true);

          // onCreate then builds all three tables at the current schema.
          onCreate(sqLiteDatabase, connectionSource);
      }
    } catch (Exception e) {
      if (e != null) Crashlytics.logException(e);
      // Unlike onCreate, a failed upgrade is rethrown, so the open that triggered it fails instead
      // of going on.
      throw new RuntimeException(e);
    }
  }

  /**
   * Initializes a data access object for the class {@link Message2}.
   */
  private Dao<Message2, Integer> getMessageDao() throws SQLException {
    // Built on first use and reused until a clear or close sets the field back to null.
    if (messageDao == null) messageDao = getDao(Message2.class);
    return messageDao;
  }

  private RuntimeExceptionDao<Message2, Integer> getMessageRuntimeDao() {
    // Same lazy pattern for the unchecked variant, which saveMessage and markSeen use.
    if (messageRuntimeDao == null) messageRuntimeDao = getRuntimeExceptionDao(Message2.class);
    return messageRuntimeDao;
  }

  /**
   * Initializes a data access object for the class {@link CallHistoryEntry}.
   */
  private Dao<CallHistoryEntry, Integer> getQueueDao() throws SQLException {
    if (queueDao == null) queueDao = getDao(CallHistoryEntry.class);
    return queueDao;
  }

  private RuntimeExceptionDao<CallHistoryEntry, Integer> getQueueRuntimeDao() {
    if (queueRuntimeDao == null) queueRuntimeDao = getRuntimeExceptionDao(CallHistoryEntry.class);
    return queueRuntimeDao;
  }

  private Dao<LogMessageEntry, Integer> getEventDao() throws SQLException {
    if (eventDao == null) eventDao = getDao(LogMessageEntry.class);
    return eventDao;
  }

  private RuntimeExceptionDao<LogMessageEntry, Integer> getEventRuntimeDao() {
    if (eventRuntimeDao == null) eventRuntimeDao = getRuntimeExceptionDao(LogMessageEntry.class);
    return eventRuntimeDao;
  }

  @Override
  public void close() {
    super.close();

    messageDao = null;
    messageRuntimeDao = null;

    queueDao = null;
    queueRuntimeDao = null;

    eventDao = null;
    eventRuntimeDao = null;

    // With the singleton reset, a later getInstance builds a new helper, possibly for another
    // owner, and reopens its file.
    instance = null;
  }
}
