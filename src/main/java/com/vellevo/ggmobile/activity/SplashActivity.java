/*
 * Entry screen that either forwards a notification's "url" extra to an external viewer and closes,
 * or fetches remote configuration and then starts MainActivity. A "redirect" extra is kept and
 * passed on to MainActivity as "redirection". Depending on the app variant it requests either one
 * product config or a list of configs. On success the response is copied into VellevoConfig; on
 * failure it waits half a second and proceeds anyway, so both paths lead to nextStep.
 */
package com.vellevo.ggmobile.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.android.volley.VolleyError;
import com.atinternet.tracker.ATInternet;
import com.atinternet.tracker.Tracker;
import com.facebook.FacebookSdk;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.api.VolleyListener;
import com.vellevo.ggmobile.api.json.ConfigJson;
import com.vellevo.ggmobile.utils.Utils;

import java.util.ArrayList;

public class SplashActivity extends BaseActivity
{
    private String redirect;

    VellevoConfig config;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            if (extras.getString("url") != null) {
                // Component and selector are cleared so the system resolves the intent only by
                // action, data and the browsable category; the activity finishes before any config
                // work starts.
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(extras.getString("url")));
                view.addCategory(Intent.CATEGORY_BROWSABLE);
                view.setComponent(null);
                view.setSelector(null);
                startActivity(view);
                finish();
                return;
            } else if (extras.getString("redirect") != null) {
                redirect = extras.getString("redirect");
            }

            // Reached only when extras exist; records the campaign from the "AD-1" extra and a
            // screen view for the push-notification open.
            if (Utils.isMemorable()) {
                // AT Internet push notification
                Tracker tracker = ATInternet.getInstance().getDefaultTracker();
                tracker.Campaigns().add(getIntent().getStringExtra("AD-1"));
                tracker.Screens().add("push notif").sendView();
            }
        }

        setContentView(R.layout.activity_splash);

        // Built from stored data so the Facebook app id can be set before the network config
        // arrives; onResume repeats the setup with the same config object.
        this.config = new VellevoConfig(this);
        FacebookSdk.setApplicationId(this.config.getConf().getFacebookID());
        FacebookSdk.sdkInitialize(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Utils.setSystemBarTheme(this);
        }

        if (Utils.isWFB(this)) {
            Utils.setStatusBarColor(this, Color.parseColor("#0A4971"));
        } else {
            Utils.setStatusBarColor(this, Color.WHITE);
        }

        if (Utils.isA9mobile()) {
            updateAllA9Confs();
        } else {
            updateProductConf();
        }
    }

    @Override
    public void onResume()
    {
        FacebookSdk.setApplicationId(this.config.getConf().getFacebookID());
        FacebookSdk.sdkInitialize(this);
        super.onResume();
    }

    private void updateProductConf()
    {
        API.getRequestQueue().add(RequestBuilder.buildConfigRequest(new VolleyListener<ConfigJson>(){

            public void onResponse(ConfigJson response)
            {
                // A null response neither updates the config nor calls nextStep, so this path does
                // not leave the splash.
                if (response != null)
                {
                    config.copyResponseToConf(response, SplashActivity.this);
                    nextStep();
                }
            }

            public void onErrorResponse(VolleyError error)
            {
                configErrorResponse(error);
            }
        }));
    }

    private void updateAllA9Confs()
    {
        API.getRequestQueue().add(RequestBuilder.buildConfigListRequest(new VolleyListener<ArrayList<ConfigJson>>()
        {
            public void onResponse(ArrayList<ConfigJson> response)
            {
                if (response != null)
                {
                    config.copyResponsesToConf(response, SplashActivity.this);
                    nextStep();
                }
            }

            public void onErrorResponse(VolleyError error)
            {
                configErrorResponse(error);
            }
        }));
    }

    private void configErrorResponse(VolleyError error)
    {
        error.printStackTrace();

        // The 500 ms delay keeps the splash visible briefly before continuing with whatever config
        // is already stored.
        new Handler().postDelayed(
            new Runnable()
            {
                public void run()
                {
                    nextStep();
                }

            }, 500);
    }

    public void nextStep()
    {
        Intent i = new Intent(SplashActivity.this, MainActivity.class);

        if (redirect != null) {
            i.putExtra("redirection", redirect);
        }

        // finish() removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        startActivity(i);

        finish();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Back during the splash ends the whole app process, not just this activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
