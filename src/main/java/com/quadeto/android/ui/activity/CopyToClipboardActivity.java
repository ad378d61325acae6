/*
 * Copies the incoming EXTRA_TEXT to the clipboard as soon as the activity is created, shows a
 * confirmation toast and finishes, so it never shows a screen of its own.
 */
package com.quadeto.android.ui.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.quadeto.android.R;

/**
 * A simple activity that receives text in Intent.EXTRA_TEXT and copies it into the system clipboard.
 *
 */
public class CopyToClipboardActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        CharSequence url = getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
        // From Honeycomb on, the clipboard service returns the android.content subclass, so the
        // cast is valid and ClipData can be used; older devices fall back to the plain-text
        // setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipData clip = ClipData.newPlainText("ownCloud was here", url);
           
            android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) clipboard;
            clipboardManager.setPrimaryClip(clip);
        } else {
            clipboard.setText(url);
        }
        Toast.makeText(this, R.string.clipboard_text_copied, Toast.LENGTH_SHORT).show();
        // Finishing inside onCreate means the activity closes right after the copy, whichever
        // branch ran.
        finish();
    }
}
