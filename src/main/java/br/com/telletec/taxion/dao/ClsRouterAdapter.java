/*
 * Records taxi position points per ride, reads back the newest one, and provides the date text
 * conversion that the other local tables use. Points are only ever appended, so the latest point
 * of a ride has the highest _id.
 */
package br.com.telletec.taxion.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import br.com.telletec.taxion.model.ClsRoute;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Taxi positions of the rides (Route table). Every method opens and closes the database itself.
 */
public class ClsRouterAdapter extends DBAdapter {

    /**
     * How dates are kept in the TEXT columns of the local tables.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public ClsRouterAdapter(Context ctx) {
        super(ctx);
    }

    /**
     * The last stored point of the ride, limited to the given status when it is not null. Null
     * when there is none.
     */
    public ClsRoute getLastRoute(String corridaId, String status) {
        ClsRoute result = null;
        open();
        // With a status given, the newest point of that status is found even when later points
        // have another status.
        Cursor c = (status == null)
                ? ourDatabase.query(DATABASE_ROUTE, null, "corridaId = ?", new String[]{String.valueOf(corridaId)}, null, null, "_id DESC", "1")
                : ourDatabase.query(DATABASE_ROUTE, null, "corridaId = ? AND status = ?", new String[]{corridaId, status}, null, null, "_id DESC", "1");
        if (c.moveToFirst()) {
            result = new ClsRoute();
            result.setCorridaId(c.getString(c.getColumnIndexOrThrow("corridaId")));
            result.setDate(toDate(c.getString(c.getColumnIndexOrThrow("date"))));
            // Commas are turned into dots before parsing, so "-23,5" and "-23.5" both read as
            // -23.5.
            result.setLat(Double.parseDouble(c.getString(c.getColumnIndexOrThrow("lat")).replace(",", ".")));
            result.setLng(Double.parseDouble(c.getString(c.getColumnIndexOrThrow("lng")).replace(",", ".")));
            result.setStatus(c.getString(c.getColumnIndexOrThrow("status")));
        }
        c.close();
        close();
        return result;
    }

    /**
     * A null route stores nothing and gives false.
     */
    public boolean saveRoute(ClsRoute route) {
        if (route == null)
            return false;
        ContentValues v = new ContentValues();
        v.put("corridaId", route.getCorridaId());
        v.put("date", toText(route.getDate()));
        // Stored as text via String.valueOf, which always writes a dot, e.g. -23.5 becomes
        // "-23.5".
        v.put("lat", String.valueOf(route.getLat()));
        v.put("lng", String.valueOf(route.getLng()));
        v.put("status", route.getStatus());
        open();
        long id = ourDatabase.insert(DATABASE_ROUTE, null, v);
        close();
        return id != -1;
    }

    /**
     * Removes the points of every ride not in the comma list serie.
     */
    public void deleteRouteSerie(String serie) {
        open();
        ClsDispatchAdapter.deleteSerie(DATABASE_ROUTE, serie);
        close();
    }

    static String toText(Date date) {
        // Locale.US keeps the digits and format the same whatever the device locale; a null date
        // stays null. A formatter is created on each call, so no SimpleDateFormat instance is
        // shared between threads.
        return (date == null) ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    static Date toDate(String text) {
        try {
            return (text == null) ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            // Unreadable text, such as a date in another format, gives null instead of an
            // exception.
            return null;
        }
    }
}
