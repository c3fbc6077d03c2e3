/*
 * Exposes a local SQLite database of six tables through the Android ContentProvider interface. A
 * static UriMatcher maps each incoming URI to one of twelve route codes, one for a whole table and
 * one for a single row per table, and query, getType, insert, delete and update each switch on
 * that code. The nested SQLiteOpenHelper owns the schema: it creates the tables on first open and
 * migrates older files step by step by version number. Queries, deletes and updates build their
 * table and where clauses in a fresh SelectionBuilder per call, while inserts call the database
 * directly. The helper is only built in onCreate, so the data callbacks rely on that having run
 * first.
 */
package com.evneto.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

// A Content provider
//================================================================================
public class EvnetoProvider extends ContentProvider {

    /**
     * Every route below is registered under this one authority, so a URI with any other authority
     * gets NO_MATCH and falls to the default branch of each switch.
     */
    private static final String AUTHORITY = EvnetoContract.CONTENT_AUTHORITY;
    /**
     * Route codes come in pairs: an odd code for a whole table and the next even code for one row
     * of it, addressed by a trailing path segment. The switches in query, getType, delete and
     * update handle both codes of each pair, while insert accepts only the odd, whole-table codes.
     */
    public static final int ROUTE_USERS = 1;
    public static final int ROUTE_USERS_ID = 2;
    public static final int ROUTE_MERCHANTS = 3;
    public static final int ROUTE_MERCHANTS_ID = 4;
    public static final int ROUTE_PAYMENT_ABSTRACTS = 5;
    public static final int ROUTE_PAYMENT_ABSTRACTS_ID = 6;
    public static final int ROUTE_PAYMENT_ABSTRACTS_LAST_INFO = 7;
    public static final int ROUTE_PAYMENT_ABSTRACTS_LAST_INFO_ID = 8;
    public static final int ROUTE_BILL_ABSTRACTS = 9;
    public static final int ROUTE_BILL_ABSTRACTS_ID = 10;
    public static final int ROUTE_BILL_ABSTRACTS_LAST_INFO = 11;
    public static final int ROUTE_BILL_ABSTRACTS_LAST_INFO_ID = 12;

    /**
     * Built once for the class; match returns NO_MATCH (-1) for any URI not registered below, and
     * every switch in this provider sends that to its default branch, which throws
     * UnsupportedOperationException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, EvnetoContract.PATH_USERS, ROUTE_USERS);
        sUriMatcher.addURI(AUTHORITY, EvnetoContract.PATH_USERS + "/*", ROUTE_USERS_ID);
        sUriMatcher.addURI(AUTHORITY, EvnetoContract.PATH_MERCHANTS, ROUTE_MERCHANTS);
        sUriMatcher.addURI(AUTHORITY, EvnetoContract.PATH_MERCHANTS + "/*", ROUTE_MERCHANTS_ID);
        sUriMatcher.addURI(AUTHORITY, EvnetoContract.PATH_PAYMENT_ABSTRACTS, ROUTE_PAYMENT_ABSTRACTS);
        sUriMatcher.addURI(AUTHORITY, EvnetoContract.PATH_PAYMENT_ABSTRACTS + "/*", ROUTE_PAYMENT_ABSTRACTS_ID);
        sUriMatcher.addURI(AUTHORITY, EvnetoContract.PATH_PAYMENT_ABSTRACTS_LAST_INFO, ROUTE_PAYMENT_ABSTRACTS_LAST_INFO);
        sUriMatcher.addURI(AUTHORITY, EvnetoContract.PATH_PAYMENT_ABSTRACTS_LAST_INFO + "/*", ROUTE_PAYMENT_ABSTRACTS_LAST_INFO_ID);
        sUriMatcher.addURI(AUTHORITY, EvnetoContract.PATH_BILL_ABSTRACTS, ROUTE_BILL_ABSTRACTS);
        sUriMatcher.addURI(AUTHORITY, EvnetoContract.PATH_BILL_ABSTRACTS + "/*", ROUTE_BILL_ABSTRACTS_ID);
        sUriMatcher.addURI(AUTHORITY, EvnetoContract.PATH_BILL_ABSTRACTS_LAST_INFO, ROUTE_BILL_ABSTRACTS_LAST_INFO);
        sUriMatcher.addURI(AUTHORITY, EvnetoContract.PATH_BILL_ABSTRACTS_LAST_INFO + "/*", ROUTE_BILL_ABSTRACTS_LAST_INFO_ID);
    }

    /**
     * Set in onCreate and shared by query, insert, delete and update. SQLiteOpenHelper opens the
     * file lazily, on the first getReadableDatabase or getWritableDatabase call, and that first
     * open is when the helper's onCreate or onUpgrade runs.
     */
    EvnetoDatabase _evnetoDatabase;

