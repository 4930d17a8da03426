/*
 * One article as read from JSON: title, link, image link, source names and two timestamps, exposed
 * through plain getters; Serializable, so a whole article can travel as an intent extra.
 */
package com.torbetra.noticias.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One article; the field names are the JSON keys.
 */
public class Metatf implements Serializable {
    private String title;
    private String link;
    private String img_link;
    private String[] mnch_names;
    private Date pub_datetime;
    private Date added_datetime;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getImg_link() {
        return img_link;
    }

    public String[] getMnch_names() {
        return mnch_names;
    }

    public Date getPub_datetime() {
        return pub_datetime;
    }

    public Date getAdded_datetime() {
        return added_datetime;
    }
}
