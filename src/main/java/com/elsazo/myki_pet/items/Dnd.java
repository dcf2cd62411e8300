/*
 * Holds one do-not-disturb setting as two strings and an int. A fresh object has empty strings and
 * status 0, so its getters return no null until a setter stores one.
 */
package com.elsazo.myki_pet.items;

/** Do-not-disturb setting: days (7 chars, Monday first), time "HH:MM-HH:MM" and status 0/1. */
public class Dnd {

    private String daysActive = "";
    private String timeActive = "";
    private int status;

    public String getDaysActive() {
        return daysActive;
    }

    /**
     * The value is stored as given; its length and format are not checked here.
     */
    public void setDaysActive(String daysActive) {
        this.daysActive = daysActive;
    }

    public String getTimeActive() {
        return timeActive;
    }

    public void setTimeActive(String timeActive) {
        this.timeActive = timeActive;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