    // Defaults
    //-------------------------------------------------------------------------------------------
    public EvnetoProvider() {
    }


    // Durable db params, etc
    //-------------------------------------------------------------------------------------------
    static class EvnetoDatabase extends SQLiteOpenHelper {
        // TABLE: USER
        public static final int DATABASE_VERSION = 107;
        /**
         * This file name and DATABASE_VERSION are handed to SQLiteOpenHelper; raising the version
         * makes the next open call onUpgrade with the stored and the new number, so every change
         * to a CREATE string here also needs a matching step in onUpgrade for files that already
         * exist.
         */
        public static final String DATABASE_NAME = "evneto.local.db";
        /**
         * The type suffixes start with a space so plain concatenation yields valid column
         * definitions: "APP_TOKEN" + TYPE_TEXT + COMMA_SEP gives "APP_TOKEN TEXT,". The last
         * column of each table leaves out COMMA_SEP before the closing parenthesis.
         */
        private static final String TYPE_TEXT = " TEXT";
        private static final String TYPE_INTEGER = " INTEGER";
        private static final String COMMA_SEP = ",";
        private static final String TYPE_REAL = " REAL";
        /**
         * In SQLite an INTEGER PRIMARY KEY column aliases the rowid, so the id that insertOrThrow
         * returns is this _id, and the single-row routes look rows up with _id=? against it. The
         * other five tables declare _id the same way.
         */
        private static final String SQL_CREATE_USER =
                "CREATE TABLE USER ( " +
                "_id INTEGER PRIMARY KEY" + COMMA_SEP +
                "APP_TOKEN" + TYPE_TEXT + COMMA_SEP +
                "USER_ID" + TYPE_INTEGER + COMMA_SEP +
                "NAME" + TYPE_TEXT + COMMA_SEP +
                "USERNAME" + TYPE_TEXT + COMMA_SEP +
                "CURRENT_MERCHANT" + TYPE_INTEGER + COMMA_SEP +
                "PICTURE_SMALL" + TYPE_TEXT + COMMA_SEP +
                "PICTURE_MEDIUM" + TYPE_TEXT + COMMA_SEP +
                "PICTURE_BIG" + TYPE_TEXT +
                ");";
        /**
         * IF EXISTS makes each drop a no-op when the table is absent, so onUpgrade can run all six
         * drops on an old file that lacks some of these tables.
         */
        private static final String SQL_DELETE_USER =
                "DROP TABLE IF EXISTS USER";

        // TABLE: MERCHANT
        private static String SQL_CREATE_MERCHANT =
                "CREATE TABLE MERCHANT ( " +
                "_id INTEGER PRIMARY KEY" + COMMA_SEP +
                "APP_TOKEN" + TYPE_TEXT + COMMA_SEP +
                "MERCHANT_ID" + TYPE_INTEGER + COMMA_SEP +
                "NAME" + TYPE_TEXT + COMMA_SEP +
                "BANK_NAME" + TYPE_TEXT + COMMA_SEP +
                "ACCOUNT_NUMBER" + TYPE_TEXT + COMMA_SEP +
                "HAS_BANK_ACCOUNT" + TYPE_INTEGER + COMMA_SEP +
                "HAS_ACCEPTED_TERMS" + TYPE_INTEGER + COMMA_SEP +
                "HAS_STARTED_MERCHANT" + TYPE_INTEGER + COMMA_SEP +
                "PICTURE_SMALL" + TYPE_TEXT + COMMA_SEP +
                "PICTURE_MEDIUM" + TYPE_TEXT + COMMA_SEP +
                "PICTURE_BIG" + TYPE_TEXT + COMMA_SEP +
                "USE_TIP" + TYPE_INTEGER + COMMA_SEP +
                "DEFAULT_TIP" + TYPE_REAL + COMMA_SEP +
                "MTI_MANDATORY" + TYPE_INTEGER + COMMA_SEP +
                "MTI_LABEL" + TYPE_TEXT +
                ");";
        private static final String SQL_DELETE_MERCHANT =
                "DROP TABLE IF EXISTS MERCHANT";

