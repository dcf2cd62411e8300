/*
 * Immutable row for the settings list, set once in the constructor: a label, an int image value
 * and an int id.
 */
package com.elsazo.myki_pet.items;

/** One row of the settings list. */
public class ItemSettings {

    private String name;
    private int image;
    private int id;

    public ItemSettings(String name, int image, int id) {
        this.name = name;
        this.image = image;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getImage() {
        return image;
    }

    public int getId() {
        return id;
    }
}
