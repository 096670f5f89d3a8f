/*
 * Stores the rides reported by the server in the local Ride table and reads them back as ClsRide
 * objects. toValues and toRide map the same column names in both directions, so a new column must
 * be added to both. registerRide picks insert or update by corridaId. deleteRideOld trims the
 * table to the newest rides and deleteRideSerie to the ones the server still lists. deleteSerie is
 * shared with the message and route adapters, so all three tables drop the same rides.
 */
package br.com.telletec.taxion.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import br.com.telletec.taxion.model.ClsRide;

import java.util.ArrayList;

/**
 * Rides of the Ride table. Every method opens and closes the database itself, so it may also be
 * called inside an open() / close() pair of the caller.
 */
public class ClsDispatchAdapter extends DBAdapter {

    /**
     * How many rides are kept locally: getRideLimit returns at most this many, newest first, and
     * deleteRideOld removes the rest.
     */
    public static final int LIMIT_RIDE = 20;

    public ClsDispatchAdapter(Context ctx) {
        super(ctx);
    }

    public ArrayList<ClsRide> getRideLimit() {
        ArrayList<ClsRide> result = new ArrayList<ClsRide>();
        open();
        // Newest first by corridaId, at most LIMIT_RIDE rows; an empty table gives an empty list,
        // never null.
        Cursor c = ourDatabase.query(DATABASE_RIDE, null, null, null, null, null, "corridaId DESC", String.valueOf(LIMIT_RIDE));
        // moveToNext starts before the first row, so the loop reads each row exactly once.
        while (c.moveToNext())
            result.add(toRide(c));
        c.close();
        close();
        return result;
    }

    /**
     * Null when the ride is not stored. Route and message are left unset.
     */
    public ClsRide getRide(String corridaId) {
        ClsRide result = null;
        open();
        // If the same corridaId was stored more than once, the row inserted last (highest _id) is
        // returned.
        Cursor c = ourDatabase.query(DATABASE_RIDE, null, "corridaId = ?", new String[]{String.valueOf(corridaId)}, null, null, "_id DESC", "1");
        if (c.moveToFirst())
            result = toRide(c);
        c.close();
        close();
        return result;
    }

    public boolean existsRide(String corridaId) {
        open();
        Cursor c = ourDatabase.query(DATABASE_RIDE, new String[]{"_id"}, "corridaId = ?", new String[]{String.valueOf(corridaId)}, null, null, null);
        // Any count above zero means the ride exists, so duplicate rows also read as existing.
        boolean result = c.getCount() > 0;
        c.close();
        close();
        return result;
    }

    public boolean saveRide(ClsRide ride) {
        open();
        long id = ourDatabase.insert(DATABASE_RIDE, null, toValues(ride));
        close();
        // insert returns -1 on failure, which becomes false.
        return id != -1;
    }

    /**
     * A ride without photo keeps the photo already stored.
     */
    public boolean updateRide(ClsRide ride) {
        open();
        // Updates every row with this corridaId; false when none matched, and in that case nothing
        // is inserted.
        int rows = ourDatabase.update(DATABASE_RIDE, toValues(ride), "corridaId = ?", new String[]{ride.getCorridaId()});
        close();
        return rows > 0;
    }

    public boolean registerRide(ClsRide ride) {
        // The check and the write each open and close the database on their own, one after the
        // other.
        return existsRide(ride.getCorridaId()) ? updateRide(ride) : saveRide(ride);
    }

    public boolean deleteRide(String corridaId) {
        open();
        // Removes every row with that corridaId; false when none existed.
        int rows = ourDatabase.delete(DATABASE_RIDE, "corridaId = ?", new String[]{String.valueOf(corridaId)});
        close();
        return rows > 0;
    }

    /**
     * Keeps only the LIMIT_RIDE newest rides.
     */
    public void deleteRideOld() {
        open();
        // The subquery keeps the LIMIT_RIDE rows with the highest corridaId. With 25 rides the 5
        // lowest are deleted; with 20 or fewer, none are.
        ourDatabase.execSQL("DELETE FROM Ride WHERE _id NOT IN (SELECT _id FROM Ride ORDER BY corridaId DESC LIMIT ?)",
                new Object[]{LIMIT_RIDE});
        close();
    }

    /**
     * serie is the comma list of the ride ids the server still lists; every other ride is removed.
     */
    public void deleteRideSerie(String serie) {
        open();
        deleteSerie(DATABASE_RIDE, serie);
        close();
    }

    public boolean updatePhoto(String corridaId, byte[] photo) {
        ContentValues values = new ContentValues();
        // Only the photo column changes, and a null array clears the stored photo.
        values.put("photo", photo);
        open();
        int rows = ourDatabase.update(DATABASE_RIDE, values, "corridaId = ?", new String[]{String.valueOf(corridaId)});
        close();
        return rows > 0;
    }

