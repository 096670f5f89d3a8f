/*
 * Holds a user profile as Serializable data. Only name, email, password, cellphone, fbID, photo
 * and registerGCM have setters. For the other fields, login through companyID, a plain new ClsUser
 * returns null from every getter. Only deserializing a stored object, or reflection-based filling,
 * can give them values. Everything apart from photo is kept as text, including documents, birth
 * date and zip code, with no format checks.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

public class ClsUser implements Serializable {

    /**
     * Fixed id. Changing it makes stored users fail to read back.
     */
    private static final long serialVersionUID = 775417L;

    private String name;
    private String email;
    /**
     * Held as plain text in memory and written out with the rest of the object when it is
     * serialized.
     */
    private String password;
    private String cellphone;
    private String fbID;
    private String login;
    private String address;
    private String addressNumber;
    private String province;
    private String city;
    private String state;
    private String zipCode;
    private String phone1;
    private String phone2;
    private String dataBirth;
    private String cpf;
    private String rg;
    private String cnh;
    private String maritalStatus;
    private String gender;
    private String companyID;
    /**
     * Kept by reference in both directions, so the caller's array and this user share the same
     * bytes.
     */
    private byte[] photo;
    private String registerGCM;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCellphone() {
        return cellphone;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public String getFbID() {
        return fbID;
    }

    public void setFbID(String fbID) {
        this.fbID = fbID;
    }

    public String getLogin() {
        return login;
    }

    public String getAddress() {
        return address;
    }

    public String getAddressNumber() {
        return addressNumber;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getPhone1() {
        return phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public String getDataBirth() {
        return dataBirth;
    }

    public String getCpf() {
        return cpf;
    }

    public String getRg() {
        return rg;
    }

    public String getCnh() {
        return cnh;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public String getGender() {
        return gender;
    }

    public String getCompanyID() {
        return companyID;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    public String getRegisterGCM() {
        return registerGCM;
    }

    public void setRegisterGCM(String registerGCM) {
        this.registerGCM = registerGCM;
    }
}
