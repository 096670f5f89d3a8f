/*
 * Keeps the app's settings in a single Config row: the initialization vector, the last address
 * position, the favorites sync date and the language. getConfig is the only method that creates
 * the row, so an update made before its first call touches no row and returns false. Dates pass
 * through the text format of ClsRouterAdapter.
 */
package br.com.telletec.taxion.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import br.com.telletec.taxion.model.ClsConfig;

import java.security.SecureRandom;
import java.util.Date;

/**
 * The one row of the Config table. Every method opens and closes the database itself.
 */
public class ClsConfigAdapter extends DBAdapter {

    public ClsConfigAdapter(Context ctx) {
        super(ctx);
    }

    /**
     * Creates the row on first use, with a new random initialization vector (32 hex digits) and
     * language 0.
     */
    public ClsConfig getConfig() {
        open();
        // Sorting by _id ascending with a limit of 1 reads the first row, even if more rows exist.
        Cursor c = ourDatabase.query(DATABASE_CONFIG, null, null, null, null, null, "_id", "1");
        if (!c.moveToFirst()) {
            c.close();
            // Sixteen random bytes, each written as two lowercase hex digits; for example byte
            // 0x0a becomes "0a".
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            StringBuilder hex = new StringBuilder();
            for (byte b : iv)
                hex.append(String.format("%02x", b));
            ContentValues v = new ContentValues();
            v.put("iv", hex.toString());
            v.put("language", 0);
            ourDatabase.insert(DATABASE_CONFIG, null, v);
            // The query is repeated so the rest of the method reads the row just inserted through
            // the same cursor path.
            c = ourDatabase.query(DATABASE_CONFIG, null, null, null, null, null, "_id", "1");
            c.moveToFirst();
        }
        ClsConfig conf = new ClsConfig();
        conf.setInitialization(c.getString(c.getColumnIndexOrThrow("iv")));
        String lat = c.getString(c.getColumnIndexOrThrow("lat"));
        String lng = c.getString(c.getColumnIndexOrThrow("lng"));
        // The position columns stay null until updateLastAddress runs; until then lat and lng are
        // left unset on the ClsConfig.
        if (lat != null && lng != null) {
            conf.setLat(Double.parseDouble(lat));
            conf.setLng(Double.parseDouble(lng));
        }
        conf.setDateSyncFavorite(ClsRouterAdapter.toDate(c.getString(c.getColumnIndexOrThrow("dateSyncFavorite"))));
        // The stored integer is the enum ordinal, so reordering TypeLanguage changes which
        // language existing rows read as.
        conf.setLanguage(ClsConfig.TypeLanguage.values()[c.getInt(c.getColumnIndexOrThrow("language"))]);
        c.close();
        close();
        return conf;
    }

    public boolean updateLastAddress(double lat, double lng) {
        ContentValues v = new ContentValues();
        v.put("lat", String.valueOf(lat));
        v.put("lng", String.valueOf(lng));
        return update(v);
    }

    public boolean updateDateSyncFavorite(Date dateSyncFavorite) {
        ContentValues v = new ContentValues();
        v.put("dateSyncFavorite", ClsRouterAdapter.toText(dateSyncFavorite));
        return update(v);
    }

    public Date getDateSyncFavorite() {
        open();
        Cursor c = ourDatabase.query(DATABASE_CONFIG, new String[]{"dateSyncFavorite"}, null, null, null, null, "_id", "1");
        Date result = c.moveToFirst() ? ClsRouterAdapter.toDate(c.getString(0)) : null;
        c.close();
        close();
        return result;
    }

    private boolean update(ContentValues v) {
        open();
        // There is no where clause, so the change goes to every row, which is the single config
        // row.
        int rows = ourDatabase.update(DATABASE_CONFIG, v, null, null);
        close();
        return rows > 0;
    }
}
