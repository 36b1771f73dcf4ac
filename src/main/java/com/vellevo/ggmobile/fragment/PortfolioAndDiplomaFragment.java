/*
 * Shows the user's diplomas and portfolio and downloads their PDFs into the public Downloads
 * folder. On each resume it fetches a Diploma with a Volley GET, enables the portfolio button when
 * a portfolio exists, and fills a list of certificates sized to show all of its rows. goTo stores
 * the URL and title in mUrl and mType, then either asks for the storage write permission or starts
 * a DownloadPDFAsync. A granted permission calls goTo again with those stored values. The task
 * posts pending, finished or failed notifications under one id, and the task field stays non-null
 * only while a download is in progress.
 */
package com.vellevo.ggmobile.fragment;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.adapter.DiplomaAdapter;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.module.Diploma;
import com.vellevo.ggmobile.utils.DialogUtils;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;

/**
 * Volley results reach onRequestResponse and onRequestError through the listener that
 * requestDiplomas takes from getRequestListener.
 */
public class PortfolioAndDiplomaFragment extends GenericVolleyFragment<Diploma> {
    @Inject
    private VellevoConfig config;

    /**
     * Stays null until a non-null response arrives; the portfolio button reads its PDF URL from
     * here on click.
     */
    private Diploma diploma;
    private ListView listView;
    private Button portfolioButton;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int WRITE_EXTERNAL_STORAGE_PERMISSION = 5;

    /**
     * Set by goTo when a download starts, and set back to null by the task itself on success or
     * failure; onDestroy uses it to tell whether a download is still running.
     */
    DownloadPDFAsync task;
    NotificationManager manager;
    /**
     * The last arguments given to goTo, kept so a later permission grant can retry with them; the
     * task uses mUrl as the source and mType as notification title and file name.
     */
    String mUrl;
    String mType;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Utils.refreshToolbar((Toolbar)getActivity().findViewById(R.id.toolbar));

