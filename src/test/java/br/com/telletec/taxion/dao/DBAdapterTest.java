package br.com.telletec.taxion.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Table name -> column names. */
    private static Map<String, Set<String>> shape(SQLiteDatabase db) {
        Map<String, Set<String>> result = new TreeMap<String, Set<String>>();
        // These two tables are created by Android and by AUTOINCREMENT, not by DBAdapter, so they
        // are left out of the comparison.
        Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
        while (t.moveToNext()) {
            Set<String> columns = new TreeSet<String>();
            // In table_info, column 1 of each row is the column name.
            Cursor c = db.rawQuery("PRAGMA table_info(" + t.getString(0) + ")", null);
            while (c.moveToNext()) columns.add(c.getString(1));
            c.close();
            result.put(t.getString(0), columns);
        }
        t.close();
        return result;
    }

    @Test
    public void freshDatabaseHasTheSixTables() {
        SQLiteDatabase db = new DBAdapter.DbHelper(ctx).getWritableDatabase();
        assertEquals(new TreeSet<String>(Arrays.asList("Config", "Favorite", "Message", "Ride", "Route", "User")), shape(db).keySet());
        assertEquals(DBAdapter.DATABASE_VERSION, db.getVersion());
        db.close();
    }

    @Test
    public void versionOneUpgradesToTheFreshShapeKeepingRows() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath(DBAdapter.DATABASE_NAME), null);
        // The replace strings must match DBAdapter's CREATE strings exactly; if they stop
        // matching, nothing is cut and the file no longer has the old shape.
        old.execSQL(DBAdapter.tableUser.replace(", photo BLOB, registerGCM TEXT", ""));
        old.execSQL(DBAdapter.tableConfig.replace(", dateSyncFavorite TEXT, language INTEGER", ""));
        old.execSQL(DBAdapter.tableRide.replace(", formaPGTO TEXT, code TEXT, codeName TEXT, m_phone_1 TEXT, prog TEXT, rating INTEGER, driverProfile TEXT, photo BLOB, price TEXT", ""));
        old.execSQL(DBAdapter.tableRoute);
        // Favorite is written out in full instead of being derived from a current CREATE string.
        old.execSQL("CREATE TABLE Favorite (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, address TEXT, addressNumber TEXT, " +
                "Complement TEXT, neighborhood TEXT, city TEXT, state TEXT, lat TEXT, lng TEXT);");
        old.execSQL("INSERT INTO User (name, email) VALUES ('Ana', 'ana@x.com')");
        old.execSQL("INSERT INTO Config (iv, lat) VALUES ('abc', '-23.5')");
        old.execSQL("INSERT INTO Ride (corridaId, flgStatus) VALUES (7, 'Z')");
        old.execSQL("INSERT INTO Route (corridaId, lat) VALUES (7, '-23.6')");
        // Version 1 makes DbHelper run its upgrade path when the file is opened again.
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = new DBAdapter.DbHelper(ctx).getWritableDatabase();
        // This checks 14 as a literal, while freshDatabaseHasTheSixTables compares with
        // DATABASE_VERSION.
        assertEquals(14, db.getVersion());
        assertEquals("Ana|ana@x.com", DatabaseUtils.stringForQuery(db, "SELECT name || '|' || email FROM User", null));
        // The old rows have to survive, and the language column added by the upgrade must read 0
        // for them. The same holds for rating in Ride.
        assertEquals("abc|-23.5|0", DatabaseUtils.stringForQuery(db, "SELECT iv || '|' || lat || '|' || language FROM Config", null));
        assertEquals("7|Z|0", DatabaseUtils.stringForQuery(db, "SELECT corridaId || '|' || flgStatus || '|' || rating FROM Ride", null));
        assertEquals("-23.6", DatabaseUtils.stringForQuery(db, "SELECT lat FROM Route WHERE corridaId = 7", null));
        Map<String, Set<String>> upgraded = shape(db);
        db.close();

        // Deleting the file makes DbHelper create everything from scratch, and that shape must
        // equal the upgraded one.
        ctx.deleteDatabase(DBAdapter.DATABASE_NAME);
        SQLiteDatabase fresh = new DBAdapter.DbHelper(ctx).getWritableDatabase();
        assertEquals(shape(fresh), upgraded);
        fresh.close();
    }

    @Test
    public void adaptersOpenAtOnceShareTheDatabaseThatClosesWithTheLast() {
        DBAdapter config = new ClsConfigAdapter(ctx).open();
        // ourDatabase is the connection opened by the first adapter, kept here so its state can be
        // checked after both adapters close.
        SQLiteDatabase db = DBAdapter.ourDatabase;
        DBAdapter route = new ClsRouterAdapter(ctx).open();
        route.close();
        config.close();
        // Route is closed first and config last; only the final state is checked, namely that the
        // shared database is closed.
        assertFalse(db.isOpen());
    }
}
