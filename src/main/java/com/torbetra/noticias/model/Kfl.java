package com.torbetra.noticias.model;

import java.io.Serializable;

/**
 * One category; the field names are the JSON keys.
 */
public class Kfl implements Serializable {
    private String key;
    private String amh_name;
    private String eng_name;

    public String getKey() {
        return key;
    }

    public String getAmh_name() {
        return amh_name;
    }

    public String getEng_name() {
        return eng_name;
    }
}
