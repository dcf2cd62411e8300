package com.elsazo.myki_pet.items;

/** One event of the watch log: event name and its date. */
public class ItemLogEvent {

    private String type;
    private String date;

    public ItemLogEvent(String type, String date) {
        this.type = type;
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public String getDate() {
        return date;
    }
}
