/*
 * Holder for the list of Kfl entries that KflDeserializer fills from a "categories" array.
 */
package com.torbetra.noticias.model;

import java.util.List;

public class Kfloch {

    private List<Kfl> kfloch;

    public List<Kfl> getKfloch() {
        return kfloch;
    }

    public void setKfloch(List<Kfl> kfloch) {
        this.kfloch = kfloch;
    }
}
