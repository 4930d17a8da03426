/*
 * Holder for a parsed data message in FMService. FMService reads only the list, and only shows a
 * notification when the list has at least one entry. The second field is not read by any code in
 * this document.
 */
package com.torbetra.noticias.model;

import java.util.List;

public class Metatfoch {
    private List<Metatf> metatfoch;
    private String qexayunXequami;

    public List<Metatf> getMetatfoch() {
        return metatfoch;
    }

    public void setMetatfoch(List<Metatf> metatfoch) {
        this.metatfoch = metatfoch;
    }

    public String getQexayunXequami() {
        return qexayunXequami;
    }

    public void setQexayunXequami(String qexayunXequami) {
        this.qexayunXequami = qexayunXequami;
    }
}
