/*
 * Keeps the app's local SQLite store of a users table and a bull_messages table, which are created
 * on first open and dropped and rebuilt whenever the schema version rises. Message rows are
 * written from and read back into BullMessage objects. Dates are stored as epoch milliseconds or
 * NULL and booleans as 1 or 0, and the static converters at the end handle both directions.
 * Messages are found by the local integer id or by the foreign_id text, and the delete and reset
 * methods empty tables by dropping and recreating them rather than deleting rows.
 */
package za.co.evmevex.bullhorn_android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import za.co.evmevex.bullhorn_android.models.BullMessage;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String LOG = "DatabaseHelper";

    // Database Version
    private static final int DATABASE_VERSION = 14;

    // Database Name
    private static final String DATABASE_NAME = "BullhornDB";

    // Table Names
    private static final String TABLE_USERS = "users";
    private static final String TABLE_BULL_MESSAGES = "bull_messages";

    // Common column names
    private static final String KEY_ID = "id";
    private static final String KEY_CREATED_AT = "created_at";
    private static final String KEY_SYNCD = "synced_with_server";

    // Users Table - column names
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_PIN = "pin";
    private static final String KEY_REGISTERED_AT = "registered_at";

    // Bull Messages Table - column names
    private static final String KEY_USER_ID = "user_id";
    /**
     * foreign_id is a second, text key used by the lookups below, separate from the integer id
     * that SQLite assigns.
     */
    private static final String KEY_FOREIGN_ID = "foreign_id";
    private static final String KEY_MESSAGE_TEXT = "message_text";
    /**
     * message_date and seen_at hold epoch milliseconds as INTEGER, and seen and delivery_confirmed
     * hold 1 or 0.
     */
    private static final String KEY_MESSAGE_DATE = "message_date";
    private static final String KEY_SEEN = "seen";
    private static final String KEY_SEEN_AT = "seen_at";
    private static final String KEY_DELIVERY_CONFIRMED = "delivery_confirmed";

    // Table create statements

    // Users table create statement
    private static final String CREATE_TABLE_USERS = "CREATE TABLE " + TABLE_USERS
            + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_MOBILE
            + " TEXT," + KEY_PIN + " TEXT," + KEY_REGISTERED_AT
            + " INTEGER" + ")";

    // Bull Messages table create statement
    private static final String CREATE_TABLE_BULL_MESSAGES = "CREATE TABLE " + TABLE_BULL_MESSAGES
            + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_FOREIGN_ID + " TEXT," + KEY_USER_ID + " INTEGER,"
            + KEY_MESSAGE_TEXT + " TEXT," + KEY_MESSAGE_DATE + " INTEGER," + KEY_SEEN + " INTEGER,"
            + KEY_SEEN_AT + " INTEGER, " + KEY_DELIVERY_CONFIRMED + " INTEGER)";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        db.execSQL(CREATE_TABLE_USERS);
        db.execSQL(CREATE_TABLE_BULL_MESSAGES);
    }

    /**
     * Any version increase discards every stored user and message, because both tables are dropped
     * and rebuilt empty with no data carried across. IF EXISTS keeps the drop from failing when a
     * table is already gone.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BULL_MESSAGES);

        // create new tables
        onCreate(db);
    }

    /**
     * This is the same drop-and-recreate as onUpgrade, run on demand, and it leaves both tables
     * empty with the current schema.
     */
    public void resetDBForUnlink(){
        SQLiteDatabase db = this.getWritableDatabase();

        // drop existing tables and create empty ones
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BULL_MESSAGES);

        db.execSQL(CREATE_TABLE_USERS);
        db.execSQL(CREATE_TABLE_BULL_MESSAGES);
    }

    /** CREATE BULLHORN MESSAGE **/
    public long insertBullMessage(BullMessage message){
        // Returns the new row's id, or -1 if the insert fails. SQLite assigns the id because id is
        // an INTEGER PRIMARY KEY that is not put here. A null message date or seen date is stored
        // as SQL NULL through getDateAsTime.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_USER_ID, message.getUserId());
        values.put(KEY_FOREIGN_ID, message.getForeignId());
        values.put(KEY_MESSAGE_TEXT, message.getMessageText());
        values.put(KEY_MESSAGE_DATE, getDateAsTime(message.getMessageDate()));
        values.put(KEY_SEEN, getBooleanAsInt(message.getSeen()));
        values.put(KEY_SEEN_AT, getDateAsTime(message.getSeenDate()));
        values.put(KEY_DELIVERY_CONFIRMED, getBooleanAsInt(message.getDeliveryConfirmed()));

        return db.insert(TABLE_BULL_MESSAGES, null, values);
    }

    /** READ BULLHORN MESSAGES **/
    public List<BullMessage> getMessages(int lastOffset, int amount){
        List<BullMessage> messages = new ArrayList<>();

        String query = "";

        // With lastOffset 0, the newest amount messages come back newest first. Otherwise only
        // rows whose local id exceeds lastOffset are returned, oldest message date first, up to
        // amount. For example, 0 and 20 yield the 20 latest messages, while 57 and 20 yield up to
        // 20 rows with id 58 or higher.
        if(lastOffset == 0)
            query = "SELECT * FROM " + TABLE_BULL_MESSAGES + " ORDER BY " + KEY_MESSAGE_DATE + " DESC LIMIT " + amount;
        else
            query = "SELECT * FROM " + TABLE_BULL_MESSAGES + " WHERE " + KEY_ID + " > " + lastOffset + " ORDER BY " + KEY_MESSAGE_DATE + " LIMIT " + amount;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, null);

        // moveToFirst is false on an empty result, so an empty list is returned without reading a
        // row.
        if(c.moveToFirst()){
            do{
                BullMessage message = cursorToBullMessage(c);
                messages.add(message);
            } while (c.moveToNext());
        }
        c.close();

        return messages;
    }

    public boolean checkMessageExistsViaForeignId(String foreignId) {

        String query = "SELECT * FROM " + TABLE_BULL_MESSAGES + " WHERE " + KEY_FOREIGN_ID + " = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, new String[] { String.valueOf(foreignId) });

        // Only whether any row matches is reported, so several rows sharing the foreign id still
        // give true.
        boolean isThere = c.getCount() > 0;

        c.close();
        return isThere;
    }

    public int countAllMessages(){
        // Counts every stored message, seen or not.
        String query = "SELECT * FROM " + TABLE_BULL_MESSAGES;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, null);

        int nr = c.getCount();
        c.close();
        return nr;
    }

    public int countNewMessages(){
        // Unseen rows are those stored with seen 0, the value getBooleanAsInt writes for false.
        String query = "SELECT * FROM " + TABLE_BULL_MESSAGES + " WHERE " + KEY_SEEN + " = 0";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, null);

        int nr = c.getCount();
        c.close();
        return nr;
    }

    public BullMessage getMessageByForeignId(String foreignId){
        String query = "SELECT * FROM " + TABLE_BULL_MESSAGES + " WHERE " + KEY_FOREIGN_ID + " = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, new String[] { String.valueOf(foreignId) });

        BullMessage msg = null;

        // When several rows share the foreign id, the first one the cursor yields is returned, and
        // when none does, null is returned.
        if(c.moveToFirst()){
            msg = cursorToBullMessage(c);
        }

        c.close();
        return msg;
    }

    /** UPDATE BULLHORN MESSAGE **/
    public long updateBullMessage(BullMessage message){
        // The row is matched by the message's local id, so the message must carry the id returned
        // on insert or read back by cursorToBullMessage. foreign_id is not written and keeps its
        // stored value. Returns the number of rows changed, which is 0 if no row has that id.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_USER_ID, message.getUserId());
        values.put(KEY_MESSAGE_TEXT, message.getMessageText());
        values.put(KEY_MESSAGE_DATE, getDateAsTime(message.getMessageDate()));
        values.put(KEY_SEEN_AT, getDateAsTime(message.getSeenDate()));
        values.put(KEY_SEEN, getBooleanAsInt(message.getSeen()));
        values.put(KEY_DELIVERY_CONFIRMED, getBooleanAsInt(message.getDeliveryConfirmed()));

        // updating row
        return db.update(TABLE_BULL_MESSAGES, values, KEY_ID + " = ?",
                new String[] { String.valueOf(message.getId()) });
    }

    /** DELETE BULLHORN MESSAGE **/
    public void deleteMessage(long id){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_BULL_MESSAGES, KEY_ID + " = ?", new String[] { String.valueOf(id) });
    }

    /** DELETE ALL USERS **/
    public void deleteAllUser(){
        // Empties only the users table by dropping and recreating it, and leaves bull_messages
        // untouched.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
        db.execSQL(CREATE_TABLE_USERS);
    }

    /** DELETE ALL MESSAGES **/
    public void deleteAllMessages(){
        SQLiteDatabase db = this.getWritableDatabase();

        // After the table is rebuilt empty, ids assigned on insert start again from 1, so a
        // lastOffset kept from before no longer lines up with the stored rows.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BULL_MESSAGES);
        db.execSQL(CREATE_TABLE_BULL_MESSAGES);
    }

    /** CURSOR KEYS TO MODEL **/

    private BullMessage cursorToBullMessage(Cursor c){
        // Columns are read by name, so this works with the SELECT * queries above whatever the
        // column order. user_id is not copied onto the returned message.
        BullMessage message = new BullMessage();

        message.setId(c.getInt(c.getColumnIndex(KEY_ID)));
        message.setForeignId(c.getString(c.getColumnIndex(KEY_FOREIGN_ID)));
        message.setMessageText(c.getString(c.getColumnIndex(KEY_MESSAGE_TEXT)));
        message.setSeen(convertIntToBool(c.getInt(c.getColumnIndex(KEY_SEEN))));
        message.setDeliveryConfirmed(convertIntToBool(c.getInt(c.getColumnIndex(KEY_DELIVERY_CONFIRMED))));
        message.setMessageDate(loadDate(c, c.getColumnIndex(KEY_MESSAGE_DATE)));
        message.setSeenDate(loadDate(c, c.getColumnIndex(KEY_SEEN_AT)));

        return message;
    }

    /** CURRENT DATE TIME **/
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    /** CONVERT DATE TO LONG **/
    public static Long getDateAsTime(Date date) {
        // Returns a boxed Long so that a null date becomes null, which ContentValues stores as SQL
        // NULL, and loadDate reverses this.
        if (date != null)
            return date.getTime();
        else
            return null;
    }

    /** CONVERT TIME TO DATE **/
    public static Date loadDate(Cursor cursor, int index) {
        // A NULL column comes back as a null Date, mirroring getDateAsTime, and any other value is
        // read as epoch milliseconds.
        if (cursor.isNull(index)) {
            return null;
        } else {
            return new Date(cursor.getLong(index));
        }
    }

    /** CLOSE DB **/
    public void closeDB(){
        // Closes the helper's connection only if it is open, and a later getReadableDatabase or
        // getWritableDatabase call opens it again.
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null && db.isOpen())
            db.close();
    }

    /**
     * Only 1 maps to true, and 0 or any other value gives false.
     */
    public static boolean convertIntToBool(int i){
        return i == 1;
    }

    public static int getBooleanAsInt(boolean b) {
        return b ? 1 : 0;
    }

}
