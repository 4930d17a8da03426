/*
 * Handles an action sent from a notification without showing any screen. It reads the "metatf" and
 * "fromAction" extras, shows a toast naming the action, and finishes at once.
 */
package com.torbetra.noticias.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.RemoteInput;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.torbetra.noticias.model.Metatf;
import com.torbetra.noticias.service.FMService;

public class CommentNAHActivity extends AppCompatActivity{
    private String from = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Metatf toComment = (Metatf) intent.getSerializableExtra("metatf");

        from = intent.getStringExtra("fromAction");

        // For example, a fromAction of "like" shows "like action recorded". A missing extra shows
        // the fixed null message instead.
        if (from != null) {
            Toast.makeText(this, from + " action recorded", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "NULL Action sent", Toast.LENGTH_LONG).show();
        }

        // Because finish is called in onCreate, the activity closes before any layout is shown.
        finish();
    }

    /**
     * Returns the reply stored under FMService.KEY_TEXT_COMMENT, or null when the intent carries no
     * remote-input results.
     */
    private CharSequence getMessageText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
            if (remoteInput != null) {
            return remoteInput.getCharSequence(FMService.KEY_TEXT_COMMENT);
        }
            return null;
    }
}
