/*
 * Serializable settings holder for the device and app: language, location, several string markers
 * and a sync date. Its static label array is read from Android string resources through
 * AppSingleton's context when the class first loads, so that context must be reachable before
 * ClsConfig or TypeLanguage is first used. TypeLanguage takes its display labels from that cached
 * array, while getLanguages reads the resources again on each call.
 */
package br.com.telletec.taxion.model;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.ui.AppSingleton;

import java.io.Serializable;
import java.util.Date;

public class ClsConfig implements Serializable {

    private static final long serialVersionUID = 985531L;

    private String imei;
    private TypeLanguage language;
    private String initialization;
    private String soundAlert;
    private String demoMain;
    private String demoEdit;
    private double lat, lng;
    private String demoFav;
    private String demoDispatch;
    private String demoSolicitation;
    private Date dateSyncFavorite;
    private String orientation;
    private String numberRegisterGCM;

    /**
     * Read once at class load; the first three entries feed TypeLanguage, so the resource array
     * needs at least three items or enum initialisation fails with ArrayIndexOutOfBoundsException.
     * Being static, it is not part of the serialized form.
     */
    public static String[] namesTypeLanguage = AppSingleton.getContext().getResources()
            .getStringArray(R.array.menu_language);

    /**
     * Unlike namesTypeLanguage, returns a fresh array from the current resources on every call, so
     * it reflects a configuration change that the cached enum labels do not.
     */
    public static String[] getLanguages() {
        return AppSingleton.getContext().getResources().getStringArray(R.array.menu_language);
    }

    /**
     * toString gives the label taken from resources; use name() for the fixed identifier pt, en or
     * es. Enums serialize by constant name, so renaming a constant breaks reading saved configs,
     * while the label itself is never stored.
     */
    public enum TypeLanguage {

        pt(namesTypeLanguage[0]), en(namesTypeLanguage[1]), es(namesTypeLanguage[2]);

        private final String text;

        TypeLanguage(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

    }

    public TypeLanguage getLanguage() {
        return language;
    }

    public void setLanguage(TypeLanguage language) {
        this.language = language;
    }

    public String getInitialization() {
        return initialization;
    }

    public void setInitialization(String initialization) {
        this.initialization = initialization;
    }

    /**
     * Substitutes a fixed fallback string when nothing has been set, so this getter never returns
     * null; calling setImei(null) brings the fallback back.
     */
    public String getImei() {
        return imei == null ? "000000000000000" : imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getSoundAlert() {
        return soundAlert;
    }

    public void setSoundAlert(String soundAlert) {
        this.soundAlert = soundAlert;
    }

    /**
     * lat and lng default to 0.0 until set, so an unset location cannot be told apart from a real
     * zero coordinate by value alone.
     */
    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public Date getDateSyncFavorite() {
        return dateSyncFavorite;
    }

    public void setDateSyncFavorite(Date dateSyncFavorite) {
        this.dateSyncFavorite = dateSyncFavorite;
    }

    public String getDemoMain() {
        return demoMain;
    }

    public String getDemoEdit() {
        return demoEdit;
    }

    public void setDemoMain(String demoMain) {
        this.demoMain = demoMain;
    }

    public void setDemoEdit(String demoEdit) {
        this.demoEdit = demoEdit;
    }

    public String getDemoFav() {
        return demoFav;
    }

    public void setDemoFav(String demoFav) {
        this.demoFav = demoFav;
    }

    public String getDemoDispatch() {
        return demoDispatch;
    }

    public void setDemoDispatch(String demoDispatch) {
        this.demoDispatch = demoDispatch;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getNumberRegisterGCM() {
        return numberRegisterGCM;
    }

    public void setNumberRegisterGCM(String numberRegisterGCM) {
        this.numberRegisterGCM = numberRegisterGCM;
    }

    public String getDemoSolicitation() {
        return demoSolicitation;
    }

    public void setDemoSolicitation(String demoSolicitation) {
        this.demoSolicitation = demoSolicitation;
    }
}
