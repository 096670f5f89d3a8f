/*
 * Carries every field of a taxi request as a String, filled through setters and read back through
 * getters. Nothing is parsed, trimmed or validated here. Coordinates, dates, codes and phone
 * numbers arrive as text, and null or empty values pass through unchanged. toString gives a short,
 * pipe-separated digest of the main fields for logging. It is not the full request, since it
 * leaves out complement, reference, phones, voucher data, the card field, registration,
 * promotional code, password and token.
 */
package br.com.telletec.taxion.model;

/**
 * A taxi request as sent by CtrDispatch.getTaxiPost.
 */
public class ClsDispatch {

    private String passenger;
    private String address;
    private String addressNumber;
    private String complement;
    private String neighborhood;
    private String city;
    private String state;
    private String reference;
    private String phone1;
    private String phone2;
    private String cellphone;
    private String destination;
    private String voucher;
    private String codClienteVoucher;
    private String payment;
    private String cC;
    private String registration;
    /**
     * Kept as text. Its date format is whatever the caller puts in, because no parsing happens
     * here.
     */
    private String datePrev;
    private String qTRSolic;
    /**
     * Latitude and longitude are Strings here, not doubles. A caller with numbers must format
     * them, and the exact text is what toString prints.
     */
    private String lat;
    private String lng;
    private String codCoop;
    private String companyID;
    /**
     * Stored as plain text, like every other field. It is left out of toString.
     */
    private String password;
    private String promotionalCode;
    private String token;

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

    public String getComplement() {
        return complement;
    }

    public void setComplement(String complement) {
        this.complement = complement;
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

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getCellphone() {
        return cellphone;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getVoucher() {
        return voucher;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    public String getCodClienteVoucher() {
        return codClienteVoucher;
    }

    public void setCodClienteVoucher(String codClienteVoucher) {
        this.codClienteVoucher = codClienteVoucher;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    /**
     * Under the JavaBeans naming rule, these accessors expose the properties cC and qTRSolic.
     * Renaming the methods changes the property names that bean-based tools see.
     */
    public String getcC() {
        return cC;
    }

    public void setcC(String cC) {
        this.cC = cC;
    }

    public String getRegistration() {
        return registration;
    }

    public void setRegistration(String registration) {
        this.registration = registration;
    }

    public String getDatePrev() {
        return datePrev;
    }

    public void setDatePrev(String datePrev) {
        this.datePrev = datePrev;
    }

    public String getqTRSolic() {
        return qTRSolic;
    }

    public void setqTRSolic(String qTRSolic) {
        this.qTRSolic = qTRSolic;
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

    public String getCodCoop() {
        return codCoop;
    }

    public void setCodCoop(String codCoop) {
        this.codCoop = codCoop;
    }

    public String getCompanyID() {
        return companyID;
    }

    public void setCompanyID(String companyID) {
        this.companyID = companyID;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPromotionalCode() {
        return promotionalCode;
    }

    public void setPromotionalCode(String promotionalCode) {
        this.promotionalCode = promotionalCode;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        // Groups are separated by '|', and address/number and lat/lng are joined by ','. A null
        // field prints as the text null. Example: passenger "P", address "R", number "10",
        // neighborhood "N", city "C", state "S", payment "D", datePrev null, lat "-1", lng "-2",
        // companyID "7" gives "P|R,10|N|C|S|D|null|-1,-2|7".
        return passenger + "|" + address + "," + addressNumber + "|" + neighborhood + "|" + city + "|" + state + "|" + payment + "|" +
                datePrev + "|" + lat + "," + lng + "|" + companyID;
    }
}