    /**
     * Deletes from table the rows whose corridaId is not in the comma list serie. The database
     * must be open.
     */
    static int deleteSerie(String table, String serie) {
        // Example: ",12,15" splits into "", "12" and "15", giving the placeholders "?,?,?". Rows
        // with ids 12 and 15, or an empty id, are kept and the rest deleted. An empty serie
        // deletes every ride whose corridaId is not empty.
        String[] ids = serie.split(",");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            // Trimming lets " 12" from a spaced list match the stored "12".
            ids[i] = ids[i].trim();
            marks.append(i == 0 ? "?" : ",?");
        }
        // The ids go in as bound arguments, one placeholder each, never pasted into the SQL text;
        // the return value is the number of rows deleted.
        return ourDatabase.delete(table, "corridaId NOT IN (" + marks + ")", ids);
    }

    private ContentValues toValues(ClsRide r) {
        ContentValues v = new ContentValues();
        // corridaId is the column that registerRide, updateRide and the series deletes match on.
        v.put("corridaId", r.getCorridaId());
        v.put("os", r.getOs());
        v.put("businessName", r.getBusinessName());
        v.put("coopName", r.getCoopName());
        v.put("passenger", r.getPassenger());
        v.put("address", r.getAddress());
        v.put("addressNumber", r.getAddressNumber());
        v.put("addressComplement", r.getAddressComplement());
        v.put("neighborhood", r.getNeighborhood());
        v.put("city", r.getCity());
        v.put("state", r.getState());
        v.put("reference", r.getReference());
        v.put("phone_1", r.getPhone_1());
        v.put("phone_2", r.getPhone_2());
        v.put("cellphone", r.getCellphone());
        v.put("userName", r.getUserName());
        v.put("destiny", r.getDestiny());
        v.put("voucher", r.getVoucher());
        v.put("payment", r.getPayment());
        v.put("cc", r.getCc());
        v.put("registration", r.getRegistration());
        v.put("flgStatus", r.getFlgStatus());
        v.put("previsionDate", r.getPrevisionDate());
        v.put("solicityDate", r.getSolicityDate());
        v.put("pa", r.getPa());
        v.put("time", r.getTime());
        v.put("error", r.getError());
        v.put("errorNumber", r.getErrorNumber());
        v.put("lat", r.getLat());
        v.put("lng", r.getLng());
        v.put("vtr", r.getVtr());
        v.put("driversName", r.getDriversName());
        v.put("placa", r.getPlaca());
        v.put("coopPhone", r.getCoopPhone());
        v.put("formaPGTO", r.getFormaPGTO());
        v.put("code", r.getCode());
        v.put("codeName", r.getCodeName());
        v.put("m_phone_1", r.getM_phone_1());
        v.put("prog", r.getProg());
        v.put("rating", r.getRating());
        v.put("driverProfile", r.getDriverProfile());
        // Leaving photo out of the values when it is null keeps a stored photo on update; on
        // insert the column gets the table default.
        if (r.getPhoto() != null)
            v.put("photo", r.getPhoto());
        v.put("price", r.getPrice());
        return v;
    }

    private ClsRide toRide(Cursor c) {
        ClsRide r = new ClsRide();
        r.setCorridaId(s(c, "corridaId"));
        r.setOs(s(c, "os"));
        r.setBusinessName(s(c, "businessName"));
        r.setCoopName(s(c, "coopName"));
        r.setPassenger(s(c, "passenger"));
        r.setAddress(s(c, "address"));
        r.setAddressNumber(s(c, "addressNumber"));
        r.setAddressComplement(s(c, "addressComplement"));
        r.setNeighborhood(s(c, "neighborhood"));
        r.setCity(s(c, "city"));
        r.setState(s(c, "state"));
        r.setReference(s(c, "reference"));
        r.setPhone_1(s(c, "phone_1"));
        r.setPhone_2(s(c, "phone_2"));
        r.setCellphone(s(c, "cellphone"));
        r.setUserName(s(c, "userName"));
        r.setDestiny(s(c, "destiny"));
        r.setVoucher(s(c, "voucher"));
        r.setPayment(s(c, "payment"));
        r.setCc(s(c, "cc"));
        r.setRegistration(s(c, "registration"));
        r.setFlgStatus(s(c, "flgStatus"));
        r.setPrevisionDate(s(c, "previsionDate"));
        r.setSolicityDate(s(c, "solicityDate"));
        r.setPa(s(c, "pa"));
        r.setTime(s(c, "time"));
        r.setError(s(c, "error"));
        r.setErrorNumber(s(c, "errorNumber"));
        r.setLat(s(c, "lat"));
        r.setLng(s(c, "lng"));
        r.setVtr(s(c, "vtr"));
        r.setDriversName(s(c, "driversName"));
        r.setPlaca(s(c, "placa"));
        r.setCoopPhone(s(c, "coopPhone"));
        r.setFormaPGTO(s(c, "formaPGTO"));
        r.setCode(s(c, "code"));
        r.setCodeName(s(c, "codeName"));
        r.setM_phone_1(s(c, "m_phone_1"));
        r.setProg(s(c, "prog"));
        r.setRating(c.getInt(c.getColumnIndexOrThrow("rating")));
        // A ride stored without a profile reads back as the text "null", as the server sends it.
        r.setDriverProfile(String.valueOf(s(c, "driverProfile")));
        // The blob is read as stored; a ride without a photo gives null.
        r.setPhoto(c.getBlob(c.getColumnIndexOrThrow("photo")));
        r.setPrice(s(c, "price"));
        return r;
    }

    private static String s(Cursor c, String column) {
        // getColumnIndexOrThrow throws when the column is absent, so a missing column fails at
        // once instead of reading as null.
        return c.getString(c.getColumnIndexOrThrow(column));
    }
}
