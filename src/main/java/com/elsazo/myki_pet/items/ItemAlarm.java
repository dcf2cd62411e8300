/*
 * Holds seven int weekday flags, one getter and setter each. Every flag starts at 0.
 */
package com.elsazo.myki_pet.items;

/** The seven weekday flags (0/1) of the do-not-disturb dialog. */
public class ItemAlarm {

    /**
     * No range is enforced: any int passed to a setter is kept unchanged, so callers must keep to
     * 0 and 1 themselves.
     */
    private int mon, tue, wed, thu, fri, sat, sun;

    public int getMon() {
        return mon;
    }

    public void setMon(int mon) {
        this.mon = mon;
    }

    public int getTue() {
        return tue;
    }

    public void setTue(int tue) {
        this.tue = tue;
    }

    public int getWed() {
        return wed;
    }

    public void setWed(int wed) {
        this.wed = wed;
    }

    public int getThu() {
        return thu;
    }

    public void setThu(int thu) {
        this.thu = thu;
    }

    public int getFri() {
        return fri;
    }

    public void setFri(int fri) {
        this.fri = fri;
    }

    public int getSat() {
        return sat;
    }

    public void setSat(int sat) {
        this.sat = sat;
    }

    public int getSun() {
        return sun;
    }

    public void setSun(int sun) {
        this.sun = sun;
    }
}
