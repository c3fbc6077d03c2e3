package com.evneto.android.domain;

/**
 * The logged-in user. Like Merchant, it starts with an empty Picture, so getPicture() is non-null
 * unless setPicture(null) is called; Evneto.getUser hands out an empty User when none is stored.
 */
public class User {

    private Long id;
    private String name;
    private String username;
    private Long currentMerchant;
    private Picture picture = new Picture();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Long getCurrentMerchant() {
        return currentMerchant;
    }

    public void setCurrentMerchant(Long currentMerchant) {
        this.currentMerchant = currentMerchant;
    }

    public Picture getPicture() {
        return picture;
    }

    public void setPicture(Picture picture) {
        this.picture = picture;
    }
}
