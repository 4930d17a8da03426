/*
 * Starts the main activity under Robolectric, with Backend as the base class, and checks the
 * toolbar title and two menu items after first confirming the configured server address.
 */
package com.torbetra.noticias.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.Toolbar;

import com.torbetra.noticias.Backend;
import com.torbetra.noticias.R;
import com.torbetra.noticias.app.WApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MejemeriaStartTest extends Backend {

    @Test
    public void appStartsAndMainScreenHasToolbarAndMenu() {
        // Checks that QulfHelper.decode of WApp's stored value and cHash gives the backend address
        // that the other tests send requests to.
        assertEquals("https://wulo-api.example", com.torbetra.noticias.ts_util.QulfHelper.decode(WApp.getMecheresha(), WApp.cHash));
        Mejemeria activity = Robolectric.buildActivity(Mejemeria.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.appbar_ma);
        assertEquals("Noticias", toolbar.getTitle());
        assertNotNull(toolbar.getMenu().findItem(R.id.aboutAction));
        assertNotNull(toolbar.getMenu().findItem(R.id.rateAction));
    }
}
