/*
 * Serializable holder for a ride's chat: the message list plus the id of the last message. The
 * list starts null and is stored by reference, not copied.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ClsMessageRide implements Serializable {

    private static final long serialVersionUID = 775415L;

    private ArrayList<ClsMessage> lst;
    /**
     * Stays 0 until set, so 0 is what an object reports when no id was ever stored.
     */
    private long lastMessageID;

    public ArrayList<ClsMessage> getLst() {
        return lst;
    }

    public void setLst(ArrayList<ClsMessage> lst) {
        this.lst = lst;
    }

    public long getLastMessageID() {
        return lastMessageID;
    }

    public void setLastMessageID(long lastMessageID) {
        this.lastMessageID = lastMessageID;
    }
}
