/*
 * Serializable snapshot of a screen state: which TypeLayout, TypeFoot and TypeDetails are current,
 * which of five controls are enabled, and a status text. Only typeLayout has a default, LOADING;
 * typeDetails and typeFoot stay null and every flag stays false until its setter runs.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

public class ClsDispatchLayout implements Serializable {

    private static final long serialVersionUID = 966554L;

    /**
     * Enum values serialize by constant name, so renaming one breaks deserializing saved
     * instances; reordering keeps those readable but changes ordinal() results for any code that
     * relies on them.
     */
    public enum TypeLayout {
        AWAITING_DISPATCH, MAPS, HISTORY, LOADING, SCHEDULED
    }

    public enum TypeFoot {
        ACTION, STATUS, GONE, PAYPAL
    }

    public enum TypeMenu {
        ONGOING, HISTORY, NONE
    }

    public enum TypeDetails {
        GONE, MINIMIZED, MAXIMISED
    }

    public enum TypeStatusDipatch {

        FIRST_ACCESS,
        NONE,
        NO_OS,
        YES_OS,
        TIME_OUT
    }

    /**
     * Starts at LOADING, so a freshly built object reports the loading layout until setTypeLayout
     * is called.
     */
    private TypeLayout typeLayout = TypeLayout.LOADING;
    /**
     * Null until set, as is typeFoot; a switch over getTypeDetails() or getTypeFoot() on a fresh
     * instance throws NullPointerException.
     */
    private TypeDetails typeDetails;
    private TypeFoot typeFoot;
    private boolean tripuladoEnable;
    private boolean cancelEnable;
    private boolean statusEnable;
    private boolean menuEnable;
    private boolean confirmPaymentEnable;

    private String statusText;

    public boolean isConfirmPaymentEnable() {
        return confirmPaymentEnable;
    }

    public void setConfirmPaymentEnable(boolean confirmPaymentEnable) {
        this.confirmPaymentEnable = confirmPaymentEnable;
    }

    public boolean isMenuEnable() {
        return menuEnable;
    }

    public void setMenuEnable(boolean menuEnable) {
        this.menuEnable = menuEnable;
    }

    public TypeLayout getTypeLayout() {
        return typeLayout;
    }

    public TypeFoot getTypeFoot() {
        return typeFoot;
    }

    public boolean isTripuladoEnable() {
        return tripuladoEnable;
    }

    public boolean isCancelEnable() {
        return cancelEnable;
    }

    public boolean isStatusEnable() {
        return statusEnable;
    }

    public void setTypeLayout(TypeLayout typeLayout) {
        this.typeLayout = typeLayout;
    }

    public void setTypeFoot(TypeFoot typeFoot) {
        this.typeFoot = typeFoot;
    }

    public void setTripuladoEnable(boolean tripuladoEnable) {
        this.tripuladoEnable = tripuladoEnable;
    }

    public void setCancelEnable(boolean cancelEnable) {
        this.cancelEnable = cancelEnable;
    }

    public void setStatusEnable(boolean statusEnable) {
        this.statusEnable = statusEnable;
    }

    public TypeDetails getTypeDetails() {
        return typeDetails;
    }

    public void setTypeDetails(TypeDetails typeDetails) {
        this.typeDetails = typeDetails;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }
}
