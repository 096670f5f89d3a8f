/*
 * Serializable holder of an address's text parts and its coordinates. Each field has a plain
 * getter and setter with no checks or logic between them.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

/**
 * An address chosen for a ride request. Text fields start empty (""), not null.
 */
public class ClsAddress implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized forms readable. Changing it makes them
     * fail to deserialize.
     */
    private static final long serialVersionUID = 731204L;

    private String address = "";
    private String number = "";
    private String complement = "";
    private String neighborhood = "";
    private String city = "";
    private String state = "";
    private String passenger = "";
    private String destination = "";
    private String reference = "";
    /**
     * lat and lng stay 0.0 until set, so an address whose point was never set reads as 0,0.
     * Nothing here records whether a point was set.
     */
    private double lat;
    private double lng;

    public String getAddress() {
        return address;
    }

    /**
     * The setters accept null, so "" is only the starting value and a getter can still return
     * null.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public String getPassenger() {
        return passenger;
    }

    public void setPassenger(String passenger) {
        this.passenger = passenger;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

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
}
