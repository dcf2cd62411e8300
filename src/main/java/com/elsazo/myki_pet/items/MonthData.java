package com.elsazo.myki_pet.items;

import java.util.HashMap;
import java.util.Map;

/** Steps of one month: total and days keyed by day of month without leading zero. Month is 1-based. */
public class MonthData {

    private int totalMoves;
    private Map<String, ItemMoves> days = new HashMap<>();
    private int year;
    private int month;

    public int getTotalMoves() {
        return totalMoves;
    }

    public void setTotalMoves(int totalMoves) {
        this.totalMoves = totalMoves;
    }

    public Map<String, ItemMoves> getDays() {
        return days;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }
}
