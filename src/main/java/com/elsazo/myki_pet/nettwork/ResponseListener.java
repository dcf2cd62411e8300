/*
 * Abstract callback with separate string-carrying success and error methods.
 */
package com.elsazo.myki_pet.nettwork;

public abstract class ResponseListener {

    public abstract void onResponse(String response);

    public abstract void onErrorResponse(String error);
}
