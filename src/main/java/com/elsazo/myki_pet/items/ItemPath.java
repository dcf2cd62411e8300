/*
 * Holds one located point: when it was taken, latitude and longitude as doubles, and a source type
 * string. Each field has a getter and setter.
 */
package com.elsazo.myki_pet.items;

/** A position of the watch: time, coordinates and type (gps, gprs, wifi). */
public class ItemPath {

    /**
     * Strings start empty rather than null.
     */
    private String takenAt = "";
    /**
     * Unset coordinates stay 0.0, so a fresh object reads as the point 0,0 rather than as missing.
     */
    private double latitude;
    private double longitude;
    private String type = "";

    public String getTakenAt() {
        return takenAt;
    }

    public void setTakenAt(String takenAt) {
        this.takenAt = takenAt;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
