/*
 * The device's part of the start command: under Robolectric it starts the stand-in backend, then
 * the app the way the launcher does (WApp, then the MAIN/LAUNCHER activity), lets its loads finish
 * and prints what the main screen shows.
 */
package com.torbetra.noticias;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.torbetra.noticias.activity.Mejemeria;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Backend.start();
        try {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
            Mejemeria activity = Robolectric.buildActivity(Mejemeria.class, intent).setup().get();
            TabLayout tabs = activity.findViewById(R.id.tab_layout_ma);
            Backend.waitFor(() -> tabs.getTabCount() > 0);
            RecyclerView cards = activity.findViewById(R.id.recycler_view_mf);
            Backend.waitFor(() -> cards.getChildCount() > 0);

            System.out.println("== " + ((Toolbar) activity.findViewById(R.id.appbar_ma)).getTitle() + " ==");
            StringBuilder titles = new StringBuilder("Tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++) {
                titles.append(i == tabs.getSelectedTabPosition() ? " [" : "  ").append(tabs.getTabAt(i).getText())
                        .append(i == tabs.getSelectedTabPosition() ? "]" : "");
            }
            System.out.println(titles);
            for (int i = 0; i < cards.getChildCount(); i++) {
                View card = cards.getChildAt(i);
                System.out.println("- " + text(card, R.id.zena_row_title) + " | " + text(card, R.id.zena_row_source)
                        + " | " + text(card, R.id.zena_row_post_dt)
                        + (card.findViewById(R.id.zena_row_pic).getVisibility() == View.VISIBLE ? " | [image]" : ""));
            }
        } finally {
            Backend.stop();
        }
    }

    private static CharSequence text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText();
    }
}
