/*
 * Abstract FileActivity subclass that adds nothing but a private log tag.
 */
package com.quadeto.android.ui.activity;

public abstract class HookActivity extends FileActivity {
    private static final String TAG = HookActivity.class.getName();
}
