/*
 * Static helpers for an Android app: file reading and writing, receiver registration, locale
 * selection, toolbar and system-bar tweaks, screen-size checks, Play Store and shop links, a
 * feedback e-mail, sharing and scheduled local notifications. The product checks read a product
 * code from shared preferences, but each one is gated by isA9mobile, which returns false, so the
 * product branches in updateLocale never match and only the order form decides the locale. The
 * login-problem dialog leads to showLoginProblemMail, which builds its mailto URI through
 * feedbackUri and getPackageInfo. Null checks go through When.notNull.
 */
package com.vellevo.ggmobile.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback;
import com.afollestad.materialdialogs.StackingBehavior;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.api.json.OrderLangFormJson;
import com.vellevo.ggmobile.module.CustomTypefaceSpan;
import com.vellevo.ggmobile.push.FcmJobService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

public final class Utils {

    private Utils() {
        // This utility class is not publicly instantiable.
    }

    /**
     * Opens with append set to false, so any existing content is replaced. The stream is closed
     * even if write or flush throws.
     */
    public static void writeFile(File file, byte[] bytes) throws IOException {
        FileOutputStream fos = new FileOutputStream(file, false);
        try {
            fos.write(bytes);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    /**
     * Registers a receiver of the app's own broadcasts. From Android 13 it is marked as not
     * exported, which Android 14 requires.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
    }

    /**
     * Lines are joined without separators because readLine strips line terminators, so a file
     * holding "a", a newline and "b" comes back as "ab". Bytes are decoded with the platform
     * default charset, and the readers are closed in the finally block even when reading fails.
     */
    public static String readFile(File file) throws IOException {
        StringBuilder sb = new StringBuilder();
        FileInputStream fis = new FileInputStream(file);
        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader bufferedReader = new BufferedReader(isr);
        String line;
        try {
            while (When.notNull(line = bufferedReader.readLine())) {
                sb.append(line);
            }
        } finally {
            bufferedReader.close();
            isr.close();
            fis.close();
        }
        return sb.toString();
    }

    /**
     * Looks up this app's own package info and returns null instead of throwing when the package
     * is not found, so callers must check for null.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }

        return packageInfo;
    }

    /**
     * Builds a mailto URI by plain concatenation in a fixed order: subject, a fixed question, a
     * separator and the given background, then the app version (only when package info exists),
     * device maker and model, OS release and UI language, and finally the recipient as a to
     * parameter. All values are appended as given.
     */
    public static Uri feedbackUri(Context context, String targetEmail, String subject, String background) {

        StringBuilder bodyBuilder = new StringBuilder("mailto:?");
        bodyBuilder.append("subject=").append(subject).append("&body=");
        bodyBuilder.append("Can you give us a description of the problem?");
        bodyBuilder.append("\n\n\n\n---------------------------------------\nDetails:\n").append(background).append("\n");
        PackageInfo packageInfo = getPackageInfo(context);
        if (When.notNull(packageInfo)) {
            bodyBuilder.append("App Version: ").append(packageInfo.versionName).append("\n");
        }
        bodyBuilder.append("Device Model: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        bodyBuilder.append("OS Version: ").append(VERSION.RELEASE).append("\n");
        bodyBuilder.append("UI Language: ").append(Locale.getDefault().getDisplayLanguage());
        bodyBuilder.append("&to=").append(targetEmail);

        return Uri.parse(bodyBuilder.toString());
    }

    /**
     * Pads 0 to 9 with a leading zero, so 7 gives "07", while 10 gives "10" and a negative value
     * such as -3 stays "-3".
     */
    public static String getReadableValue(int value) {
        final String prefixIfValue09 = value < 10 && value > -1 ? "0" : "";
        return prefixIfValue09 + value;
    }

    /**
     * Replaces the language but keeps the current default country, so lang "fr" with country "CA"
     * gives fr_CA, and it also sets the process-wide default locale. From API 17 the caller must
     * use the returned configuration context; on older versions the app resources are updated in
     * place and the same context comes back.
     */
    private static Context forceLocale(Context context, String lang) {
        String country = Locale.getDefault().getCountry();
        Locale locale = new Locale(lang, country);
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config = res.getConfiguration();

        if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        } else {
            //noinspection deprecation
            config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }

        return context;
    }

    /**
     * Prepares the base context with a {@link Configuration} object configured according to the locale information.
     * We take in account the app variants cf. flavors, which may override the App's default locale.
     *
     * @param context the provided context
     * @return the context configured regarding the locale.
     */
    public static Context updateLocale(Context context, OrderLangFormJson orderLangFormJson) {

        boolean noOrderJson = orderLangFormJson == null;

        // The language is read from the resources of the "android" system package, so it reflects
        // the device setting rather than a locale already forced on the app. If that lookup fails,
        // it falls back to the JVM default.
        String sysLang;
        try {
            PackageManager packageManager = context.getPackageManager();
            Resources resources = packageManager.getResourcesForApplication("android");
            Configuration configuration = resources.getConfiguration();
            Locale locale = configuration.locale;
            sysLang = locale.getLanguage();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            sysLang = Locale.getDefault().getLanguage();
        }
        // Chooses the language from the system OS
        // Proceeds to a specific redirection in affected remaining cases
        if (isGS(context) || isMemorable()) {
            // Always French for these products
            return forceLocale(context, Locale.FRANCE.getLanguage());
        } else if (isRMS(context) && noOrderJson) {
            // English when no order form is available
            return forceLocale(context, Locale.ENGLISH.getLanguage());
        } else if (isWFB(context) && noOrderJson) {
            // English when no order form is available
            return forceLocale(context, Locale.ENGLISH.getLanguage());
        } else if (isGG(context) && sysLang.equals(Locale.ENGLISH.getLanguage())) {
            return forceLocale(context, Locale.ENGLISH.getLanguage());
        } else if (!noOrderJson) {
            // Otherwise use the device locale when an order form is available
            return forceLocale(context, sysLang);
        }
        // Reached only when there is no order form and no product match, so no locale is forced.
        return context;
    }

    // Removes the menu view and the save button from the toolbar
    public static void refreshToolbar(Toolbar toolbar) {
        // Index 1 is assumed to hold the menu, and it is removed only when it really is an
        // ActionMenuView.
        View child = toolbar.getChildAt(1);
        if (child instanceof ActionMenuView) {
            toolbar.removeView(child);
        }
        // For each id, the parent of the matching view is removed with removeViewInLayout, which
        // does not request a new layout pass.
        for (int i : new int[]{R.id.account_save}) {
            if (toolbar.findViewById(i) != null) {
                View view = toolbar.findViewById(i);
                ViewParent parent = view.getParent();
                toolbar.removeViewInLayout((View) parent);
            }
        }

    }

    /**
     * A null context is ignored, and a non-null context must be an Activity or the cast throws.
     * The system-bar-background flag is added first because the status bar colour is drawn only
     * when the window draws those backgrounds.
     */
    public static void setStatusBarColor(Context context, int color) {
        if (context != null) {
            if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                Window window = ((Activity) context).getWindow();
                if (window != null) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(color);
                }
            }
        }
    }