        // TABLE: PAYMENT_ABSTRACT
        private static final String SQL_CREATE_PAYMENT_ABSTRACT =
                "CREATE TABLE PAYMENT_ABSTRACT ( " +
                "_id INTEGER PRIMARY KEY" + COMMA_SEP +
                "USER_ID" + TYPE_INTEGER + COMMA_SEP +
                "AMOUNT" + TYPE_REAL + COMMA_SEP +
                "SUBJECT" + TYPE_TEXT + COMMA_SEP +
                "EXTERNAL_ID" + TYPE_TEXT + COMMA_SEP +
                "TO_FIELD" + TYPE_TEXT + COMMA_SEP +
                "PAYED" + TYPE_REAL + COMMA_SEP +
                "CURRENCY" + TYPE_TEXT + COMMA_SEP +
                "STATUS" + TYPE_TEXT + COMMA_SEP +
                "LAST_UPDATED" + TYPE_INTEGER + COMMA_SEP +
                "UPDATED" + TYPE_INTEGER + COMMA_SEP +
                "ARCHIVED" + TYPE_INTEGER + COMMA_SEP +
                "EXPIRES_DATE" + TYPE_INTEGER + COMMA_SEP +
                "BILL_TYPE" + TYPE_TEXT +
                " );";
        private static final String SQL_DELETE_PAYMENT_ABSTRACT =
                "DROP TABLE IF EXISTS PAYMENT_ABSTRACT";

        // TABLE: PAYMENT_ABSTRACT_LAST_INFO
        private static final String SQL_CREATE_PAYMENT_ABSTRACT_LAST_INFO =
                "CREATE TABLE PAYMENT_ABSTRACT_LAST_INFO ( " +
                "_id INTEGER PRIMARY KEY" + COMMA_SEP +
                "USER_ID" + TYPE_INTEGER + COMMA_SEP +
                "DATE" + TYPE_INTEGER +
                " );";
        private static final String SQL_DELETE_PAYMENT_ABSTRACT_LAST_INFO =
                "DROP TABLE IF EXISTS PAYMENT_ABSTRACT_LAST_INFO";

        // TABLE: BILL_ABSTRACT
        private static final String SQL_CREATE_BILL_ABSTRACT =
                "CREATE TABLE BILL_ABSTRACT ( " +
                "_id INTEGER PRIMARY KEY" + COMMA_SEP +
                EvnetoContract.BillAbstract.COLUMN_NAME_MERCHANT_ID + TYPE_INTEGER + COMMA_SEP +
                EvnetoContract.BillAbstract.COLUMN_NAME_AMOUNT + TYPE_REAL + COMMA_SEP +
                EvnetoContract.BillAbstract.COLUMN_NAME_SUBJECT + TYPE_TEXT + COMMA_SEP +
                EvnetoContract.BillAbstract.COLUMN_NAME_EXTERNAL_ID + TYPE_TEXT + COMMA_SEP +
                EvnetoContract.BillAbstract.COLUMN_NAME_PARTICIPANTS + TYPE_TEXT + COMMA_SEP +
                EvnetoContract.BillAbstract.COLUMN_NAME_PAYMENTS_COUNT + TYPE_INTEGER + COMMA_SEP +
                EvnetoContract.BillAbstract.COLUMN_NAME_PAYMENTS_READY + TYPE_INTEGER + COMMA_SEP +
                EvnetoContract.BillAbstract.COLUMN_NAME_PAYED + TYPE_REAL + COMMA_SEP +
                EvnetoContract.BillAbstract.COLUMN_NAME_CURRENCY + TYPE_TEXT + COMMA_SEP +
                EvnetoContract.BillAbstract.COLUMN_NAME_TYPE + TYPE_TEXT + COMMA_SEP +
                EvnetoContract.BillAbstract.COLUMN_NAME_LAST_UPDATED + TYPE_INTEGER + COMMA_SEP +
                EvnetoContract.BillAbstract.COLUMN_NAME_UPDATED + TYPE_INTEGER + COMMA_SEP +
                EvnetoContract.BillAbstract.COLUMN_NAME_EXPIRES_DATE + TYPE_INTEGER + COMMA_SEP +
                EvnetoContract.BillAbstract.COLUMN_NAME_ARCHIVED + TYPE_INTEGER + COMMA_SEP +
                EvnetoContract.BillAbstract.COLUMN_NAME_PAYMENTS_REJECTED + TYPE_INTEGER + COMMA_SEP +
                EvnetoContract.BillAbstract.COLUMN_NAME_REJECTED + TYPE_REAL + COMMA_SEP +
                EvnetoContract.BillAbstract.COLUMN_NAME_WARNING + TYPE_TEXT +
                " );";
        private static final String SQL_DELETE_BILL_ABSTRACT =
                "DROP TABLE IF EXISTS BILL_ABSTRACT";

