/*
 * Shows one article: onCreate takes the Metatf from the "metatf" extra, packs its link, a usable
 * image link and its first source name into arguments, and adds a MetatfWebViewFragment with them
 * to metatf_container. Once a caller has a bitmap for the article,
 * setAppBarImageAndChangecollapsableColorPallate puts it in the app bar and tints the collapsing
 * toolbar from that bitmap's colors.
 */
package com.torbetra.noticias.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.widget.ImageView;

import com.torbetra.noticias.R;
import com.torbetra.noticias.fragment.MetatfWebViewFragment;
import com.torbetra.noticias.model.Metatf;

/**
 * Shows the article under the "metatf" extra in a MetatfWebViewFragment, below a collapsing app
 * bar that holds the article's image.
 */
public class MetatfWebView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_metatf_webview);
        // Only on first creation: after a recreation the fragment manager restores the fragment
        // with its arguments, so adding it here again would stack a second copy.
        if (savedInstanceState == null) {
            Metatf metatf = (Metatf) getIntent().getSerializableExtra("metatf");
            Bundle args = new Bundle();
            args.putString("link", metatf.getLink());
            String imageLink = metatf.getImg_link();
            // A link of 10 characters or fewer is no image (the card's rule): hand on none.
            args.putString("imageLink", imageLink == null || imageLink.length() <= 10 ? null : imageLink);
            // Only the first of the source names reaches the fragment.
            args.putString("source", metatf.getMnch_names()[0]);
            MetatfWebViewFragment fragment = new MetatfWebViewFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.metatf_container, fragment).commit();
        }
    }

    public void setAppBarImageAndChangecollapsableColorPallate(Bitmap bitmap) {
        ((ImageView) findViewById(R.id.metatf_appbar_image)).setImageBitmap(bitmap);
        Palette palette = Palette.from(bitmap).generate();
        CollapsingToolbarLayout collapsing = findViewById(R.id.metatf_collapsing);
        // The scrim takes the bitmap's muted color, or the app's primary color when the palette
        // finds no muted swatch.
        collapsing.setContentScrimColor(palette.getMutedColor(getResources().getColor(R.color.primary)));
    }
}
