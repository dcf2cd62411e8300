/*
 * Holds one day's step data: a day label, a total and a map from hour to count, each with a getter
 * and setter.
 */
package com.elsazo.myki_pet.items;

import java.util.HashMap;
import java.util.Map;

/** Steps of one day, in total and by hour (-1 = no data). */
public class ItemMoves {

    private String day = "";
    private int totalMoves;
    /**
     * getMovesByHours returns this map itself, so a caller that adds to it changes this object.
     */
    private Map<Integer, Integer> movesByHours = new HashMap<>();

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public int getTotalMoves() {
        return totalMoves;
    }

    /**
     * The total is stored separately and is not computed from the hourly map.
     */
    public void setTotalMoves(int totalMoves) {
        this.totalMoves = totalMoves;
    }

    public Map<Integer, Integer> getMovesByHours() {
        return movesByHours;
    }

    public void setMovesByHours(Map<Integer, Integer> movesByHours) {
        this.movesByHours = movesByHours;
    }
}