        if (getHostActivity() != null && getHostActivity().getSupportActionBar() != null) {
            ActionBar actionBar = getHostActivity().getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.portfolio_and_diploma_title));
        }

        portfolioButton = (Button)view.findViewById(R.id.portfolio_btn);

        // The portfolio download is named after the portfolio title string, which also becomes its
        // file name.
        portfolioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(diploma.getPortfolio().getPdfUrl(), getString(R.string.portfolio_title));
            }
        });

        ((TextView) view.findViewById(R.id.portfolio_desc)).setText(getResources().getString(R.string.portfolio_desc, config.getConf().getNumberTrailerLessons()));

        listView = (ListView)view.findViewById(R.id.listView);

        // Held for the whole view lifetime because the background task and
        // createDownloadFailedNotif both post through it.
        manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requested on every resume, so the list reloads whenever the fragment comes back to the
        // foreground.
        requestDiplomas();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A download still running when the fragment goes away is cancelled, and the failed
        // notification replaces the pending one because they share id 10.
        if (task != null)
        {
            task.cancel(true);
            createDownloadFailedNotif();
        }
    }

    /**
     * The progress indicator started here is stopped by either onRequestResponse or
     * onRequestError.
     */
    public void requestDiplomas() {
        RequestBuilder<Diploma> requestBuilder = new RequestBuilder<Diploma>(Diploma.class);
        requestBuilder.setUrl(config.getPortfolioAndDiploma());
        requestBuilder.setVolleyListener(getRequestListener());
        API.getRequestQueue().add(requestBuilder.buildGET());
        getFragmentProgressListener().onStartProgress();
    }

    @Override
    protected void onRequestResponse(Diploma diploma) {
        getFragmentProgressListener().onFinishProgress();

        // A null body is handled like a network failure, so the user gets the same retry dialog.
        if(When.notNull(diploma))
        {
            Log.d("request", "succes");
            this.diploma = diploma;

            // The button is only ever enabled here, and only when the portfolio is non-empty.
            if (!this.diploma.getPortfolio().isEmpty()) {
                portfolioButton.setEnabled(true);
                portfolioButton.setTextColor(getResources().getColor(R.color.blue_pressed));
            }

            DiplomaAdapter adapter = new DiplomaAdapter(getActivity(), this.diploma.getCertificates(), this);
            listView.setAdapter(adapter);
            // This must run after setAdapter, because the height is computed from the adapter's
            // rows.
            setListViewHeightBasedOnChildren(listView);
        }
        else
        {
            onRequestError(null);
        }
    }

    @Override
    protected void onRequestError(VolleyError error) {

        // The progress listener may be gone if the error arrives after the fragment has detached.
        if(When.notNull(getFragmentProgressListener())) { getFragmentProgressListener().onFinishProgress(); }

        // Retry repeats the GET; cancel leaves the screen, but only if the host activity is still
        // there.
        DialogUtils.networkError(getHostActivity(), new Runnable() {
            @Override
            public void run() {
                requestDiplomas();
            }
        }, new Runnable() {
            @Override
            public void run() {
                if(When.notNull(getHostActivity())) {
                    getHostActivity().onBackPressed();
                }
            }
        });
    }

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // The cast requires a DiplomaAdapter and throws if another adapter is set; with no adapter
        // at all, the method returns before changing anything.
        DiplomaAdapter listAdapter = (DiplomaAdapter) listView.getAdapter();

        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        // The list's current width is passed with the UNSPECIFIED mode, so each row measures to
        // its natural size.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        // The previous row view is passed back as convertView so the adapter can reuse it from one
        // row to the next.
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n rows have n - 1 dividers between them; for example, 3 rows of 100 px with 2 px
        // dividers give 304, and no rows give 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Without the permission, no download starts here; onRequestPermissionsResult calls goTo again
     * after a grant, using the stored mUrl and mType.
     */
    public void goTo(String url, String type) {
        mUrl = url;
        mType = type;

        int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_PERMISSION);
        } else {
            getFragmentProgressListener().onStartProgress();
            task = new DownloadPDFAsync();
            task.execute();
        }
    }

    /**
     * All work happens in doInBackground; completion is reported by the media-scan callback or by
     * the catch block, not by onPostExecute.
     */
    class DownloadPDFAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Installs a process-wide cookie manager that accepts all cookies, replacing any
                // previous default, so the URL connection below keeps cookies.
                CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
                URL url = new URL(mUrl);

                    // The pending notification shows indeterminate progress, because the third
                    // argument of setProgress is true.
                    Notification.Builder builder = new Notification.Builder(getContext());
                    builder.setContentTitle(mType)
                            .setContentText(getString(R.string.download_pending))
                            .setWhen(0)
                            .setProgress(100, 0, true)
                            .setSmallIcon(R.drawable.ic_download);

                    // On Android O and above, the "download" channel is created only if it does
                    // not exist yet; the finished and failed notifications reuse it by id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (manager.getNotificationChannel("download") == null) {
                            NotificationChannel mChannel = new NotificationChannel("download", "Download indicators", NotificationManager.IMPORTANCE_DEFAULT);
                            manager.createNotificationChannel(mChannel);
                        }
                        builder.setChannelId("download");
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        builder.setColor(getResources().getColor(R.color.logo_color));
                    }

                    // Id 10 is shared by the pending, finished and failed notifications, so each
                    // one replaces the one before.
                    manager.notify(10, builder.build());

                    InputStream input = new BufferedInputStream(url.openStream());

                    File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // A title of Portfolio gives Downloads/Portfolio.pdf, so a second download
                    // with the same title writes over the first file.
                    String name = mType + ".pdf";
                    final File file = new File(sdCard, name);
                    OutputStream output = new FileOutputStream(file);

                    // The loop copies in 1 MiB chunks and stops when read returns -1 at the end of
                    // the stream.
                    byte data[] = new byte[1024 * 1024];
                    int count;
                    while ((count = input.read(data)) > 0) {
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    input.close();

                    // Scanning adds the file to the media store, and the content URI passed to the
                    // callback becomes the target of the notification tap.
                    MediaScannerConnection.scanFile(getContext(), new String[]{file.toString()}, new String[]{"application/pdf"}, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // Progress-bar changes are posted to the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getFragmentProgressListener().onFinishProgress();
                                }
                            });

                            // Cleared once the file is saved, so a later onDestroy no longer
                            // reports this download as failed.
                            task = null;

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            // The read-grant flag lets the viewer opened from the notification
                            // read the content URI.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The PendingIntent is immutable and opens an ACTION_VIEW on the saved
                            // PDF.
                            PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

                            Notification.Builder builder = new Notification.Builder(getContext())
                                    .setContentTitle(mType)
                                    .setContentText(getString(R.string.download_finished))
                                    .setOnlyAlertOnce(true)
                                    .setWhen(0)
                                    .setSmallIcon(R.drawable.ic_download)
                                    .setAutoCancel(false)
                                    .setContentIntent(pendingIntent);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                builder.setChannelId("download");
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                if (getContext() != null) {
                                    //noinspection deprecation
                                    builder.setColor(getContext().getResources().getColor(R.color.logo_color));
                                }
                            }


                            // Replaces the pending notification for this download.
                            manager.notify(10, builder.build());
                        }
                    });
            } catch (Exception e) {
                // Any failure while connecting, downloading or writing ends up here; progress is
                // stopped and the failure notification posted only while an activity is still
                // attached.
                e.printStackTrace();
                task = null;

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getFragmentProgressListener().onFinishProgress();
                        }
                    });

                    createDownloadFailedNotif();
                }
            }
            return null;
        }
    }

    /**
     * Called both from onDestroy and from the task's catch block, and posted under the same id 10.
     */
    public void createDownloadFailedNotif() {
        Notification.Builder builder = new Notification.Builder(getContext())
                .setContentTitle(mType)
                .setContentText(getString(R.string.download_failed))
                .setOnlyAlertOnce(true)
                .setWhen(0)
                .setSmallIcon(R.drawable.ic_download)
                .setAutoCancel(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("download");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.setColor(getResources().getColor(R.color.logo_color));
        }

        manager.notify(10, builder.build());
    }

    /**
     * Offered when the write permission has been refused and no rationale would be shown, pointing
     * the user to this app's settings page.
     */
    private void goToSettingsSnackbar() {
        Snackbar snackbar = Snackbar.make(getView(), getString(R.string.grant_write_permission), Snackbar.LENGTH_LONG);
        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);
        snackbar.setActionTextColor(Color.WHITE);
        snackbar
                .setAction(getString(R.string.btn_go_to_settings), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A URI of the form package:<name> opens the details page of this app in
                        // system settings.
                        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
        snackbar.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request comes back with empty arrays: nothing was refused, so the
        // settings snackbar is not offered.
        boolean show = permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0]);

        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_PERMISSION: {
                // A grant retries goTo with the stored URL and title, which now passes the
                // permission check and starts the download.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    goTo(mUrl, mType);
                } else if (!show){
                    goToSettingsSnackbar();
                }
            }

                return;
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_portfolio_and_diploma;
    }
}