        // TABLE: BILL_ABSTRACT_LAST_INFO
        private static final String SQL_CREATE_BILL_ABSTRACT_LAST_INFO =
                "CREATE TABLE BILL_ABSTRACT_LAST_INFO ( " +
                "_id INTEGER PRIMARY KEY" + COMMA_SEP +
                "MERCHANT_ID" + TYPE_INTEGER + COMMA_SEP +
                "DATE" + TYPE_INTEGER +
                " );";
        private static final String SQL_DELETE_BILL_ABSTRACT_LAST_INFO =
                "DROP TABLE IF EXISTS BILL_ABSTRACT_LAST_INFO";


        //-------------------------------------------------------------------------------------------
        public EvnetoDatabase(Context context) {

            // The null CursorFactory selects SQLite's default cursor; the version passed here is
            // what the stored file's version is compared against on open.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        //-------------------------------------------------------------------------------------------
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only for a file with no schema yet, and again from onUpgrade after everything
            // is dropped. It builds all six tables in their current form, so these strings must
            // produce the same columns a migrated file ends up with.
            db.execSQL(SQL_CREATE_USER);
            db.execSQL(SQL_CREATE_MERCHANT);
            db.execSQL(SQL_CREATE_PAYMENT_ABSTRACT);
            db.execSQL(SQL_CREATE_PAYMENT_ABSTRACT_LAST_INFO);
            db.execSQL(SQL_CREATE_BILL_ABSTRACT);
            db.execSQL(SQL_CREATE_BILL_ABSTRACT_LAST_INFO);
        }

