package com.torbetra.noticias.model;

/**
 * One article of the older API; the field names are the JSON keys.
 */
public class Zena {
    private String title;
    private String source;
    private String post_datetime;
    private String pic_link;
    private String link;

    public String getTitle() {
        return title;
    }

    public String getSource() {
        return source;
    }

    public String getPost_datetime() {
        return post_datetime;
    }

    public String getPic_link() {
        return pic_link;
    }

    public String getLink() {
        return link;
    }
}
