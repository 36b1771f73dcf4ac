package com.vellevo.ggmobile.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import roboguice.RoboGuice;
import roboguice.inject.ContentView;
import roboguice.util.RoboContext;

/**
 * Base of the app's activities: RoboGuice injection (members before onCreate, views once the
 * content is set, @ContentView), the app's fonts, and small helpers to start screens and show
 * messages.
 */
public abstract class BaseActivity extends AppCompatActivity implements RoboContext {

    private final HashMap<Key<?>, Object> scopedObjects = new HashMap<>();

    /**
     * The dialog this screen shows while it waits, if any; dismissDialog closes it.
     */
    protected Dialog dialog;

    /**
     * ViewPump wraps the base context so the app's fonts apply to views inflated here.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Members are injected before super.onCreate; view fields wait for onContentChanged.
        RoboGuice.getInjector(this).injectMembersWithoutViews(this);
        super.onCreate(savedInstanceState);
        // Only subclasses annotated with @ContentView get their layout set here.
        ContentView contentView = getClass().getAnnotation(ContentView.class);
        if (contentView != null)
            setContentView(contentView.value());
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // setContentView calls this, so views are injected once the layout exists.
        RoboGuice.getInjector(this).injectViewMembers(this);
    }

    @Override
    protected void onDestroy() {
        // The finally makes super.onDestroy run even if destroying the injector throws.
        try {
            RoboGuice.destroyInjector(this);
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjects;
    }

    public void startActivity(Class<?> activity) {
        startActivity(new Intent(this, activity));
    }

    public void startActivity(Class<?> activity, Bundle extras) {
        startActivity(new Intent(this, activity).putExtras(extras));
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        // Cleared even when not showing, so a second call does nothing.
        dialog = null;
    }

    public void shortToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * message is a string resource id.
     */
    public void shortToast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Marks the field with the message and moves the focus there.
     */
    public void showEditError(EditText field, int message) {
        field.setError(getString(message));
        field.requestFocus();
    }
}
