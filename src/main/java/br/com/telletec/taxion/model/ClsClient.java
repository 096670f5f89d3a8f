/*
 * Serializable value object holding per-client switches, two text settings, two ints and a list of
 * ClsFormaPGTO entries. The constructor fills only the code and the version, so every flag starts
 * false, both ints start at 0 and urlBase starts null until its setter is called. The payment list
 * is created here, grown through addFormaPGTO, emptied with clearFormaPGTO or replaced wholesale
 * with setFormaPGTO.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClsClient implements Serializable {

    private String codTelleTec;

    private boolean viewTaxi;

    private boolean obrigarDestino;

    private boolean numeroNull;

    private String versionApp;

    /**
     * Indica obrigatoriedade da escolha da forma de pagamento
     */
    private boolean obrigarFormaPGTO;

    /**
     * Starts as an empty list so addFormaPGTO and clearFormaPGTO work on a new instance;
     * getFormaPGTO hands out this same list, so edits made through it change this object.
     */
    private List<ClsFormaPGTO> formaPGTO = new ArrayList<>();

    /**
     * Kept fixed so serialized instances stay readable; changing it makes previously serialized
     * ClsClient data fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 6504322L;

    private boolean naoProgramar;
    private boolean geocodeMapLink;

    private int timeViatura;
    private String urlBase;
    private boolean viewMessage;

    private int viewUserPayPal;

    private boolean payPalActive;

    public ClsClient(String codTelleTec, String versionApp) {

        this.codTelleTec = codTelleTec;
        this.versionApp = versionApp;
    }

    public String getCodTelleTec() {
        return codTelleTec;
    }

    public boolean isObrigarDestino() {
        return obrigarDestino;
    }

    public String getVersionApp() {
        return versionApp;
    }

    public void setCodTelleTec(String codTelleTec) {
        this.codTelleTec = codTelleTec;
    }


    public void setObrigarDestino(boolean obrigarDestino) {
        this.obrigarDestino = obrigarDestino;
    }

    public List<ClsFormaPGTO> getFormaPGTO() {
        return formaPGTO;
    }

    /**
     * Stores the given list itself rather than a copy; passing null makes later addFormaPGTO and
     * clearFormaPGTO calls throw NullPointerException.
     */
    public void setFormaPGTO(List<ClsFormaPGTO> formaPGTO) {
        this.formaPGTO = formaPGTO;
    }

    /**
     * Appends without checking for an existing entry with the same id or type, so calling it twice
     * with the same arguments leaves two entries; the list keeps insertion order.
     */
    public void addFormaPGTO(int id, int formaPGTOCode, ClsFormaPGTO.TypeFormaPgto formaPGTO) {
        this.formaPGTO.add(new ClsFormaPGTO(id, formaPGTOCode, formaPGTO));
    }

    public void clearFormaPGTO() {
        formaPGTO.clear();
    }

    public void setVersionApp(String versionApp) {
        this.versionApp = versionApp;
    }

    public boolean isViewTaxi() {
        return viewTaxi;
    }

    public void setViewTaxi(boolean viewTaxi) {
        this.viewTaxi = viewTaxi;
    }

    public boolean isNumeroNull() {
        return numeroNull;
    }

    public void setNumeroNull(boolean numeroNull) {
        this.numeroNull = numeroNull;
    }

    public boolean isObrigarFormaPGTO() {
        return obrigarFormaPGTO;
    }

    public void setObrigarFormaPGTO(boolean obrigarFormaPGTO) {
        this.obrigarFormaPGTO = obrigarFormaPGTO;
    }

    public boolean isNaoProgramar() {
        return naoProgramar;
    }

    public void setNaoProgramar(boolean naoProgramar) {
        this.naoProgramar = naoProgramar;
    }

    public boolean isGeocodeMapLink() {
        return geocodeMapLink;
    }

    public void setGeocodeMapLink(boolean geocodeMapLink) {
        this.geocodeMapLink = geocodeMapLink;
    }

    public int getTimeViatura() {
        return timeViatura;
    }

    public void setTimeViatura(int timeViatura) {
        this.timeViatura = timeViatura;
    }

    public String getUrlBase() {
        return urlBase;
    }

    public void setUrlBase(String urlBase) {
        this.urlBase = urlBase;
    }

    public boolean isViewMessage() {
        return viewMessage;
    }

    public void setViewMessage(boolean viewMessage) {
        this.viewMessage = viewMessage;
    }

    public int getViewUserPayPal() {
        return viewUserPayPal;
    }

    public void setViewUserPayPal(int viewUserPayPal) {
        this.viewUserPayPal = viewUserPayPal;
    }

    public boolean isPayPalActive() {
        return payPalActive;
    }

    public void setPayPalActive(boolean payPalActive) {
        this.payPalActive = payPalActive;
    }
}
