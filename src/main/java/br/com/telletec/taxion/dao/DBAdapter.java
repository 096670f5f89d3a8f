/*
 * Keeps one SQLite connection shared by every adapter instance through static fields and a static
 * open counter, so subclasses wrap their work in open() and close() calls. The nested DbHelper
 * builds all six tables from the CREATE strings on a fresh install, and on an existing install
 * applies each version's ALTER steps in version order. Each constructor stores its Context in the
 * static ourContext, because the guarding flag is an instance field that starts false. open() must
 * run before ourDatabase is read, since only open() assigns it.
 */
package br.com.telletec.taxion.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

abstract public class DBAdapter {
    /**
     * Read when a DbHelper is constructed, so a change takes effect only at the next open() that
     * finds the counter at zero.
     */
    public static String DATABASE_NAME = "taxion.db";
    public static final String DATABASE_USER = "User";
    public static final String DATABASE_CONFIG = "Config";
    public static final String DATABASE_RIDE = "Ride";
    public static final String DATABASE_ROUTE = "Route";
    public static final String DATABASE_FAVORITE = "Favorite";
    public static final String DATABASE_MESSAGE = "Message";

    /**
     * Raising this runs onUpgrade on existing installs. Each schema change needs a new oldVersion
     * guard in onUpgrade and a matching edit to the CREATE string, so fresh and upgraded databases
     * agree.
     */
    public static final int DATABASE_VERSION = 14;

    public static DbHelper ourHelper;
    public static Context ourContext;
    public static SQLiteDatabase ourDatabase;
    /**
     * These flags belong to each instance, while the fields they mark are static (the helper is
     * made anew by the open count, not by ourDB).
     */
    boolean ourConstructorBool = false;
    boolean ourDB = false;
    /**
     * Counts open() calls not yet matched by a close(). The helper is built when the count is zero
     * and closed when it drops back to zero.
     */
    private static int countConnectionOpen = 0;

    /**
     * onCreate runs these strings only for a new database file. Existing installs reach the same
     * columns through the onUpgrade steps instead.
     */
    public static final String tableUser = "CREATE TABLE User (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, email TEXT, password TEXT, cellphone TEXT, fbid TEXT, photo BLOB, registerGCM TEXT);";
    public static final String tableConfig = "CREATE TABLE Config (_id INTEGER PRIMARY KEY AUTOINCREMENT, iv TEXT, lat TEXT, lng TEXT, dateSyncFavorite TEXT, language INTEGER);";
    public static final String tableRide = "CREATE TABLE Ride (_id INTEGER PRIMARY KEY AUTOINCREMENT, corridaId INTEGER, os TEXT, " +
            "businessName TEXT, coopName TEXT" + "businessName TEXT, passenger TEXT, address TEXT, addressNumber TEXT, " +
            "addressComplement TEXT, neighborhood TEXT, city TEXT, state TEXT, reference TEXT, phone_1 TEXT, phone_2 TEXT, cellphone TEXT, " +
            "userName TEXT, destiny TEXT, voucher TEXT, payment TEXT, cc TEXT, registration TEXT, flgStatus TEXT, previsionDate TEXT, solicityDate TEXT, " +
            "pa TEXT, time TEXT, error TEXT, errorNumber TEXT, lat TEXT, lng TEXT, vtr TEXT, driversName TEXT, placa TEXT, coopPhone TEXT, " +
            "formaPGTO TEXT, code TEXT, codeName TEXT, m_phone_1 TEXT, prog TEXT, rating INTEGER, driverProfile TEXT, photo BLOB, price TEXT);";
    public static final String tableRoute = "CREATE TABLE Route (_id INTEGER PRIMARY KEY AUTOINCREMENT, corridaId INTEGER, date TEXT, lat TEXT, lng TEXT, status TEXT);";
    public static final String tableFavorite = "CREATE TABLE Favorite (_id INTEGER PRIMARY KEY AUTOINCREMENT, favoriteId INTEGER, name TEXT, address TEXT, " +
            "addressNumber TEXT, Complement TEXT, neighborhood TEXT, city TEXT, state TEXT, reference TEXT, lat TEXT, lng TEXT, active INTEGER," +
            " formaPGTO TEXT, code TEXT, codeName TEXT);";
    public static final String tableMessage = "CREATE TABLE Message (_id INTEGER PRIMARY KEY AUTOINCREMENT, messageId INTEGER, corridaId INTEGER, message TEXT, date TEXT, origin INTEGER, read INTEGER);";

    // CONSTRUTOR
    public DBAdapter(Context ctx) {
        if (!ourConstructorBool) {
            ourConstructorBool = true;
            ourContext = ctx;

        }
    }

