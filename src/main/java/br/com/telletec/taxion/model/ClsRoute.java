/*
 * One timestamped point of a ride's path, Serializable so that it travels inside ClsRide.
 * Coordinates are doubles. Left unset, they are 0.0, a real position rather than an "empty"
 * marker. The Date is mutable and stored by reference.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.Date;

public class ClsRoute implements Serializable {

    private static final long serialVersionUID = 775413L;

    private String corridaId;
    private Date date;
    private double lat;
    private double lng;
    private String status;

    public String getCorridaId() {
        return corridaId;
    }

    public void setCorridaId(String corridaId) {
        this.corridaId = corridaId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
