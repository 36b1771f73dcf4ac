package com.vellevo.ggmobile.activity;

import android.view.MenuItem;

/**
 * Base of the screens opened from another one: Up in the toolbar goes back.
 */
public abstract class BaseChildActivity extends BaseActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow behaves like Back, returning to the screen below.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
