/*
 * Keeps ride chat messages locally, adding only those not yet stored and tracking which are
 * unread. saveMessage writes what the server sends, and getMessage and getLastMessageIDChat read
 * it back. setReadMessage and getCountMessageNotRead drive the unread count. Rows are matched by
 * corridaId plus messageId, and deleteMessageSerie drops the chats of rides the server no longer
 * lists.
 */
package br.com.telletec.taxion.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import br.com.telletec.taxion.model.ClsMessage;
import br.com.telletec.taxion.model.ClsMessageRide;

import java.util.ArrayList;

/**
 * Chat messages of the rides (Message table). Every method opens and closes the database itself.
 */
public class ClsMessageAdapter extends DBAdapter {

    public ClsMessageAdapter(Context ctx) {
        super(ctx);
    }

    /**
     * All messages of the ride in messageId order; lastMessageID is the highest id, 0 without
     * messages. Never null.
     */
    public ClsMessageRide getMessage(String corridaId) {
        ClsMessageRide result = new ClsMessageRide();
        ArrayList<ClsMessage> lst = new ArrayList<ClsMessage>();
        open();
        // Ascending messageId makes the last row read the highest id, which is the value left in
        // lastMessageID.
        Cursor c = ourDatabase.query(DATABASE_MESSAGE, null, "corridaId = ?", new String[]{String.valueOf(corridaId)}, null, null, "messageId");
        while (c.moveToNext()) {
            ClsMessage m = new ClsMessage();
            m.setMessageID(c.getLong(c.getColumnIndexOrThrow("messageId")));
            m.setCorridaId(c.getString(c.getColumnIndexOrThrow("corridaId")));
            m.setMessage(c.getString(c.getColumnIndexOrThrow("message")));
            // Dates are stored in the ClsRouterAdapter text format; a missing or unreadable date
            // gives null.
            m.setDate(ClsRouterAdapter.toDate(c.getString(c.getColumnIndexOrThrow("date"))));
            m.setOrigin(c.getInt(c.getColumnIndexOrThrow("origin")));
            // Stored as 1 or 0; any value other than 1 reads as unread.
            m.setRead(c.getInt(c.getColumnIndexOrThrow("read")) == 1);
            lst.add(m);
            result.setLastMessageID(m.getMessageID());
        }
        c.close();
        close();
        result.setLst(lst);
        return result;
    }

    public long getLastMessageIDChat(String corridaId) {
        open();
        // IFNULL turns the MAX over no rows into 0, so a ride without messages gives 0 rather than
        // a null result.
        long result = DatabaseUtils.longForQuery(ourDatabase, "SELECT IFNULL(MAX(messageId), 0) FROM Message WHERE corridaId = ?", new String[]{String.valueOf(corridaId)});
        close();
        return result;
    }

    /**
     * Stores the messages not stored yet; those from the driver or company (origin 2) start
     * unread. True when at least one new message was stored.
     */
    public boolean saveMessage(ClsMessageRide message) {
        boolean result = false;
        // Null input writes nothing and returns false without opening the database.
        if (message == null || message.getLst() == null)
            return false;
        open();
        for (ClsMessage m : message.getLst()) {
            String[] args = new String[]{m.getCorridaId(), String.valueOf(m.getMessageID())};
            // A message already stored for this ride and id is skipped, so receiving the same list
            // twice stores each message once. For example, ids 5 and 6 with 5 already stored
            // insert only 6 and return true.
            if (DatabaseUtils.queryNumEntries(ourDatabase, DATABASE_MESSAGE, "corridaId = ? AND messageId = ?", args) > 0)
                continue;
            ContentValues v = new ContentValues();
            v.put("messageId", m.getMessageID());
            v.put("corridaId", m.getCorridaId());
            v.put("message", m.getMessage());
            v.put("date", ClsRouterAdapter.toText(m.getDate()));
            v.put("origin", m.getOrigin());
            // Messages of origin 2 start unread and count in getCountMessageNotRead until
            // setReadMessage runs; all others are stored as read.
            v.put("read", m.getOrigin() == 2 ? 0 : 1);
            if (ourDatabase.insert(DATABASE_MESSAGE, null, v) != -1)
                result = true;
        }
        close();
        return result;
    }

    /**
     * Removes the messages of every ride not in the comma list serie.
     */
    public void deleteMessageSerie(String serie) {
        open();
        ClsDispatchAdapter.deleteSerie(DATABASE_MESSAGE, serie);
        close();
    }

    public int getCountMessageNotRead(String corridaId) {
        open();
        int result = (int) DatabaseUtils.queryNumEntries(ourDatabase, DATABASE_MESSAGE, "corridaId = ? AND read = 0", new String[]{String.valueOf(corridaId)});
        close();
        return result;
    }

    /**
     * Marks every message of the ride as read.
     */
    public boolean setReadMessage(String corridaId) {
        ContentValues v = new ContentValues();
        v.put("read", 1);
        open();
        ourDatabase.update(DATABASE_MESSAGE, v, "corridaId = ?", new String[]{String.valueOf(corridaId)});
        close();
        // Returns true whether or not any row changed.
        return true;
    }
}
