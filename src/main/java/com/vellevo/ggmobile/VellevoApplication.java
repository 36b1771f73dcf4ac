/*
 * Sets up the whole process once at startup, in order: crash reporting, the API layer, icon fonts,
 * WebView debugging for debuggable builds, a resend of saved lesson answers, a logger gated on the
 * debug flag, and a default view font.
 */
package com.vellevo.ggmobile;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.lesson.AnswersSender;
import com.vellevo.ggmobile.utils.VellevoFontModule;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public class VellevoApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // Both security exceptions from API.init are only printed, so startup continues even when
        // that setup fails.
        try { API.init(this); } catch (KeyManagementException e) { e.printStackTrace(); } catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
        Iconify.with(new FontAwesomeModule());
        Iconify.with(new VellevoFontModule());
        // Remote WebView debugging needs both a debuggable package and KitKat or later, where this
        // call exists.
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(true);

        new AnswersSender(this).sendSavedLesson(this);

        // Every message counts as loggable only when BuildConfig.DEBUG is true, so with it false
        // all Logger output is dropped.
        Logger.addLogAdapter(new AndroidLogAdapter() {
            @Override public boolean isLoggable(int priority, String tag) {
                return BuildConfig.DEBUG;
            }
        });

        // Inflated views get OpenSans Regular from assets unless their fontPath attribute names
        // another font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/OpenSans-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
    }

}
