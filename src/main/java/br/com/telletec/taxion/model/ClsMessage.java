/*
 * One chat message, stored as Serializable data. The Date is a mutable object kept by reference,
 * so changing it after setDate also changes the message.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A chat message of a ride. origin 1 is sent by the app, 2 by the driver or the company.
 */
public class ClsMessage implements Serializable {

    private static final long serialVersionUID = 775414L;

    /**
     * A long id, the same type as ClsMessageRide.lastMessageID.
     */
    private long messageID;
    private String corridaId;
    private String message;
    private Date date;
    private int origin;
    /**
     * Defaults to false, so a newly built message counts as unread until setRead(true) is called.
     */
    private boolean read;

    public long getMessageID() {
        return messageID;
    }

    public void setMessageID(long messageID) {
        this.messageID = messageID;
    }

    public String getCorridaId() {
        return corridaId;
    }

    public void setCorridaId(String corridaId) {
        this.corridaId = corridaId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
