/*
 * Keeps a local SQLite store of delivery invoices and their lines, clients, products, payments,
 * location points and equipment, with insert, update, delete and query calls for each table, plus
 * date and number formatting helpers. SQLiteOpenHelper runs onCreate to build the current schema
 * on a fresh install, or onUpgrade to step an older file forward. Write methods fill ContentValues
 * and call insert or update. Query methods return raw Cursors that callers read by the column
 * order of each select list. Several query and delete methods paste a caller-built clause string
 * straight into the SQL.
 */
package uz.merasoft.esale_deliver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DBHelper extends SQLiteOpenHelper {
    public static String DATABASE_NAME = "esale_deliver.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and new versions,
     * so each schema change needs both an edit in onCreate and a guarded block in onUpgrade.
     */
    public static int DATABASE_VERSION = 15;
    /**
     * Groups thousands with the default locale's separator and shows no decimals, so 1234567.6
     * formats as 1,234,568 where the separator is a comma.
     */
    private static String number_format = "##,##0";

    /**
     * Passes a null cursor factory, so the default Cursor type is used; the database file is not
     * opened or created until the first getReadableDatabase or getWritableDatabase call.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the latest schema in one step, so a fresh install never runs onUpgrade; doc_inv
        // _id has no AUTOINCREMENT, and addInv supplies it from the caller.
        db.execSQL("CREATE TABLE doc_inv (_id INTEGER NOT NULL PRIMARY KEY, curdate TEXT, reys_no INTEGER, client_id INTEGER, " +
                          "client_name TEXT, client_address TEXT, phone1 TEXT, phone2 TEXT, itog_summ DOUBLE, itog_kg DOUBLE, itog_qty DOUBLE, credit_narushitel INTEGER, " +
                          "pay_1 DOUBLE, pay_2 DOUBLE, pay_3 DOUBLE, pay_4 DOUBLE, pay_cur DOUBLE, pay_rate DOUBLE, " +
                          "pay_type INTEGER, pay_ret DOUBLE," +
                          "status_id INTEGER, notes TEXT, phone TEXT, is_confirmed INTEGER, status_time TEXT, doc_num INTEGER, base_id INTEGER," +
                          "gps_lat DOUBLE, gps_lng DOUBLE, del_gps_lat DOUBLE, del_gps_lng DOUBLE," +
                          "transport_id INTEGER, create_invoice_index INTEGER);");

        // Lines point to their invoice through inv_id with no foreign key, so deleting an invoice
        // leaves its lines until delList or delListAll removes them.
        db.execSQL("CREATE TABLE doc_inv_list (_id INTEGER NOT NULL PRIMARY KEY, inv_id INTEGER, prod_id INTEGER, " +
                           "prod_name TEXT, qty_text TEXT, qty DOUBLE, price DOUBLE, summ DOUBLE, " +
                           "ret_qty DOUBLE, ret_summ DOUBLE, status_id INTEGER);");
        db.execSQL("CREATE TABLE dic_clients (_id INTEGER NOT NULL PRIMARY KEY, name TEXT, address TEXT, dolg DOUBLE);");
        db.execSQL("CREATE TABLE dic_prod (_id INTEGER NOT NULL PRIMARY KEY, grp_name TEXT, name TEXT, price DOUBLE);");

        db.execSQL("CREATE TABLE doc_equip (_id INTEGER NOT NULL PRIMARY KEY, equip_id INTEGER, equip_name TEXT, qty DOUBLE, out_id INTEGER);");
        // AUTOINCREMENT lets addPay and addPayTicket leave _id out; curdate is an integer in
        // yyyyMMdd form, and a row is tied to an invoice through inv_id or to a ticket through
        // ticket_id.
        db.execSQL("CREATE TABLE doc_pay (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, curdate INTEGER, client_id INTEGER, pay_1 DOUBLE, pay_2 DOUBLE, pay_3 DOUBLE, pay_cur DOUBLE, pay_rate DOUBLE, pay_ret DOUBLE, notes TEXT, is_confirmed INTEGER, is_sent INTEGER, inv_id INTEGER, ticket_id INTEGER, dolg DOUBLE);");

        // curtime holds the text from getTimeAsMySQL, including its trailing space.
        db.execSQL("CREATE TABLE doc_tracker (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, curtime TEXT, gps_lat DOUBLE, gps_lng DOUBLE, battery_level DOUBLE);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each block runs when the stored version is at or below the step it adds, so every later
        // block runs in order; from version 9 to 15, for example, the doc_inv pay_ret, doc_equip,
        // out_id and credit_narushitel steps all run.
        if (oldVersion <= 1 && newVersion >= 2) {
            db.execSQL("ALTER TABLE doc_pay ADD pay_cur DOUBLE;");
            db.execSQL("ALTER TABLE doc_pay ADD pay_rate DOUBLE;");
        }
        if (oldVersion <= 2 && newVersion >= 3) {
            db.execSQL("ALTER TABLE doc_inv ADD pay_cur DOUBLE;");
            db.execSQL("ALTER TABLE doc_inv ADD pay_rate DOUBLE;");
        }
        if (oldVersion <= 3 && newVersion >= 4) {
            // Creates the same dic_prod definition that onCreate uses.
            db.execSQL("CREATE TABLE dic_prod (_id INTEGER NOT NULL PRIMARY KEY, grp_name TEXT, name TEXT, price DOUBLE);");
        }
        if (oldVersion <= 5 && newVersion >= 6) {
            db.execSQL("ALTER TABLE doc_pay ADD ticket_id INTEGER;");
        }
        if (oldVersion <= 7 && newVersion >= 8) {
            db.execSQL("ALTER TABLE doc_pay ADD dolg DOUBLE;");
        }
        if (oldVersion <= 8 && newVersion >= 9) {
            db.execSQL("ALTER TABLE doc_pay ADD pay_ret DOUBLE;");
        }
        if (oldVersion <= 9 && newVersion >= 10) {
            db.execSQL("ALTER TABLE doc_inv ADD pay_ret DOUBLE;");
        }
        if (oldVersion <= 10 && newVersion >= 11) {
            // The table starts without out_id, but any upgrade that runs this block also runs the
            // next one, because oldVersion at or below 10 is also at or below 12.
            db.execSQL("CREATE TABLE doc_equip (_id INTEGER NOT NULL PRIMARY KEY, equip_id INTEGER, equip_name TEXT, qty DOUBLE);");
        }
        if (oldVersion <= 12 && newVersion >= 13) {
            db.execSQL("ALTER TABLE doc_equip ADD out_id INTEGER;");
        }
        if (oldVersion <= 14 && newVersion >= 15) {
            db.execSQL("ALTER TABLE doc_inv ADD credit_narushitel INTEGER;");
        }

    }

    /**
     * Formats today's date in the device's default time zone as an eight-digit year, month and day
     * integer, so a later day always compares greater; addPay and addPayTicket store it in
     * doc_pay.curdate.
     */
    public int getDate(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String currentDateandTime = sdf.format(new Date());
        return Integer.valueOf(currentDateandTime);
    }

    /**
     * Turns yyyyMMdd text into dd.MM.yyyy. Parsing is lenient by default, so an out-of-range month
     * rolls over into the next year, and text that cannot be parsed prints a stack trace and
     * yields null.
     */
    public static String getDateIntToString(String date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy");

        String currentDateandTime = null;
        try {
            currentDateandTime = sdf2.format(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return currentDateandTime;
    }

    /**
     * Unlike the static converters, this method and getMySQLDateTime pass a ParseException to the
     * caller instead of returning null.
     */
    public String getMySQLToDate(String date) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
        String currentDateandTime = sdf2.format(sdf.parse(date));
        return currentDateandTime;
    }
    public String getMySQLDateTime(String date) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String currentDateandTime = sdf2.format(sdf.parse(date));
        return currentDateandTime;
    }

    public static String getDateToMySQL(String date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
        String currentDateandTime = null;
        try {
            currentDateandTime = sdf2.format(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return currentDateandTime;
    }

    /**
     * The pattern ends with a space, and the result keeps it. The converters can still read this
     * text back, because parse(String) stops after the pattern and ignores any text left over.
     */
    public static String getTime(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss ");
        String currentDateandTime = sdf.format(new Date());
        return currentDateandTime;
    }
    /**
     * Used for status_time in doc_inv and for curtime in doc_tracker, so both columns hold this
     * format with its trailing space.
     */
    public static String getTimeAsMySQL(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
        String currentDateandTime = sdf.format(new Date());
        return currentDateandTime;
    }

    /**
     * Converts the yyyyMMdd HH:mm:ss local form into yyyy-MM-dd HH:mm:ss, returning null after
     * printing a stack trace when parsing fails.
     */
    public static String getDateTimeToMySQL(String date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateandTime = null;
        try {
            currentDateandTime = sdf2.format(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return currentDateandTime;
    }
    /**
     * Reverses getDateTimeToMySQL: yyyy-MM-dd HH:mm:ss becomes yyyyMMdd HH:mm:ss, with null on a
     * parse failure.
     */
    public static String getDateTimeFromMySQL(String date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        String currentDateandTime = null;
        try {
            currentDateandTime = sdf2.format(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return currentDateandTime;
    }

    /**
     * Null or empty input returns a dash before any parsing is tried, while text that is present
     * but unparseable still gives null.
     */
    public static String getDateTimeToString(String date){
        if (date == null) {
            return "-";
        }
        if (date.equals("")) {
            return "-";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String currentDateandTime = null;
        try {
            currentDateandTime = sdf2.format(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return currentDateandTime;
    }

    /**
     * The int and double overloads give the same text for whole numbers. Doubles are rounded
     * half-even to no decimals, so 2.5 gives 2 and 3.5 gives 4.
     */
    public static String toCurrencyFormat(int c) {
        NumberFormat.getCurrencyInstance();
        DecimalFormat formatter = new DecimalFormat(number_format);
        return formatter.format(c);
    }
    public static String toCurrencyFormat(double c) {
        NumberFormat.getCurrencyInstance();
        DecimalFormat formatter = new DecimalFormat(number_format);
        return formatter.format(c);
    }

    /**
     * Clears every invoice header but not the doc_inv_list rows; delListAll clears those.
     */
    public void delInvAll() {
        final SQLiteDatabase db = this.getReadableDatabase();
        String where = "DELETE FROM doc_inv";
        db.execSQL(where);
    }

    /**
     * The id is added to the SQL as a plain integer, so the statement removes at most the one row
     * with that key.
     */
    public void delInv(int id) {
        final SQLiteDatabase db = this.getReadableDatabase();
        String where = "DELETE FROM doc_inv WHERE _id="+Integer.toString(id);
        db.execSQL(where);
    }

    /**
     * The caller supplies _id. If a row with that key already exists, SQLiteDatabase.insert
     * returns -1 and the existing row stays as it is. The delivery coordinates are not set here;
     * updateInvStatus writes them later.
     */
    public void addInv(int _id, String curdate, int reys_no, int client_id,
                       String client_name, String client_address,String phone1,String phone2, double itog_summ, double itog_kg,double itog_qty,
                       double pay_1, double pay_2, double pay_3, double pay_4, int pay_type, int status_id, String notes,String phone,int is_confirmed,String status_time,int doc_num,int base_id, int transport_id, int create_invoice_index,double gps_lat,double gps_lng, double pay_cur,
                       double pay_rate, double pay_ret,int credit_narushitel)
    {
        ContentValues cv = new ContentValues();
        cv.put("_id", _id);
        cv.put("curdate", curdate);
        cv.put("reys_no", reys_no);
        cv.put("client_id", client_id);
        cv.put("client_name", client_name);
        cv.put("client_address", client_address);
        cv.put("phone1", phone1);
        cv.put("phone2", phone2);
        cv.put("itog_summ", itog_summ);
        cv.put("itog_kg", itog_kg);
        cv.put("itog_qty", itog_qty);
        cv.put("pay_1", pay_1);
        cv.put("pay_2", pay_2);
        cv.put("pay_3", pay_3);
        cv.put("pay_4", pay_4);
        cv.put("pay_cur", pay_cur);
        cv.put("pay_rate", pay_rate);
        cv.put("pay_type", pay_type);
        cv.put("pay_ret", pay_ret);
        cv.put("status_id", status_id);
        cv.put("notes", notes);
        cv.put("phone", phone);
        cv.put("is_confirmed", is_confirmed);
        cv.put("status_time", status_time);
        cv.put("doc_num", doc_num);
        cv.put("base_id", base_id);
        cv.put("transport_id", transport_id);
        cv.put("create_invoice_index", create_invoice_index);
        cv.put("gps_lat", gps_lat);
        cv.put("gps_lng", gps_lng);
        cv.put("credit_narushitel", credit_narushitel);
        
        final SQLiteDatabase db = this.getWritableDatabase();
        db.insert("doc_inv", "name", cv);
    }

    /**
     * wh is placed verbatim between FROM and ORDER BY, so it must be empty or a full WHERE clause;
     * args fill its ? placeholders.
     * Code that reads columns by index depends on the order of this select list, which leaves out
     * pay_4 and pay_type.
     */
    public Cursor getInvAll(String wh, String... args) {
        final SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("SELECT _id, curdate, reys_no, client_id, client_name, client_address, phone1, phone2, " +
                                   "itog_summ, itog_kg, itog_qty, pay_1, pay_2, pay_3, " +
                                   "pay_cur, pay_rate, " +
                                   "pay_ret," +
                                   "status_id, notes, " +
                                   "phone, is_confirmed, status_time, doc_num, base_id," +
                                   "transport_id, create_invoice_index, gps_lat, gps_lng," +
                                   "del_gps_lat, del_gps_lng, credit_narushitel " +
                                   "FROM doc_inv " +
                                   wh +
                                   " ORDER BY reys_no, client_name", args);
    }

    /**
     * pay_nal, pay_pla and pay_bn are boxed Doubles but are unboxed when passed to addPay, so a
     * null throws before doc_inv is updated. The steps run in this order: old doc_pay rows for the
     * invoice are deleted, one new row is added, then the invoice gets the amounts, a zero pay_4
     * and a fresh status_time.
     */
    public void updateInvPay(int client_id,int _id,Double pay_nal,Double pay_pla,Double pay_bn,int pay_type, double pay_cur, double pay_rate,
                             double pay_ret)
    {
        ContentValues cv = new ContentValues();
        cv.put("_id", _id);
        cv.put("client_id", client_id);
        cv.put("pay_1", pay_nal);
        cv.put("pay_2", pay_pla);
        cv.put("pay_3", pay_bn);
        cv.put("pay_4", 0);
        cv.put("pay_cur", pay_cur);
        cv.put("pay_rate", pay_rate);
        cv.put("pay_type", pay_type);
        cv.put("pay_ret", pay_ret);
        cv.put("status_time", getTimeAsMySQL());

        // Replace the invoice's payment record with a fresh one
        delPayAll("WHERE inv_id="+Integer.toString(_id));
        // The new payment row gets empty notes and zero is_confirmed and is_sent flags, whatever
        // flags the old row had.
        addPay(client_id,pay_nal,pay_pla,pay_bn,"",0,0,_id, pay_cur, pay_rate, pay_ret);

        final SQLiteDatabase db = this.getWritableDatabase();

        // The _id put into cv is the same key used in the WHERE clause, so the key itself never
        // changes.
        db.update("doc_inv", cv, "_id="+Integer.toString(_id), null);
    }

    public void updateInvNotes(int _id, String notes){
        ContentValues cv = new ContentValues();
        cv.put("_id", _id);
        cv.put("notes", notes);

        final SQLiteDatabase db = this.getWritableDatabase();
        db.update("doc_inv", cv, "_id="+Integer.toString(_id), null);
    }

    /**
     * Stamps the current time and copies MainActivity.last_gps_lat and last_gps_lng into the
     * delivery coordinates at the moment the status is set.
     */
    public void updateInvStatus(int _id,int status_id){
        ContentValues cv = new ContentValues();
        cv.put("_id", _id);
        cv.put("status_id", status_id);
        cv.put("status_time", getTimeAsMySQL());
        cv.put("del_gps_lat", MainActivity.last_gps_lat );
        cv.put("del_gps_lng", MainActivity.last_gps_lng );

        final SQLiteDatabase db = this.getWritableDatabase();
        db.update("doc_inv", cv, "_id="+Integer.toString(_id), null);

    }

    /**
     * Clears every invoice line regardless of which invoice it belongs to.
     */
    public void delListAll() {
        final SQLiteDatabase db = this.getReadableDatabase();
        String where = "DELETE FROM doc_inv_list";
        db.execSQL(where);
    }

    /**
     * Removes every line of one invoice, matched by inv_id rather than by the line's own _id.
     */
    public void delList(int inv_id) {
        final SQLiteDatabase db = this.getReadableDatabase();
        String where = "DELETE FROM doc_inv_list WHERE inv_id="+Integer.toString(inv_id);
        db.execSQL(where);
    }

    /**
     * Like addInv, the line's _id comes from the caller, and a duplicate key makes insert return
     * -1.
     */
    public void addList(int _id,int inv_id,int prod_id,String prod_name,String qty_text,double qty,double price,double summ
            ,double ret_qty,double ret_summ,int status_id)
    {
        ContentValues cv = new ContentValues();
        cv.put("_id", _id);
        cv.put("inv_id", inv_id);
        cv.put("prod_id", prod_id);
        cv.put("prod_name", prod_name);
        cv.put("qty_text", qty_text);
        cv.put("qty", qty);
        cv.put("price", price);
        cv.put("summ", summ);
        cv.put("ret_qty", ret_qty);
        cv.put("ret_summ", ret_summ);
        cv.put("status_id", status_id);

        final SQLiteDatabase db = this.getWritableDatabase();
        db.insert("doc_inv_list", "name", cv);
    }

    /**
     * wh follows the same rules as in getInvAll. There is no ORDER BY, so callers get lines in
     * whatever order SQLite returns them.
     */
    public Cursor getListAll(String wh, String... args) {
        final SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("SELECT _id, inv_id, prod_id, prod_name, qty_text, qty, price, summ, ret_qty, ret_summ, status_id" +
                                   " FROM doc_inv_list " +
                                   wh +
                                   " " ,
                           args);
    }

    /**
     * ret_summ is ret_qty times price, so returning 4 at 1500 stores 6000. With qty 10, a ret_qty
     * of 0 gives status 3, 4 gives 1, and 10 gives 2. A later put overwrites an earlier one, so
     * qty 0 with ret_qty 0 also gives 2, and the equality test is exact on doubles.
     */
    public void updateListQty(int _id,double qty,double price, double ret_qty)
    {
        ContentValues cv = new ContentValues();
        cv.put("_id", _id);
        cv.put("qty", qty);
        cv.put("ret_qty", ret_qty);
        cv.put("ret_summ", ret_qty*price);
        // Status follows the returned quantity: none, partial or all of it
        cv.put("status_id", 3);
        if (ret_qty>0) {
            cv.put("status_id", 1);
        }
        if (qty==ret_qty) {
            cv.put("status_id", 2);
        }

        final SQLiteDatabase db = this.getWritableDatabase();
        db.update("doc_inv_list", cv, "_id="+Integer.toString(_id), null);
    }

    /**
     * Writes the same quantity and return sum as updateListQty but takes the status from the
     * caller instead of deriving it.
     */
    public void updateListQtyStatus(int _id,double qty,double price, double ret_qty, int status_id)
    {
        ContentValues cv = new ContentValues();
        cv.put("_id", _id);
        cv.put("qty", qty);
        cv.put("ret_qty", ret_qty);
        cv.put("ret_summ", ret_qty*price);
        cv.put("status_id", status_id);

        final SQLiteDatabase db = this.getWritableDatabase();
        db.update("doc_inv_list", cv, "_id="+Integer.toString(_id), null);
    }

    /**
     * Sets one status on every line of the invoice, leaving quantities and sums untouched.
     */
    public void updateListStatusAll(int inv_id, int status_id)
    {
        ContentValues cv = new ContentValues();
        cv.put("status_id", status_id);

        final SQLiteDatabase db = this.getWritableDatabase();
        db.update("doc_inv_list", cv, "inv_id="+Integer.toString(inv_id), null);
    }

    public void delClientAll() {
        final SQLiteDatabase db = this.getReadableDatabase();
        String where = "DELETE FROM dic_clients";
        db.execSQL(where);
    }

    /**
     * The external client id becomes the row key, so adding the same client twice without
     * delClientAll makes insert return -1.
     */
    public void addClient(int client_id,String name,String address,double dolg)
    {
        ContentValues cv = new ContentValues();
        cv.put("_id", client_id);
        cv.put("name", name);
        cv.put("address", address);
        cv.put("dolg", dolg);

        final SQLiteDatabase db = this.getWritableDatabase();
        db.insert("dic_clients", "name", cv);
    }

    /**
     * Each quote in the search text is doubled so it stays inside the string literals. An empty
     * search returns every client; otherwise a row matches on an exact _id or on the text
     * appearing in name or address, with SQLite's LIKE ignoring ASCII case. A null search throws
     * before any query runs.
     */
    public Cursor getClientAll(String search) {
        final SQLiteDatabase db = this.getReadableDatabase();
        search =search.replace("'","''");
        String wh="";
        if (!search.equals("")) {
            wh=" WHERE _id='"+ search +"' OR name LIKE '%"+search+"%' OR address LIKE '%"+search+"%'";
        }
        return db.rawQuery("SELECT _id, name, address, dolg " +
                                   "FROM dic_clients " +
                                   wh +
                                   " " ,
                           null);
    }

    public void delProdAll() {
        final SQLiteDatabase db = this.getReadableDatabase();
        String where = "DELETE FROM dic_prod";
        db.execSQL(where);
    }

    public void addProd(int _id,String name,String grp_name,double price)
    {
        ContentValues cv = new ContentValues();
        cv.put("_id", _id);
        cv.put("name", name);
        cv.put("grp_name", grp_name);
        cv.put("price", price);

        final SQLiteDatabase db = this.getWritableDatabase();
        db.insert("dic_prod", "name", cv);
    }

    /**
     * The group test is always present, and a non-empty search adds OR terms, so the result is the
     * selected group's products plus any product whose name or group contains the text.
     */
    public Cursor getProdAll(String sel_grp,String search) {
        final SQLiteDatabase db = this.getReadableDatabase();
        search =search.replace("'", "''");
        String grp = sel_grp == null ? null : sel_grp.replace("'", "''");
        String wh=" WHERE grp_name='"+grp +"'";
        if (!search.equals("")) {
            wh+=" OR name LIKE '%"+search+"%'";
            wh+=" OR grp_name LIKE '%"+search+"%'";
        }
        return db.rawQuery("SELECT _id, name, grp_name, price " +
                                   "FROM dic_prod " +
                                   wh +
                                   " " ,
                           null);
    }

    /**
     * Gives one row per distinct grp_name. The largest product _id in each group is returned under
     * the name _id, so this cursor has an _id column like the other queries.
     */
    public Cursor getProdGrpAll() {
        final SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("SELECT MAX(_id) as _id, grp_name " +
                                   "FROM dic_prod " +
                                   "GROUP BY grp_name " ,
                           null);
    }

    /**
     * wh is added after the table name as it is, so an empty string deletes every payment row.
     */
    public void delPayAll(String wh) {
        final SQLiteDatabase db = this.getReadableDatabase();
        String where = "DELETE FROM doc_pay "+ wh;
        db.execSQL(where);
    }

    /**
     * curdate is set to today via getDate, and ticket_id and dolg are left NULL. addPayTicket is
     * the counterpart that fills ticket_id and dolg and leaves inv_id NULL.
     */
    public void addPay(int client_id, double pay_1, double pay_2, double pay_3, String notes, int is_confirmed, int is_sent, int inv_id,
                       double pay_cur, double pay_rate, double pay_ret
    )
    {
        ContentValues cv = new ContentValues();

        cv.put("curdate", getDate());
        cv.put("client_id", client_id);
        cv.put("pay_1", pay_1);
        cv.put("pay_2", pay_2);
        cv.put("pay_3", pay_3);
        cv.put("pay_cur", pay_cur);
        cv.put("pay_rate", pay_rate);
        cv.put("pay_ret", pay_ret);
        cv.put("notes", notes);
        cv.put("is_confirmed", is_confirmed);
        cv.put("is_sent", is_sent);
        cv.put("inv_id", inv_id);

        final SQLiteDatabase db = this.getWritableDatabase();
        db.insert("doc_pay", "name", cv);
    }

    /**
     * Same row shape as addPay, but the payment is keyed to a ticket and also stores dolg.
     */
    public void addPayTicket(int client_id, double pay_1, double pay_2, double pay_3, String notes, int is_confirmed, int is_sent, int ticket_id,
                             double pay_cur, double pay_rate, double dolg, double pay_ret
    )
    {
        ContentValues cv = new ContentValues();

        cv.put("curdate", getDate());
        cv.put("client_id", client_id);
        cv.put("pay_1", pay_1);
        cv.put("pay_2", pay_2);
        cv.put("pay_3", pay_3);
        cv.put("pay_cur", pay_cur);
        cv.put("pay_rate", pay_rate);
        cv.put("pay_ret", pay_ret);
        cv.put("notes", notes);
        cv.put("is_confirmed", is_confirmed);
        cv.put("is_sent", is_sent);
        cv.put("ticket_id", ticket_id);
        cv.put("dolg", dolg);

        final SQLiteDatabase db = this.getWritableDatabase();
        db.insert("doc_pay", "name", cv);
    }

    /**
     * Only the amounts, notes and flags change; curdate, client_id, inv_id, ticket_id and dolg
     * keep their stored values.
     */
    public void updatePay(int _id, double pay_1, double pay_2, double pay_3, String notes, int is_confirmed, int is_sent,
                          double pay_cur, double pay_rate, double pay_ret)
    {
        ContentValues cv = new ContentValues();

        cv.put("pay_1", pay_1);
        cv.put("pay_2", pay_2);
        cv.put("pay_3", pay_3);
        cv.put("pay_cur", pay_cur);
        cv.put("pay_rate", pay_rate);
        cv.put("pay_ret", pay_ret);
        cv.put("notes", notes);
        cv.put("is_confirmed", is_confirmed);
        cv.put("is_sent", is_sent);

        final SQLiteDatabase db = this.getWritableDatabase();
        db.update("doc_pay", cv, "_id="+Integer.toString(_id), null);
    }

    /**
     * The two subqueries look up the client's name and address per row, so a payment whose
     * client_id has no dic_clients row still comes back, with NULL in both. wh is inserted as it
     * is, as in delPayAll.
     */
    public Cursor getPayAll(String wh) {
        final SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("SELECT _id, curdate, client_id, " +
                                   "(SELECT name FROM dic_clients WHERE _id=client_id) as name, " +
                                   "(SELECT address FROM dic_clients WHERE _id=client_id) as address, " +
                                   "pay_1, pay_2, pay_3, notes, is_confirmed, is_sent, pay_cur, pay_rate, " +
                                   "pay_ret," +
                                   "inv_id, ticket_id, dolg " +
                                   "FROM doc_pay " +
                                   wh +
                                   " " ,
                           null);
    }

    /**
     * wh is inserted as it is, so an empty string removes every tracked point.
     */
    public void delTrackerAll(String wh) {
        final SQLiteDatabase db = this.getReadableDatabase();
        String where = "DELETE FROM doc_tracker "+ wh;
        db.execSQL(where);
    }

    /**
     * curtime is the time of the insert, taken from getTimeAsMySQL, not a time supplied with the
     * coordinates.
     */
    public void addTracker(double gps_lat, double gps_lng, double battery_level)
    {
        ContentValues cv = new ContentValues();
        cv.put("curtime", getTimeAsMySQL());
        cv.put("gps_lat", gps_lat);
        cv.put("gps_lng", gps_lng);
        cv.put("battery_level", battery_level);

        final SQLiteDatabase db = this.getWritableDatabase();
        db.insert("doc_tracker", "name", cv);
    }

    /**
     * wh is inserted as it is, and with no ORDER BY the row order is whatever SQLite returns.
     */
    public Cursor getTrackerAll(String wh) {
        final SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("SELECT _id, curtime, gps_lat, gps_lng, battery_level " +
                                   "FROM doc_tracker " +
                                   wh +
                                   " " ,
                           null);
    }

    /**
     * Clears all equipment rows before a fresh set is added through addEquip.
     */
    public void delEquipAll() {
        final SQLiteDatabase db = this.getReadableDatabase();
        String where = "DELETE FROM doc_equip";
        db.execSQL(where);
    }

    /**
     * _id is left out, so SQLite assigns the rowid for this INTEGER PRIMARY KEY; updateEquip later
     * targets rows by that value, not by equip_id.
     */
    public void addEquip(int equip_id, String equip_name, double qty, int out_id)
    {
        ContentValues cv = new ContentValues();
        cv.put("equip_id", equip_id);
        cv.put("equip_name", equip_name);
        cv.put("qty", qty);
        cv.put("out_id", out_id);

        final SQLiteDatabase db = this.getWritableDatabase();
        db.insert("doc_equip", "name", cv);
    }

    /**
     * Changes only qty, keyed by the SQLite-assigned _id.
     */
    public void updateEquip(int _id, double qty)
    {
        ContentValues cv = new ContentValues();
        cv.put("qty", qty);

        final SQLiteDatabase db = this.getWritableDatabase();
        db.update("doc_equip", cv, "_id="+Integer.toString(_id), null);

    }

    /**
     * Returns every equipment row with no filter or ordering.
     */
    public Cursor getEquipAll() {
        final SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("SELECT _id, equip_id, equip_name, qty, out_id " +
                                   "FROM doc_equip " +
                                   " " ,
                           null);
    }
}
