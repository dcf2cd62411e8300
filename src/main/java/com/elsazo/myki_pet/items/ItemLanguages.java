package com.elsazo.myki_pet.items;

import android.graphics.drawable.Drawable;

/** A language the app offers: its code (e.g. "EN") and flag. */
public class ItemLanguages {

    private String name;
    private Drawable ivLanguage;

    public ItemLanguages(String name, Drawable ivLanguage) {
        this.name = name;
        this.ivLanguage = ivLanguage;
    }

    public String getName() {
        return name;
    }

    public Drawable getIvLanguage() {
        return ivLanguage;
    }
}