    /**
     * Only the light-status-bar bit is cleared, so the status bar icons become light while all
     * other UI visibility flags are kept.
     */
    public static void setSystemBarTheme(Activity pActivity) {

        // Fetch the current flags.
        final int lFlags = pActivity.getWindow().getDecorView().getSystemUiVisibility();

        // Clear the light status bar flag.
        pActivity.getWindow().getDecorView().setSystemUiVisibility(lFlags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

    }

    /**
     * Displays a second log in dialog with options to try again or contact us.
     *
     * @param context            the activity context to display the dialog
     * @param vellevoSettings   which are used to fetch the login e-mail
     * @param vellevoConfig     which is passed on to the mail
     */
    public static void showLoginProblemDialog(final Context context, final VellevoSettings vellevoSettings, final VellevoConfig vellevoConfig) {
        // The positive button has no callback here, and only the negative button leads on, to the
        // support e-mail chooser. ADAPTIVE stacking puts the buttons on separate rows when their
        // labels do not fit side by side.
        new MaterialDialog.Builder(context).title(R.string.trouble_logging_in).content(R.string.explanation_verify_logging_in).positiveText(R.string.try_again_logging_in).negativeText(R.string.contact_us_logging_in).onNegative(new SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                Utils.showLoginProblemMail(context, vellevoSettings, vellevoConfig);
            }
        }).stackingBehavior(StackingBehavior.ADAPTIVE).show();
    }

    /**
     * A null settings object or null login ends up as an empty e-mail in both subject and body.
     * The recipient address is built from the app name, and the mailto URI is then opened through
     * a chooser.
     */
    private static void showLoginProblemMail(Context context, VellevoSettings vellevoSettings, VellevoConfig vellevoConfig) {
        String userMail;
        try {
            userMail = vellevoSettings.getLogin().getEmail();
        } catch (NullPointerException e) {
            userMail = "";
            e.printStackTrace();
        }
        final String subjectLog = context.getString(R.string.app_name) + " Android OS - Log In problem. " + userMail;
        final String bodyLog = "Email: " + userMail;
        final String feedbackEmail = "support+" + getMailSafeAppName(context) + "-android@mail.example";
        Uri feedbackUri = feedbackUri(context, feedbackEmail, subjectLog, bodyLog);

        Intent feedback = new Intent(Intent.ACTION_VIEW);
        feedback.setData(feedbackUri);
        context.startActivity(Intent.createChooser(feedback, "Send feedback..."));
    }

    public static String getMailSafeAppName(Context context) {
        return context.getString(R.string.app_name);
    }

    /**
     * Sends plain text through a chooser titled with the given title, so the user picks the target
     * app.
     */
    public static void share(Context context, String title, String text) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(share, title));
    }

    /**
     * Reads the product code from a private preferences file named after the package plus
     * ".preference-app". When nothing is stored it returns 0, which matches none of the product
     * checks.
     */
    private static int getCurrentProduct(Context context) {
        SharedPreferences productPreferencesApp = context.getSharedPreferences(VellevoSettings.getPackageName() + ".preference-app", Context.MODE_PRIVATE);
        return productPreferencesApp.getInt("CURRENT_PRODUCT", 0);
    }

    /**
     * Like isRMS, isWFB, isWunderbla, isFTQ and isGS, this returns false whenever isA9mobile is
     * false or the context is null; otherwise the stored code is compared with this product's
     * code.
     */
    public static Boolean isGG(Context context) {
        if (isA9mobile() && context != null)
            return (getCurrentProduct(context) == 1);
        else
            return false;
    }

    public static Boolean isRMS(Context context) {
        if (isA9mobile() && context != null)
            return (getCurrentProduct(context) == 2);
        else
            return false;
    }

    public static Boolean isWFB(Context context) {
        if (isA9mobile() && context != null)
            return (getCurrentProduct(context) == 1000);
        else
            return false;
    }

    public static Boolean isHotelBorbollon(Context context) {
        if (isA9mobile() && context != null)
            return (getCurrentProduct(context) == 1021);
        else
            return true;
    }

    public static Boolean isWunderbla(Context context) {
        if (isA9mobile() && context != null)
            return (getCurrentProduct(context) == 1028);
        else
            return false;
    }

    public static Boolean isFTQ(Context context) {
        if (isA9mobile() && context != null)
            return (getCurrentProduct(context) == 4);
        else
            return false;
    }

    public static Boolean isGS(Context context) {
        if (isA9mobile() && context != null)
            return (getCurrentProduct(context) == 6);
        else
            return false;
    }

    public static Boolean isMemorable() {
        return false;
    }

    public static Boolean isA9mobile() {
        return false;
    }

    /**
     * An override, or a large or extra-large screen, leaves the orientation free, and any other
     * screen is locked to portrait.
     */
    public static void setPortrait(Activity activity, Boolean override) {
        if (override || isLargeScreen(activity) || isXLargeScreen(activity)) {
            activity.setRequestedOrientation(SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            activity.setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isXLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * The ratio of height to width must exceed 1.8: 2160 by 1080 gives 2.0 and counts as long,
     * while 1920 by 1080 gives about 1.78 and does not. In landscape the ratio is below 1.
     */
    public static boolean isLongScreen(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        float aspectRatio = (float) dm.heightPixels / dm.widthPixels;

        return (aspectRatio > 1.8);
    }

    /**
     * Two spaces separate the text and the icon, and the custom typeface covers only one character
     * at the first occurrence of iconText, so "Save" and "X" give "Save  X" with the span from 6
     * to 7. If iconText also appears inside normalText, that earlier occurrence gets the span.
     */
    public static SpannableStringBuilder buildStringWithIcon(String normalText, String iconText, Context context, Typeface font) {
        String plainText = normalText + "  " + iconText;
        SpannableStringBuilder text = new SpannableStringBuilder(plainText);
        text.setSpan(new CustomTypefaceSpan(font), plainText.indexOf(iconText), plainText.indexOf(iconText) + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * The market URI is opened only when Google Play services report SUCCESS; otherwise an alert
     * is shown and nothing is launched.
     */
    public static void sendToMarket(Context context) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status == ConnectionResult.SUCCESS) {
            final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } else {
            //A non returnable message ... we can not find the Google play store !!!
            DialogUtils.alert(context, "Uh oh... We can't find Google Play. Please install it if you want to proceed!");
        }
    }

    /**
     * A null package name opens a publisher search using the app_publisher string, while a
     * non-null one opens that app's details page instead.
     */
    public static void sendToMarketOurApps(Context context, String appPackageName) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status == ConnectionResult.SUCCESS) {
            Uri ourApps = Uri.parse("market://search?q=pub:" + context.getString(R.string.app_publisher));
            if (appPackageName != null) { //special case : we want to access a specific app
                ourApps = Uri.parse("market://details?id=" + appPackageName);
            }
            context.startActivity(new Intent(Intent.ACTION_VIEW, ourApps));
        } else {
            //A non returnable message ... we can not find the Google play store !!!
            DialogUtils.alert(context, "Uh oh... We can't find Google Play. Please install it if you want to proceed!");
        }
    }

    /**
     * A non-null productUrl takes precedence; otherwise the url_shop property from the config is
     * opened.
     */
    public static void goToShop(VellevoConfig vellevoConfig, Activity activity, String productUrl){
        String url_shop = vellevoConfig.getProperty("url_shop");
        Uri uri = Uri.parse(When.notNull(productUrl) ? productUrl : url_shop);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(it);
    }
    //Schedule a one-off and then a recurring local notification suggesting our apps
    public static void scheduleNotification(Context context) {
        Bundle myExtrasBundle = new Bundle();
        myExtrasBundle.putString("alert", context.getString(R.string.try_our_apps));

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        // 10 * 24 hours is 864000 seconds, so the one-off job may run between 864000 and 867600
        // seconds after scheduling, a one-hour window.
        int window1start = (int) TimeUnit.HOURS.toSeconds(10 * 24);
        int windowLength = (int) TimeUnit.HOURS.toSeconds(1);
        int window1end = window1start + windowLength;

        Job myJob = dispatcher.newJobBuilder()
                .setService(FcmJobService.class)// the JobService that will be called
                .setTag("JOB_LOCAL_NOTIFICATION_2")
                .setTrigger(Trigger.executionWindow(window1start, window1end))
                .setRecurring(false)
                .setExtras(myExtrasBundle)
                .build();

        // mustSchedule throws instead of returning a result code when scheduling fails, so the
        // recurring job below is not scheduled if this one fails.
        dispatcher.mustSchedule(myJob);
        // Then a recurring one

        int window2Start = (int) TimeUnit.HOURS.toSeconds(24 * 90);
        // 24 * 90 hours is 7776000 seconds, which gives a window from 7776000 to 7779600 seconds.
        // This job recurs, reuses the same extras bundle, and has a distinct tag that keeps it
        // apart from the one-off job.
        int window2End = window2Start + windowLength;
        myJob = dispatcher.newJobBuilder()
                .setService(FcmJobService.class)// the JobService that will be called
                .setTag("JOB_LOCAL_NOTIFICATION_3")
                .setRecurring(true)
                .setTrigger(Trigger.executionWindow(window2Start, window2End))
                .setExtras(myExtrasBundle)
                .build();

        dispatcher.mustSchedule(myJob);
    }

    /**
     * Boolean.TRUE.equals treats a null flag as false, so the spinner shows only when the flag is
     * explicitly true.
     */
    public static boolean needToShowSpinner(Context context, OrderLangFormJson orderJson) {
        // A null order form, or one without the flag, means no spinner.
        return When.notNull(orderJson) ? Boolean.TRUE.equals(orderJson.getShouldChooseLanguage()) : false;
    }

    public static boolean appIsCoBranded() {
        return false;
    }
}
