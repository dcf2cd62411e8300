/*
 * Holds one watch entry: an id string and a nickname string, both starting empty and set as given.
 */
package com.elsazo.myki_pet.items;

/** One watch of the account: id and nickname. */
public class WatchNickname {

    private String id = "";
    private String nickname = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
