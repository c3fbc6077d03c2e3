/*
 * Plain holder for three image URLs, one per size. Each reads null until set and is returned as
 * stored.
 */
package com.evneto.android.domain;

import java.io.Serializable;

/**
 * Image URLs in three sizes. Serializable, because it travels inside a Merchant.
 */
public class Picture implements Serializable {

    /**
     * Only Strings are held, so default Java serialization covers every field.
     */
    private String small;
    private String medium;
    private String big;

    public String getSmall() {
        return small;
    }

    public void setSmall(String small) {
        this.small = small;
    }

    public String getMedium() {
        return medium;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    public String getBig() {
        return big;
    }

    public void setBig(String big) {
        this.big = big;
    }
}
