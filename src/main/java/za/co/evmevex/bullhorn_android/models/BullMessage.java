/*
 * Holds one inbox message in memory. The message date is kept as a Date: it is parsed from and
 * formatted to the server's pattern with Locale.US, and each call makes its own SimpleDateFormat,
 * so no formatter is shared between threads. Seen and delivery flags start false, so a new object
 * counts as a new, unconfirmed message.
 */
package za.co.evmevex.bullhorn_android.models;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One message of the inbox. id is the local row id, foreignId the server's message_id.
 */
public class BullMessage {

    /** The server's date format, also used to show a message's date. */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * id is an int, while the inserted row id is a long, so callers cast it when they store it
     * here.
     */
    private int id;
    private int userId;
    private String foreignId;
    private String messageText;
    /**
     * messageDate stays null until one of the setters succeeds.
     */
    private Date messageDate;
    private boolean seen;
    private Date seenDate;
    private boolean deliveryConfirmed;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public String getForeignId() {
        return foreignId;
    }

    public void setForeignId(String foreignId) {
        this.foreignId = foreignId;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public Date getMessageDate() {
        return messageDate;
    }

    public void setMessageDate(Date messageDate) {
        this.messageDate = messageDate;
    }

    /** Reads the server's yyyy-MM-dd HH:mm:ss; an unreadable date leaves the date unset. */
    public void setMessageDate(String messageDate) {
        try {
            // Locale.US keeps the digits and separators fixed whatever the device language is. The
            // text is read in the device's default time zone.
            this.messageDate = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(messageDate);
        } catch (ParseException e) {
            // On a parse failure the field is not touched, so any date set earlier stays.
            Log.e("BullMessage", "Unreadable message date: " + messageDate);
        }
    }

    public String getMessageDateStr() {
        // Formatting uses the same pattern and zone as parsing, so a date read from the server
        // prints back as the same text.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(messageDate);
    }

    public boolean getSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public Date getSeenDate() {
        return seenDate;
    }

    public void setSeenDate(Date seenDate) {
        this.seenDate = seenDate;
    }

    public boolean getDeliveryConfirmed() {
        return deliveryConfirmed;
    }

    public void setDeliveryConfirmed(boolean deliveryConfirmed) {
        this.deliveryConfirmed = deliveryConfirmed;
    }
}
