/*
 * Stores the signed-in user's profile in a single User row, encrypting the password on write and
 * decrypting it on read with the ClsCryptoAux passed in. saveUser writes the whole profile, and
 * the update methods change single columns of the existing row. deleteUser empties the table,
 * which CtrDisconnect uses for logout.
 */
package br.com.telletec.taxion.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.util.ClsCryptoAux;

/**
 * The one row of the User table. The password is stored encrypted by the crypto helper and read
 * back in plain text. Every method opens and closes the database itself.
 */
public class ClsUserAdapter extends DBAdapter {

    private ClsCryptoAux crypto;

    public ClsUserAdapter(Context ctx, ClsCryptoAux crypto) {
        super(ctx);
        this.crypto = crypto;
    }

    /**
     * Null when no user is stored.
     */
    public ClsUser getUser() {
        ClsUser user = null;
        open();
        // The first row by _id is read; any extra rows are ignored.
        Cursor c = ourDatabase.query(DATABASE_USER, null, null, null, null, null, "_id", "1");
        if (c.moveToFirst()) {
            user = new ClsUser();
            user.setName(c.getString(c.getColumnIndexOrThrow("name")));
            user.setEmail(c.getString(c.getColumnIndexOrThrow("email")));
            String password = c.getString(c.getColumnIndexOrThrow("password"));
            // A null column stays null instead of being passed to the decryption.
            user.setPassword(password == null ? null : crypto.getDecryptAES(password));
            user.setCellphone(c.getString(c.getColumnIndexOrThrow("cellphone")));
            user.setFbID(c.getString(c.getColumnIndexOrThrow("fbid")));
            user.setPhoto(c.getBlob(c.getColumnIndexOrThrow("photo")));
            user.setRegisterGCM(c.getString(c.getColumnIndexOrThrow("registerGCM")));
        }
        c.close();
        close();
        return user;
    }

    /**
     * Replaces the fields of the stored user, or stores the first one. A user without photo or
     * registerGCM keeps the ones already stored.
     */
    public boolean saveUser(ClsUser user) {
        ContentValues v = new ContentValues();
        v.put("name", user.getName());
        v.put("email", user.getEmail());
        // Only the encrypted text is written to the column, never the plain password.
        v.put("password", user.getPassword() == null ? null : crypto.getEncryptAES(user.getPassword()));
        v.put("cellphone", user.getCellphone());
        v.put("fbid", user.getFbID());
        if (user.getPhoto() != null)
            v.put("photo", user.getPhoto());
        if (user.getRegisterGCM() != null)
            v.put("registerGCM", user.getRegisterGCM());
        open();
        // The update runs first; insert runs only when the update touched no row, that is, when
        // the table is empty. So the first save inserts the user and later saves overwrite it.
        boolean result = ourDatabase.update(DATABASE_USER, v, null, null) > 0
                || ourDatabase.insert(DATABASE_USER, null, v) != -1;
        close();
        return result;
    }

    /**
     * keepConnectionOpen is handed to close(boolean), as DBAdapter counts it.
     */
    public boolean deleteUser(boolean keepConnectionOpen) {
        open();
        ourDatabase.delete(DATABASE_USER, null, null);
        // CtrDisconnect passes false here.
        close(keepConnectionOpen);
        // Always true, even when no user was stored.
        return true;
    }

    public boolean updateUserInfo(String name, String cellphone) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("cellphone", cellphone);
        return update(v);
    }

    public boolean updateTokenDevice(String registerGCM) {
        ContentValues v = new ContentValues();
        v.put("registerGCM", registerGCM);
        return update(v);
    }

    public boolean updatePhoto(byte[] photo) {
        ContentValues v = new ContentValues();
        v.put("photo", photo);
        return update(v);
    }

    private boolean update(ContentValues v) {
        open();
        // With no where clause the single user row changes; with no stored user nothing changes,
        // nothing is inserted, and false is returned.
        int rows = ourDatabase.update(DATABASE_USER, v, null, null);
        close();
        return rows > 0;
    }
}