        //-------------------------------------------------------------------------------------------
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Files older than version 100 are not migrated: all six tables are dropped and
            // recreated empty, and the else branch is skipped because onCreate already yields the
            // current schema.
            if (oldVersion < 100) {
                db.execSQL(SQL_DELETE_USER);
                db.execSQL(SQL_DELETE_MERCHANT);
                db.execSQL(SQL_DELETE_PAYMENT_ABSTRACT);
                db.execSQL(SQL_DELETE_PAYMENT_ABSTRACT_LAST_INFO);
                db.execSQL(SQL_DELETE_BILL_ABSTRACT);
                db.execSQL(SQL_DELETE_BILL_ABSTRACT_LAST_INFO);

                onCreate(db);
            } else {
                // The steps below are separate ifs, not else-ifs, so an old file runs every later
                // step in order. For example oldVersion 101 runs the <102, <103, <105 and <107
                // blocks, while 105 or 106 runs only the <107 block.
                if (oldVersion < 101) {
                    // Reached only by files at version 100; any newer file already has these two
                    // columns from SQL_CREATE_MERCHANT, and adding them again would fail.
                    db.execSQL("ALTER TABLE MERCHANT ADD COLUMN USE_TIP INTEGER");
                    db.execSQL("ALTER TABLE MERCHANT ADD COLUMN DEFAULT_TIP REAL");

                    // ALTER TABLE ADD COLUMN with no DEFAULT leaves existing rows NULL, so these
                    // updates give old merchant rows 0 instead. Rows inserted later still get NULL
                    // unless the caller sets the columns.
                    db.execSQL("UPDATE MERCHANT SET USE_TIP=0");
                    db.execSQL("UPDATE MERCHANT SET DEFAULT_TIP=0");
                }

                if (oldVersion < 102) {
                    db.execSQL("ALTER TABLE MERCHANT ADD COLUMN MTI_MANDATORY INTEGER");
                    db.execSQL("ALTER TABLE MERCHANT ADD COLUMN MTI_LABEL TEXT");

                    // Same backfill for the next two columns: every existing merchant row gets
                    // MTI_MANDATORY 0 and MTI_LABEL the text 'ID'.
                    db.execSQL("UPDATE MERCHANT SET MTI_MANDATORY=0");
                    db.execSQL("UPDATE MERCHANT SET MTI_LABEL='ID'");
                }

                if (oldVersion < 103) {
                    // Reached by files at versions 100 to 102.
                    db.execSQL("ALTER TABLE PAYMENT_ABSTRACT ADD COLUMN BILL_TYPE TEXT");

                    // Rather than backfill BILL_TYPE, both payment tables are emptied, so no row
                    // survives with the new column NULL.
                    db.execSQL("DELETE FROM PAYMENT_ABSTRACT");
                    db.execSQL("DELETE FROM PAYMENT_ABSTRACT_LAST_INFO");
                }

                if (oldVersion < 105) {
                    // Uses the same EvnetoContract column names as SQL_CREATE_BILL_ABSTRACT.
                    // Upgraded and freshly created tables therefore get identical column names.
                    db.execSQL("ALTER TABLE BILL_ABSTRACT ADD COLUMN " + EvnetoContract.BillAbstract.COLUMN_NAME_PAYMENTS_REJECTED + " INTEGER");
                    db.execSQL("ALTER TABLE BILL_ABSTRACT ADD COLUMN " + EvnetoContract.BillAbstract.COLUMN_NAME_REJECTED + " REAL");
                    db.execSQL("ALTER TABLE BILL_ABSTRACT ADD COLUMN " + EvnetoContract.BillAbstract.COLUMN_NAME_WARNING + " TEXT");

                    // The bill tables are emptied the same way once their three columns are added,
                    // leaving no row with those columns unset.
                    db.execSQL("DELETE FROM BILL_ABSTRACT");
                    db.execSQL("DELETE FROM BILL_ABSTRACT_LAST_INFO");
                }

                // This step changes no schema; it only empties all four payment and bill tables,
                // and it runs for any file from 100 to 106, including one that has just passed the
                // earlier blocks.
                if (oldVersion < 107) {
                    db.execSQL("DELETE FROM BILL_ABSTRACT");
                    db.execSQL("DELETE FROM BILL_ABSTRACT_LAST_INFO");

                    db.execSQL("DELETE FROM PAYMENT_ABSTRACT");
                    db.execSQL("DELETE FROM PAYMENT_ABSTRACT_LAST_INFO");
                }
            }
        }
    }

    // Callbacks
    //-------------------------------------------------------------------------------------------
    @Override
    public boolean onCreate() {
        // Only constructs the helper and does not open the file, so no SQL runs here; returning
        // true reports the provider as loaded.
        _evnetoDatabase = new EvnetoDatabase(getContext());
        return true;
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOder) {
        // Get the database
        SQLiteDatabase db = _evnetoDatabase.getReadableDatabase();
        // A new builder per call keeps the where clauses of one request out of the next.
        SelectionBuilder builder = new SelectionBuilder();

        // Which context?
        Context c = getContext();
        Cursor cursor;
        // Each single-row case adds an _id=? clause and then falls through into its table case,
        // which names the table, adds the caller's selection and runs the query. For example, the
        // users path plus "/7" adds _id=? with "7", then falls into ROUTE_USERS, which also adds
        // whatever selection the caller passed.
        int uriMatch = sUriMatcher.match(uri);
        switch (uriMatch) {
            case ROUTE_USERS_ID:
                // getLastPathSegment returns the text the * wildcard matched; it goes in as a
                // bound argument, not pasted into the SQL.
                String rowId = uri.getLastPathSegment();
                builder.where(BaseColumns._ID + "=?", rowId);
                // no break
            case ROUTE_USERS:
                builder.table(EvnetoContract.User.TABLE_NAME)
                        .where(selection, selectionArgs);
                // The caller's projection and sort order are passed through unchanged; the cursor
                // comes back open and the caller owns closing it.
                cursor = builder.query(db, projection, sortOder);
                assert c != null;
                // Registers the cursor on the requested URI, so a ContentResolver.notifyChange on
                // that URI tells this cursor's observers to reload.
                cursor.setNotificationUri(c.getContentResolver(), uri);
                return cursor;
            case ROUTE_MERCHANTS_ID:
                String merchantRowId = uri.getLastPathSegment();
                builder.where(BaseColumns._ID + "=?", merchantRowId);
                // no break
            case ROUTE_MERCHANTS:
                builder.table(EvnetoContract.Merchant.TABLE_NAME)
                        .where(selection, selectionArgs);
                cursor = builder.query(db, projection, sortOder);
                assert c != null;
                cursor.setNotificationUri(c.getContentResolver(), uri);
                return cursor;
            case ROUTE_PAYMENT_ABSTRACTS_ID:
                String paymentAbstractRowId = uri.getLastPathSegment();
                builder.where(BaseColumns._ID + "=?", paymentAbstractRowId);
                // no break
            case ROUTE_PAYMENT_ABSTRACTS:
                builder.table(EvnetoContract.PaymentAbstract.TABLE_NAME)
                        .where(selection, selectionArgs);
                cursor = builder.query(db, projection, sortOder);
                assert c != null;
                cursor.setNotificationUri(c.getContentResolver(), uri);
                return cursor;
            case ROUTE_PAYMENT_ABSTRACTS_LAST_INFO_ID:
                String paymentAbstractLastInfoRowId = uri.getLastPathSegment();
                builder.where(BaseColumns._ID + "=?", paymentAbstractLastInfoRowId);
                // no break
            case ROUTE_PAYMENT_ABSTRACTS_LAST_INFO:
                builder.table(EvnetoContract.PaymentAbstractLastInfo.TABLE_NAME)
                        .where(selection, selectionArgs);
                cursor = builder.query(db, projection, sortOder);
                assert c != null;
                cursor.setNotificationUri(c.getContentResolver(), uri);
                return cursor;
            case ROUTE_BILL_ABSTRACTS_ID:
                String billAbstractRowId = uri.getLastPathSegment();
                builder.where(BaseColumns._ID + "=?", billAbstractRowId);
                // no break
            case ROUTE_BILL_ABSTRACTS:
                builder.table(EvnetoContract.BillAbstract.TABLE_NAME)
                        .where(selection, selectionArgs);
                cursor = builder.query(db, projection, sortOder);
                assert c != null;
                cursor.setNotificationUri(c.getContentResolver(), uri);
                return cursor;
            case ROUTE_BILL_ABSTRACTS_LAST_INFO_ID:
                String billAbstractLastInfoRowId = uri.getLastPathSegment();
                builder.where(BaseColumns._ID + "=?", billAbstractLastInfoRowId);
                // no break
            case ROUTE_BILL_ABSTRACTS_LAST_INFO:
                builder.table(EvnetoContract.BillAbstractLastInfo.TABLE_NAME)
                        .where(selection, selectionArgs);
                cursor = builder.query(db, projection, sortOder);
                assert c != null;
                cursor.setNotificationUri(c.getContentResolver(), uri);
                return cursor;
            default:
                // Any URI that matched no route, including one with extra path segments, is
                // rejected with an exception rather than a null cursor.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public String getType(Uri uri) {
        final String type;
        // Table routes map to the contract's CONTENT_TYPE and single-row routes to
        // CONTENT_ITEM_TYPE, so a caller can tell a list from one row by MIME type without
        // querying.
        switch (sUriMatcher.match(uri)) {
            case ROUTE_USERS:
                type = EvnetoContract.User.CONTENT_TYPE;
                break;
            case ROUTE_USERS_ID:
                type = EvnetoContract.User.CONTENT_ITEM_TYPE;
                break;
            case ROUTE_MERCHANTS:
                type = EvnetoContract.Merchant.CONTENT_TYPE;
                break;
            case ROUTE_MERCHANTS_ID:
                type = EvnetoContract.Merchant.CONTENT_ITEM_TYPE;
                break;
            case ROUTE_PAYMENT_ABSTRACTS:
                type = EvnetoContract.PaymentAbstract.CONTENT_TYPE;
                break;
            case ROUTE_PAYMENT_ABSTRACTS_ID:
                type = EvnetoContract.PaymentAbstract.CONTENT_ITEM_TYPE;
                break;
            case ROUTE_PAYMENT_ABSTRACTS_LAST_INFO:
                type = EvnetoContract.PaymentAbstractLastInfo.CONTENT_TYPE;
                break;
            case ROUTE_PAYMENT_ABSTRACTS_LAST_INFO_ID:
                type = EvnetoContract.PaymentAbstractLastInfo.CONTENT_ITEM_TYPE;
                break;
            case ROUTE_BILL_ABSTRACTS:
                type = EvnetoContract.BillAbstract.CONTENT_TYPE;
                break;
            case ROUTE_BILL_ABSTRACTS_ID:
                type = EvnetoContract.BillAbstract.CONTENT_ITEM_TYPE;
                break;
            case ROUTE_BILL_ABSTRACTS_LAST_INFO:
                type = EvnetoContract.BillAbstractLastInfo.CONTENT_TYPE;
                break;
            case ROUTE_BILL_ABSTRACTS_LAST_INFO_ID:
                type = EvnetoContract.BillAbstractLastInfo.CONTENT_ITEM_TYPE;
                break;
            default:
                // Unknown URIs throw here instead of returning null.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return type;
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        // Get the writable database
        SQLiteDatabase db = _evnetoDatabase.getWritableDatabase();
        assert db != null;

        Uri returnUri;
        // Only the six table routes are accepted; an insert on a single-row URI falls to the
        // default branch and throws, since the row id is assigned by the database.
        switch (sUriMatcher.match(uri)) {
            case ROUTE_USERS:
                // insertOrThrow throws SQLException on failure instead of returning -1, so the id
                // here is a real row. The result is CONTENT_URI, a slash, then that id; row 12
                // gives CONTENT_URI + "/12".
                final long userId = db.insertOrThrow(EvnetoContract.User.TABLE_NAME, null, cv);
                returnUri = Uri.parse(EvnetoContract.User.CONTENT_URI + "/" + userId);
                break;
            case ROUTE_MERCHANTS:
                final long merchantId = db.insertOrThrow(EvnetoContract.Merchant.TABLE_NAME, null, cv);
                returnUri = Uri.parse(EvnetoContract.Merchant.CONTENT_URI + "/" + merchantId);
                break;
            case ROUTE_PAYMENT_ABSTRACTS:
                final long paymentId = db.insertOrThrow(EvnetoContract.PaymentAbstract.TABLE_NAME, null, cv);
                returnUri = Uri.parse(EvnetoContract.PaymentAbstract.CONTENT_URI + "/" + paymentId);
                break;
            case ROUTE_PAYMENT_ABSTRACTS_LAST_INFO:
                final long paymentLastInfoId = db.insertOrThrow(EvnetoContract.PaymentAbstractLastInfo.TABLE_NAME, null, cv);
                returnUri = Uri.parse(EvnetoContract.PaymentAbstractLastInfo.CONTENT_URI + "/" + paymentLastInfoId);
                break;
            case ROUTE_BILL_ABSTRACTS:
                final long billAbstractId = db.insertOrThrow(EvnetoContract.BillAbstract.TABLE_NAME, null, cv);
                returnUri = Uri.parse(EvnetoContract.BillAbstract.CONTENT_URI + "/" + billAbstractId);
                break;
            case ROUTE_BILL_ABSTRACTS_LAST_INFO:
                final long billAbstractLastInfoId = db.insertOrThrow(EvnetoContract.BillAbstractLastInfo.TABLE_NAME, null, cv);
                returnUri = Uri.parse(EvnetoContract.BillAbstractLastInfo.CONTENT_URI + "/" + billAbstractLastInfoId);
                break;
            default:
                // Reached both by unregistered URIs and by registered single-row URIs.
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
        }
        return returnUri;
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Get the writable database
        SelectionBuilder builder = new SelectionBuilder();
        // Opening for writing here is also the first open if no query ran yet, so a pending
        // onCreate or onUpgrade of the helper runs at this point.
        SQLiteDatabase db = _evnetoDatabase.getWritableDatabase();
        int uriMatch = sUriMatcher.match(uri);

        // Single-row cases add both the _id=? clause from the last path segment and the caller's
        // selection to the same builder before delete runs; table cases add the caller's selection
        // alone. The builder's returned count is passed straight back to the caller.
        switch (uriMatch) {
            case ROUTE_USERS_ID:
                String userId = uri.getLastPathSegment();
                return builder.table(EvnetoContract.User.TABLE_NAME)
                        .where(BaseColumns._ID + "=?", userId)
                        .where(selection, selectionArgs)
                        .delete(db);

            case ROUTE_USERS:
                // With no id clause, which rows are removed is decided by the caller's selection
                // and selectionArgs alone.
                return builder.table(EvnetoContract.User.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(db);

            case ROUTE_MERCHANTS_ID:
                String merchantId = uri.getLastPathSegment();
                return builder.table(EvnetoContract.Merchant.TABLE_NAME)
                        .where(BaseColumns._ID + "=?", merchantId)
                        .where(selection, selectionArgs)
                        .delete(db);

            case ROUTE_MERCHANTS:
                return builder.table(EvnetoContract.Merchant.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(db);
            case ROUTE_PAYMENT_ABSTRACTS_ID:
                String paymentId = uri.getLastPathSegment();
                return builder.table(EvnetoContract.PaymentAbstract.TABLE_NAME)
                        .where(BaseColumns._ID + "=?", paymentId)
                        .where(selection, selectionArgs)
                        .delete(db);
            case ROUTE_PAYMENT_ABSTRACTS:
                return builder.table(EvnetoContract.PaymentAbstract.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(db);
            case ROUTE_PAYMENT_ABSTRACTS_LAST_INFO_ID:
                String paymentLastInfoId = uri.getLastPathSegment();
                return builder.table(EvnetoContract.PaymentAbstractLastInfo.TABLE_NAME)
                        .where(BaseColumns._ID + "=?", paymentLastInfoId)
                        .where(selection, selectionArgs)
                        .delete(db);
            case ROUTE_PAYMENT_ABSTRACTS_LAST_INFO:
                return builder.table(EvnetoContract.PaymentAbstractLastInfo.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(db);
            case ROUTE_BILL_ABSTRACTS_ID:
                String billId = uri.getLastPathSegment();
                return builder.table(EvnetoContract.BillAbstract.TABLE_NAME)
                        .where(BaseColumns._ID + "=?", billId)
                        .where(selection, selectionArgs)
                        .delete(db);
            case ROUTE_BILL_ABSTRACTS:
                return builder.table(EvnetoContract.BillAbstract.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(db);
            case ROUTE_BILL_ABSTRACTS_LAST_INFO_ID:
                String billLastInfoId = uri.getLastPathSegment();
                return builder.table(EvnetoContract.BillAbstractLastInfo.TABLE_NAME)
                        .where(BaseColumns._ID + "=?", billLastInfoId)
                        .where(selection, selectionArgs)
                        .delete(db);
            case ROUTE_BILL_ABSTRACTS_LAST_INFO:
                return builder.table(EvnetoContract.BillAbstractLastInfo.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(db);
            default:
                // Unregistered URIs throw rather than reporting zero rows deleted.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

    }

    // -------------------------------------------------------------------------------------
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        SelectionBuilder builder = new SelectionBuilder();
        // Same lazy open as in delete: the first writable open may run the helper's onCreate or
        // onUpgrade.
        SQLiteDatabase db = _evnetoDatabase.getWritableDatabase();
        int uriMatch = sUriMatcher.match(uri);

        // Follows the same pattern as delete: single-row cases add _id=? from the last path
        // segment before the caller's selection, table cases use the selection alone,
        // contentValues goes unchanged to every route, and the builder's update result is returned
        // as-is.
        switch (uriMatch) {
            case ROUTE_USERS_ID:
                String userId = uri.getLastPathSegment();
                return builder.table(EvnetoContract.User.TABLE_NAME)
                        .where(BaseColumns._ID + "=?", userId)
                        .where(selection, selectionArgs)
                        .update(db, contentValues);
            case ROUTE_USERS:
                return builder.table(EvnetoContract.User.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .update(db, contentValues);
            case ROUTE_MERCHANTS_ID:
                String merchantId = uri.getLastPathSegment();
                return builder.table(EvnetoContract.Merchant.TABLE_NAME)
                        .where(BaseColumns._ID + "=?", merchantId)
                        .where(selection, selectionArgs)
                        .update(db, contentValues);
            case ROUTE_MERCHANTS:
                return builder.table(EvnetoContract.Merchant.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .update(db, contentValues);
            case ROUTE_PAYMENT_ABSTRACTS_ID:
                String paymentId = uri.getLastPathSegment();
                return builder.table(EvnetoContract.PaymentAbstract.TABLE_NAME)
                        .where(BaseColumns._ID + "=?", paymentId)
                        .where(selection, selectionArgs)
                        .update(db, contentValues);
            case ROUTE_PAYMENT_ABSTRACTS:
                return builder.table(EvnetoContract.PaymentAbstract.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .update(db, contentValues);
            case ROUTE_PAYMENT_ABSTRACTS_LAST_INFO_ID:
                String paymentLastInfoId = uri.getLastPathSegment();
                return builder.table(EvnetoContract.PaymentAbstractLastInfo.TABLE_NAME)
                        .where(BaseColumns._ID + "=?", paymentLastInfoId)
                        .where(selection, selectionArgs)
                        .update(db, contentValues);
            case ROUTE_PAYMENT_ABSTRACTS_LAST_INFO:
                return builder.table(EvnetoContract.PaymentAbstractLastInfo.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .update(db, contentValues);
            case ROUTE_BILL_ABSTRACTS_ID:
                String billId = uri.getLastPathSegment();
                return builder.table(EvnetoContract.BillAbstract.TABLE_NAME)
                        .where(BaseColumns._ID + "=?", billId)
                        .where(selection, selectionArgs)
                        .update(db, contentValues);
            case ROUTE_BILL_ABSTRACTS:
                return builder.table(EvnetoContract.BillAbstract.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .update(db, contentValues);
            case ROUTE_BILL_ABSTRACTS_LAST_INFO_ID:
                String billLastInfoId = uri.getLastPathSegment();
                return builder.table(EvnetoContract.BillAbstractLastInfo.TABLE_NAME)
                        .where(BaseColumns._ID + "=?", billLastInfoId)
                        .where(selection, selectionArgs)
                        .update(db, contentValues);
            case ROUTE_BILL_ABSTRACTS_LAST_INFO:
                return builder.table(EvnetoContract.BillAbstractLastInfo.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .update(db, contentValues);
            default:
                // Unregistered URIs throw rather than reporting zero rows updated.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }
}
