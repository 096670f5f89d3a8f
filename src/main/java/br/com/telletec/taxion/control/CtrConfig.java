/*
 * Builds the app configuration by merging a stored database record with values kept in encrypted
 * preferences, and publishes it on the app status during construction. The database record
 * supplies location, favorite-sync date, language and the initialization value used to open the
 * preferences, which hold the demo flags and orientation. The preferences object exists only after
 * loadConfig has run, which the constructor ensures before savePreferences can be called.
 */
package br.com.telletec.taxion.control;

import android.content.Context;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.dao.ClsConfigAdapter;
import br.com.telletec.taxion.model.ClsConfig;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.AppSingleton;
import br.com.telletec.taxion.util.ClsUtil;

import com.sveinungkb.SecurePreferences;

import java.util.Date;

public class CtrConfig {
	private Context ctx;


	private ClsConfigAdapter daoConf;
	private SecurePreferences preferences;

	public CtrConfig(Context c) {
		ClsConfig.namesTypeLanguage = AppSingleton.getContext().getResources().getStringArray(R.array.menu_language);
        this.ctx = c;
        // ctx must be assigned first because the DAO is built from it.
        daoConf = new ClsConfigAdapter(ctx);
        App.getAppStatus().setConf(loadConfig());
	}

	public ClsConfig loadConfig() {
		ClsConfig conf = daoConf.getConfig();
		// A fresh object is returned rather than the database one, so only the fields set below
		// carry over.
		ClsConfig obj = new ClsConfig();

		// Preferences must be opened before any read below; the initialization value reported back
		// is the stored one, which keeps its first value even if the database value later differs.
		inicializePreference(conf.getInitialization());
		obj.setInitialization(loadInitializationVector());
		
		obj.setImei(ClsUtil.getIMEIDevice(this.ctx));
		obj.setLat(conf.getLat());
		obj.setLng(conf.getLng());
		obj.setDateSyncFavorite(conf.getDateSyncFavorite());
		obj.setDemoMain(preferences.getString("demoMain"));
		obj.setDemoEdit(preferences.getString("demoEdit"));
		obj.setDemoFav(preferences.getString("demoFav"));
		obj.setDemoSolicitation(preferences.getString("demoSolicitation"));
		obj.setDemoDispatch(preferences.getString("demoDispatch"));
		obj.setOrientation(preferences.getString("orientation"));
		obj.setLanguage(conf.getLanguage());
		
		return obj;
	}

	private void inicializePreference(String initializationVector) {
		preferences = new SecurePreferences(ctx, "conf-pref", initializationVector, true);
		String value = preferences.getString("initializationVector");

		// The initialization value is written, encrypted, only when none is stored yet and is
		// never overwritten here.
		if (value == null) {
			preferences.putEncryptValue("initializationVector",initializationVector);
		}
		// Missing demo flags and orientation default to "0"; values already present are left
		// untouched, so settings survive restarts.
		if (preferences.getString("demoMain")==null) {
			preferences.put("demoMain","0");
		}
		if (preferences.getString("demoEdit")==null) {
			preferences.put("demoEdit","0");
		}
		if (preferences.getString("demoFav")==null) {
			preferences.put("demoFav","0");
		}
		if (preferences.getString("demoDispatch")==null) {
			preferences.put("demoDispatch","0");
		}
		if (preferences.getString("demoSolicitation")==null) {
			preferences.put("demoSolicitation","0");
		}
		if (preferences.getString("orientation")==null) {
			preferences.put("orientation","0");
		}
	}
	
	
	private String loadInitializationVector() {
		return preferences.getString("initializationVector");
	}

	public void savePreferences(String key, String value) {
		preferences.put(key, value);
	}

	public void saveLastAddress(double lat, double lng) {
		daoConf.updateLastAddress(lat,lng);
	}

	public void saveDateSyncFavorite(Date dateSyncFavorite) {
		daoConf.updateDateSyncFavorite(dateSyncFavorite);
	}

	public Date getDateSyncFavorite(){
		return daoConf.getDateSyncFavorite();
	}
}