    /**
     * Pair each call with exactly one close(). A new helper is made only while no connection is
     * open, so adapters opened at once share one. The first getWritableDatabase call on a helper
     * also triggers onCreate or onUpgrade.
     */
    public DBAdapter open() throws SQLException {

        // Example: the first open sees 0, builds a helper and the count becomes 1. A nested open
        // sees 1 and reuses that helper, making 2. The count then goes 2 to 1 on the first close,
        // with no effect, and 1 to 0 on the second, which closes the helper.
        if (countConnectionOpen == 0) {
            ourHelper = new DbHelper(ourContext);
            ourDB = true;
        }
        countConnectionOpen++;
        // Called on every open. After its first call the helper returns the database it already
        // holds, and that first call is where creation or upgrade happens.
        ourDatabase = ourHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        countConnectionOpen--;
        // Relies on an earlier open() having set ourDatabase.
        if (countConnectionOpen == 0 && ourDatabase.isOpen()) {
            ourHelper.close();
        }
    }

    /**
     * Passing true leaves the count unchanged, so this caller's open stays counted and the helper
     * closes only if the count is already zero.
     */
    public void close(boolean keepConnectionOpen) {
        if (!keepConnectionOpen)
            countConnectionOpen--;
        if (countConnectionOpen == 0 && ourDatabase.isOpen()) {
            ourHelper.close();
        }
    }

    // FUNÇÃO SQLITE HELPER
    public static class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context) {
            // A null factory makes SQLite use its default cursor factory.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(tableUser);
            db.execSQL(tableConfig);
            db.execSQL(tableRide);
            db.execSQL(tableRoute);
            db.execSQL(tableFavorite);
            db.execSQL(tableMessage);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            // The guards test "less than", not equality, so an install at version 3 upgrading to
            // 14 runs the blocks for 4, 5, 6, 7, 8, 9, 11, 13 and 14 in that order.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE Config ADD COLUMN dateSyncFavorite TEXT;");
                db.execSQL("ALTER TABLE Favorite ADD COLUMN favoriteId INTEGER;");
                db.execSQL("ALTER TABLE Favorite ADD COLUMN reference TEXT;");
                db.execSQL("ALTER TABLE Favorite ADD COLUMN active INTEGER;");
            }
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE Ride ADD COLUMN formaPGTO TEXT;");
                db.execSQL("ALTER TABLE Ride ADD COLUMN code TEXT;");
                db.execSQL("ALTER TABLE Ride ADD COLUMN codeName TEXT;");

                db.execSQL("ALTER TABLE Favorite ADD COLUMN formaPGTO TEXT;");
                db.execSQL("ALTER TABLE Favorite ADD COLUMN code TEXT;");
                db.execSQL("ALTER TABLE Favorite ADD COLUMN codeName TEXT;");
            }
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE User ADD COLUMN photo BLOB;");
            }
            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE Ride ADD COLUMN m_phone_1 TEXT;");
            }
            if (oldVersion < 6) {
                db.execSQL("ALTER TABLE User ADD COLUMN registerGCM TEXT;");
            }
            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE Ride ADD COLUMN prog TEXT;");
            }
            if (oldVersion < 8) {
                db.execSQL("ALTER TABLE Ride ADD COLUMN rating INTEGER;");

                // ADD COLUMN leaves existing rows null, so this gives earlier rides an explicit 0.
                db.execSQL("UPDATE Ride SET rating = 0");
            }
            if (oldVersion < 9) {
                db.execSQL("ALTER TABLE Config ADD COLUMN language INTEGER;");

                db.execSQL("UPDATE Config SET language = 0");
            }
            // No steps exist for versions 10 or 12. If CREATE fails, for example because Message
            // already exists, the exception is caught, the UPDATE is skipped and the later blocks
            // still run.
            if (oldVersion < 11) {
                try {
                    db.execSQL("CREATE TABLE Message (_id INTEGER PRIMARY KEY AUTOINCREMENT, messageId INTEGER, corridaId INTEGER, message TEXT, date TEXT, origin INTEGER, read INTEGER);");

                    db.execSQL("UPDATE Message SET read = 1");
                } catch (Exception e) {

                }
            }
            if (oldVersion < 13) {
                db.execSQL("ALTER TABLE Ride ADD COLUMN driverProfile TEXT;");
                db.execSQL("ALTER TABLE Ride ADD COLUMN photo BLOB;");
            }
            if (oldVersion < 14) {
                db.execSQL("ALTER TABLE Ride ADD COLUMN price TEXT;");
            }
        }
    }
}
