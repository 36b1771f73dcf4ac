/*
 * Fills a gallery with lesson images, one per URL. For each item it uses a copy saved on the
 * device, downloads the image, or shows an alert when neither is possible. getView checks the
 * lesson's saved files first; if the file is missing and the network is up, a new thread downloads
 * it through loadBitmap and OpenHttpConnection. Decoded bitmaps reach the TouchImageView through
 * post, and getView returns the view at once, before any image is set. The activity is kept for
 * resources, file lookups and dialogs, and it is finished when the user dismisses the offline
 * alert.
 */
package com.vellevo.ggmobile.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.lesson.LessonSaveHelper;
import com.vellevo.ggmobile.lesson.LessonSaver;
import com.vellevo.ggmobile.module.Lesson;
import com.vellevo.ggmobile.utils.DialogUtils;
import com.vellevo.ggmobile.utils.NetworkUtils;
import com.vellevo.ggmobile.utils.TouchImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Custom layout adapter that fills images gallery.
 */
public class WebViewGalleryAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private Lesson lesson;
    private ArrayList<String> urlsArray;
    private Activity context;
    /**
     * Passed with lesson to the saved-file check in getView.
     */
    private String lessonId;

    /**
     * Return gallery item adapter.
     *
     * @param context   the activity
     * @param imageUrls array of image url tag
     * @param lesson    lesson object
     * @param lessonId  id of the lesson
     */
    public WebViewGalleryAdapter(Activity context, ArrayList<String> imageUrls, Lesson lesson, String lessonId) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.lesson = lesson;
        this.urlsArray = imageUrls;
        this.lessonId = lessonId;
    }

    @Override
    public int getCount() {
        return this.urlsArray.size();
    }

    @Override
    public Object getItem(int position) {
        return this.urlsArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View gridView = convertView;
        if (gridView == null) {
            gridView = inflater.inflate(R.layout.gallery_image, null);
        }
        final TouchImageView imageView = (TouchImageView) gridView.findViewById(R.id.webViewGalery);
        final String url = this.urlsArray.get(position);
        final String src = url.substring(url.lastIndexOf('/'));

        if (LessonSaver.isFileSaved(context.getApplicationContext(), lesson, src, lessonId)) {
            File file = LessonSaveHelper.getLessonDirectory(context, lesson);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // file + src joins the directory's path with src, whose leading slash serves as the
            // separator, e.g. <dir>/a.jpg. decodeFile returns null when the file can't be decoded,
            // and the view then shows no image.
            final Bitmap bitmap = BitmapFactory.decodeFile(new File(file + src).getAbsolutePath(), options);

            // Setting the bitmap through post runs it on the UI thread, the same route the
            // download branch has to take.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(bitmap);
                }
            });
        } else if (NetworkUtils.hasNetworkConnection(context.getApplicationContext())) {
            // The download runs off the main thread because Android forbids network access there.
            // One thread starts per getView call for an unsaved image, so a row that is bound
            // again starts another download.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    final Bitmap bitmap = loadBitmap(url, options);
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            // bitmap is null when the download fails or the response isn't 200,
                            // which leaves the view without an image.
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }).start();
        } else {
            // Reached when the file isn't saved and there is no connection; the button's callback
            // finishes the activity, leaving the gallery.
            DialogUtils.alert(context, context.getString(R.string.alert), context.getString(R.string.network_error_msg),
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            context.finish();
                        }
                    });
        }
        // Consumes ACTION_DOWN before TouchImageView's own touch handling runs. Later events of
        // the gesture return false and go on to the view.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_DOWN;
            }
        });
        return gridView;
    }

    /**
     * Downloads a Bitmap from the given URL.
     *
     * @param url     the URL
     * @param options options.
     * @return the decoded Bitmap, or null if it could not be loaded
     */
    public static Bitmap loadBitmap(String url, BitmapFactory.Options options) {
        // Stays null if opening the connection, the HTTP status or decoding fails.
        Bitmap bitmap = null;
        // The stream is closed on every path, also when reading or decoding throws.
        try (InputStream in = OpenHttpConnection(url)) {
            // in is null for a non-200 response; try-with-resources skips closing a null resource.
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Opens the HTTP Stream from the given URL.
     *
     * @param urlString the URL to open
     * @return the stream, or null if the response is not 200 OK
     * @throws IOException if an error occurs
     */
    private static InputStream OpenHttpConnection(String urlString) throws IOException {
        InputStream in = null;
        URL url = new URL(urlString);
        // openConnection gives an HttpURLConnection only for http and https URLs; for other
        // schemes this cast throws ClassCastException.
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setRequestMethod("GET");
        httpConn.connect();
        // Any status other than 200, such as 404, yields null here instead of an exception.
        if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            in = httpConn.getInputStream();
        }
        return in;
    }
}
