/*
 * Holder for the list of Zena entries that ZenochDeserializer fills from an "articles" array and
 * ZenochFragment shows in its list.
 */
package com.torbetra.noticias.model;

import java.util.List;

public class Zenoch {
    private List<Zena> zenaList;

    public List<Zena> getZenaList() {
        return zenaList;
    }

    public void setZenaList(List<Zena> zenaList) {
        this.zenaList = zenaList;
    }
}
