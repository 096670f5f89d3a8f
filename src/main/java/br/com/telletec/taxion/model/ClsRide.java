/*
 * Holds one ride as Serializable data. That means the whole object graph must serialize: each
 * ClsRoute in the route list and the ClsMessageRide with its ClsMessage entries. Those classes
 * implement Serializable. Almost every server field is kept as a String with no parsing or checks.
 * Rating is an int and the driver photo is raw bytes. The route list, the message holder and the
 * photo are stored by reference, so callers share them with this object. toString gives a short
 * pipe-separated digest for logging.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One ride as stored in the Ride table, plus its last route point and its chat messages.
 */
public class ClsRide implements Serializable {

    /**
     * Fixed id. Changing it makes rides serialized before the change fail to read back.
     */
    private static final long serialVersionUID = 775412L;

    private String corridaId;
    private String os;
    private String businessName;
    private String coopName;
    private String passenger;
    private String address;
    private String addressNumber;
    private String addressComplement;
    private String neighborhood;
    private String city;
    private String state;
    private String reference;
    /**
     * Underscore names carry into the accessors as getPhone_1 and getPhone_2. For m_phone_1, the
     * bean property name comes out as m_phone_1.
     */
    private String phone_1;
    private String phone_2;
    private String cellphone;
    private String userName;
    private String destiny;
    private String voucher;
    private String payment;
    private String cc;
    private String registration;
    /**
     * A status flag kept as text. No set of allowed values is enforced here.
     */
    private String flgStatus;
    /**
     * Both dates are Strings in whatever format the caller supplies. Nothing here compares or
     * parses them.
     */
    private String previsionDate;
    private String solicityDate;
    private String pa;
    private String time;
    /**
     * The error text and its number are separate Strings, and either may be null independently.
     */
    private String error;
    private String errorNumber;
    /**
     * Text coordinates, unlike the double lat/lng of ClsRoute. A caller must parse them before
     * using them as numbers.
     */
    private String lat;
    private String lng;
    private String vtr;
    private String driversName;
    private String placa;
    private String coopPhone;
    private String formaPGTO;
    private String code;
    private String codeName;
    private String m_phone_1;
    private String prog;
    /**
     * Stays 0 until a rating is set.
     */
    private int rating;
    /**
     * Starts as the four-letter text "null", not a null reference. A ride that never received a
     * profile fails a "== null" test. Checking "null".equals(value) catches both.
     */
    private String driverProfile = "null";
    /**
     * setPhoto keeps the caller's array and getPhoto returns that same array, so edits on either
     * side show up in the ride.
     */
    private byte[] photo;
    /**
     * Kept as text. It is never parsed into a number here.
     */
    private String price;
    /**
     * Null until setRoute is called. The list is kept by reference, so adding points through
     * getRoute changes this ride.
     */
    private ArrayList<ClsRoute> route;
    /**
     * Null until setMessage is called. It is serialized along with the ride.
     */
    private ClsMessageRide message;

    public String getCorridaId() {
        return corridaId;
    }

    public void setCorridaId(String corridaId) {
        this.corridaId = corridaId;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getCoopName() {
        return coopName;
    }

    public void setCoopName(String coopName) {
        this.coopName = coopName;
    }

    public String getPassenger() {
        return passenger;
    }

    public void setPassenger(String passenger) {
        this.passenger = passenger;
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

    public String getAddressComplement() {
        return addressComplement;
    }

    public void setAddressComplement(String addressComplement) {
        this.addressComplement = addressComplement;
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

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getPhone_1() {
        return phone_1;
    }

    public void setPhone_1(String phone_1) {
        this.phone_1 = phone_1;
    }

    public String getPhone_2() {
        return phone_2;
    }

    public void setPhone_2(String phone_2) {
        this.phone_2 = phone_2;
    }

    public String getCellphone() {
        return cellphone;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDestiny() {
        return destiny;
    }

    public void setDestiny(String destiny) {
        this.destiny = destiny;
    }

    public String getVoucher() {
        return voucher;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getRegistration() {
        return registration;
    }

    public void setRegistration(String registration) {
        this.registration = registration;
    }

    public String getFlgStatus() {
        return flgStatus;
    }

    public void setFlgStatus(String flgStatus) {
        this.flgStatus = flgStatus;
    }

    public String getPrevisionDate() {
        return previsionDate;
    }

    public void setPrevisionDate(String previsionDate) {
        this.previsionDate = previsionDate;
    }

    public String getSolicityDate() {
        return solicityDate;
    }

    public void setSolicityDate(String solicityDate) {
        this.solicityDate = solicityDate;
    }

    public String getPa() {
        return pa;
    }

    public void setPa(String pa) {
        this.pa = pa;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorNumber() {
        return errorNumber;
    }

    public void setErrorNumber(String errorNumber) {
        this.errorNumber = errorNumber;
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

    public String getVtr() {
        return vtr;
    }

    public void setVtr(String vtr) {
        this.vtr = vtr;
    }

    public String getDriversName() {
        return driversName;
    }

    public void setDriversName(String driversName) {
        this.driversName = driversName;
    }

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public String getCoopPhone() {
        return coopPhone;
    }

    public void setCoopPhone(String coopPhone) {
        this.coopPhone = coopPhone;
    }

    public String getFormaPGTO() {
        return formaPGTO;
    }

    public void setFormaPGTO(String formaPGTO) {
        this.formaPGTO = formaPGTO;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCodeName() {
        return codeName;
    }

    public void setCodeName(String codeName) {
        this.codeName = codeName;
    }

    public String getM_phone_1() {
        return m_phone_1;
    }

    public void setM_phone_1(String m_phone_1) {
        this.m_phone_1 = m_phone_1;
    }

    public String getProg() {
        return prog;
    }

    public void setProg(String prog) {
        this.prog = prog;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getDriverProfile() {
        return driverProfile;
    }

    public void setDriverProfile(String driverProfile) {
        this.driverProfile = driverProfile;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public ArrayList<ClsRoute> getRoute() {
        return route;
    }

    public void setRoute(ArrayList<ClsRoute> route) {
        this.route = route;
    }

    public ClsMessageRide getMessage() {
        return message;
    }

    public void setMessage(ClsMessageRide message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // A null field prints as the text null. Example: corridaId "12", os "34", flgStatus "F",
        // prog null, vtr "5", placa "ABC", lat "-1", lng "-2" gives "12|34|F|null|5|ABC|-1,-2".
        return corridaId + "|" + os + "|" + flgStatus + "|" + prog + "|" + vtr + "|" + placa + "|" + lat + "," + lng;
    }
}
