/*
 * Holds one history row as Serializable data, so that it can be stored or passed between screens.
 * Most fields are Strings copied as-is from the ride, without conversion. Rating and status are
 * ints that default to 0, and the driver photo is a raw byte array. Several fields have only a
 * setter.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

/**
 * One row of the ride history, copied from a stored ride (ActDispatch.loadDataHistory).
 */
public class ClsHistory implements Serializable {

    /**
     * Fixed id. Changing it breaks reading rows that were serialized before the change.
     */
    private static final long serialVersionUID = 731205L;

    /**
     * Uses the same String key that ClsRide, ClsRoute and ClsMessage carry under the same name.
     */
    private String corridaId;
    private String os;
    private String date;
    private String address;
    private String addressNumber;
    private String neighborhood;
    private String city;
    private String state;
    private String passenger;
    private String complement;
    private String reference;
    private String destination;
    private String prog;
    private String previsionDate;
    /**
     * Text coordinates copied unchanged, so a consumer must parse them before placing anything on
     * a map.
     */
    private String lat;
    private String lng;
    /**
     * Stays 0 for a row that was never rated.
     */
    private int rating;
    private String driverProfile;
    /**
     * Copied verbatim. No mapping to a fixed set of values happens here.
     */
    private String flgStatus;
    /**
     * setPhoto stores the caller's array itself, and getPhoto returns that same array. Changing
     * its bytes afterwards changes this row, and the bytes are written out when the row is
     * serialized.
     */
    private byte[] photo;
    /**
     * An int that is 0 until set, unlike the String flgStatus.
     */
    private int status;

    public String getCorridaId() {
        return corridaId;
    }

    public void setCorridaId(String corridaId) {
        this.corridaId = corridaId;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddressNumber() {
        return addressNumber;
    }

    public void setAddressNumber(String addressNumber) {
        this.addressNumber = addressNumber;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPassenger() {
        return passenger;
    }

    public void setPassenger(String passenger) {
        this.passenger = passenger;
    }

    public String getComplement() {
        return complement;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setProg(String prog) {
        this.prog = prog;
    }

    public void setPrevisionDate(String previsionDate) {
        this.previsionDate = previsionDate;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setDriverProfile(String driverProfile) {
        this.driverProfile = driverProfile;
    }

    public String getFlgStatus() {
        return flgStatus;
    }

    public void setFlgStatus(String flgStatus) {
        this.flgStatus = flgStatus;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
