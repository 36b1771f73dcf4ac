/*
 * Shows a growing list of desserts, each with a bold title, an optional HTML script and quote, and
 * one media slot chosen by the media type. Audio plays in an inline web view, video shows a poster
 * that turns into a web video player on tap, and image shows the picture. Data only grows:
 * setDataSet appends each batch, and binding a row near the end calls the bottom listener so the
 * host can fetch more. Every web view gets a chrome client that reports full screen changes
 * through OnFullScreenListener. Both listeners must be set before rows bind or go full screen.
 */
package com.vellevo.ggmobile.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.module.Dessert;
import com.vellevo.ggmobile.module.DessertMedia;
import com.vellevo.ggmobile.utils.When;
import com.vellevo.ggmobile.view.webview.VideoEnabledWebChromeClient;
import com.vellevo.ggmobile.view.webview.VideoEnabledWebView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class DessertsAdapter extends RecyclerView.Adapter<DessertsAdapter.DessertViewHolder> {


    /**
     * Asked for more data when a row near the end of the list is bound; it receives that row's
     * position.
     */
    public interface OnBottomReachedListener {

        void onBottomReached(int position);
    }

    /**
     * Distance from the end at which loading starts; see the check at the end of onBindViewHolder.
     */
    private static int LOADER_THRESHOLD = 4;

    /**
     * Starts empty and only grows through setDataSet; nothing here removes or replaces items.
     */
    private List<Dessert> dataSet = new ArrayList<>();
    private OnBottomReachedListener onBottomReachedListener;
    private OnFullScreenListener onFullScreenListener;
    private final LayoutInflater inflater;
    private Context mContext;
    private RecyclerView dessertsLayout;
    /**
     * Shown and hidden by the full screen callback. It and dessertsLayout are handed to every
     * chrome client.
     */
    private FrameLayout videoFullScreen;

    public DessertsAdapter(final FragmentActivity mainActivity, final Context mContext, final RecyclerView dessertsLayout, final FrameLayout videoFullScreen) {
        this.mContext = mContext;
        // Views are inflated with the activity, while mContext is kept for Picasso image loading.
        inflater = LayoutInflater.from(mainActivity);
        this.dessertsLayout = dessertsLayout;
        this.videoFullScreen = videoFullScreen;
    }

    @Override
    public DessertViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = inflater.inflate(R.layout.dessert_item, parent, false);
        final DessertViewHolder viewHolder = new DessertViewHolder(view);

        viewHolder.setTitleView((TextView) view.findViewById(R.id.list_item_title));
        viewHolder.setScriptView((TextView) view.findViewById(R.id.list_item_script));
        viewHolder.setQuoteView((TextView) view.findViewById(R.id.list_item_quote));
        viewHolder.setCover((ImageButton) view.findViewById(R.id.list_item_image));
        viewHolder.setImageLayout((RelativeLayout) view.findViewById(R.id.list_item_image_layout));
        final VideoEnabledWebView webView = (VideoEnabledWebView) view.findViewById(R.id.list_item_video);
        // Each holder gets its own chrome client tied to its own web view. The plain WebViewClient
        // keeps any navigation inside the web view instead of handing it to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(getWebChromeClient(webView));
        viewHolder.setVideoView(webView);

        return viewHolder;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBindViewHolder(final DessertViewHolder holder, final int position) {
        final Dessert dessert = dataSet.get(position);
        if (When.notNull(dessert)) {
            final DessertMedia dessertMedia = dessert.getDessertMedia();

            // The title is wrapped in bold tags and parsed as HTML, so markup inside the title
            // renders too.
            holder.getTitleView().setText(Html.fromHtml("<b>" + dessert.getLessonTitle() + "</b>"));
            // Views are recycled, so an empty or null script and a null quote clear the text of
            // the row bound before.
            if (!TextUtils.isEmpty(dessert.getScript())) {
                holder.getScriptView().setText(Html.fromHtml(dessert.getScript()));
            } else {
                holder.getScriptView().setText("");
            }
            if (dessert.getQuote() != null) {
                holder.getQuoteView().setText(Html.fromHtml(dessert.getQuote()));
            } else {
                holder.getQuoteView().setText("");
            }

            if (dessertMedia.getType() != null) {
                // Audio shows only the web view. Video and image show the cover layout and hide
                // the web view, which a tap on a video cover later reveals.
                holder.getImageLayout().setVisibility(dessertMedia.getType().equals("audio") ? View.GONE : View.VISIBLE);
                holder.getVideoView().setVisibility(dessertMedia.getType().equals("audio") ? View.VISIBLE : View.GONE);

                // Types other than audio, video and image only get the visibilities above and load
                // no media.
                switch (dessertMedia.getType()) {
                    case "audio":
                        if(dessertMedia.getUrl() != null) {
                            // The page is rebuilt on every bind. The URL goes through
                            // encodeAttribute, so a quote or ampersand in it cannot end the src
                            // attribute early.
                            holder.getVideoView().loadData("<html><body><audio controls controlsList='nodownload'"
                                    + " crossorigin='anonymous' style='width: 100%; height: 66%'>"
                                    + "<source src=\"" + encodeAttribute(dessertMedia.getUrl()) + "\" type='audio/mp3'>"
                                    + "</audio></body></html>", "text/html; charset=UTF-8", null);
                        } else {
                            System.out.println("Error: No asset to display for dessert with title: " + dessert.getLessonTitle());
                        }
                        break;
                    case "video":
                        // Only the poster is fetched at bind time; the video page is built when
                        // the cover is tapped.
                        Picasso.with(mContext).load(dessertMedia.getPosterUrl()).into(holder.getCover());

                        holder.getCover().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The tap swaps the cover for the web view before loading, so the
                                // player appears where the poster was.
                                holder.getVideoView().setVisibility(View.VISIBLE);
                                holder.getImageLayout().setVisibility(View.GONE);
                                if (dessertMedia.getUrl() != null) {
                                    holder.getVideoView().loadData("<html><body style='margin: 0px; padding: 0px; background-color: rgba(0,0,0,1)'>"
                                            + "<center>"
                                            + "<video id='video' autoplay controls controlsList='nodownload' crossorigin='anonymous' poster=\"" + encodeAttribute(dessertMedia.getPosterUrl()) + "\""
                                            + " style='height: 100%; width: 100%; object-fit: contain;'>"
                                            + "<source src=\"" + encodeAttribute(dessertMedia.getUrl()) + "\" type='video/mp4'>"
                                            + "<track label='On' kind='captions' srclang='en' src=\"" + encodeAttribute(dessertMedia.getSubtitlesUrl()) + "\" default>"
                                            + "</video>"
                                            + "</center>"
                                            + "</body></html>", "text/html; charset=UTF-8", null);
                                } else {
                                    System.out.println("Error: No asset to display for dessert with title: " + dessert.getLessonTitle());
                                }
                            }
                        });
                        break;
                    case "image":
                        // A recycled cover may still hold a video row's listener.
                        holder.getCover().setOnClickListener(null);
                        if (dessertMedia.getUrl() != null) {
                            Picasso.with(mContext).load(dessertMedia.getUrl()).into(holder.getCover());
                        } else {
                            System.out.println("Error: No asset to display for dessert with title: " + dessert.getLessonTitle());
                        }
                        break;
                }
            } else {
                System.out.println("Error: No asset to display for dessert with title: " + dessert.getLessonTitle());
            }

            // With LOADER_THRESHOLD 4 and 20 items the check is position > 16, so binding row 17,
            // 18 or 19 requests more. Each of those binds calls the listener again, and the
            // listener must be set by then.
            if (position > dataSet.size() - LOADER_THRESHOLD) {
                onBottomReachedListener.onBottomReached(position);
            }
        }
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    @Override
    public long getItemId(final int position) {
        // Items are only ever appended, so a row keeps its position and thus its id.
        return position;
    }

    /**
     * Appends rather than replaces, and ignores null. It calls no notify method, so the list
     * redraws only when the adapter is notified.
     */
    public void setDataSet(final List<Dessert> dataSet) {
        if (When.notNull(dataSet)) {
            this.dataSet.addAll(dataSet);
        }
    }

    public void setOnBottomReachedListener(final OnBottomReachedListener onBottomReachedListener) {
        this.onBottomReachedListener = onBottomReachedListener;
    }

    public void setOnFullScreenListener(OnFullScreenListener onFullScreenListener) {
        this.onFullScreenListener = onFullScreenListener;
    }

    /**
     * String.valueOf turns null into "null" before encoding, so a missing URL never throws here.
     * For example, a&b becomes a&amp;b and a double quote becomes &quot;.
     */
    private static String encodeAttribute(final String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Builds the chrome client of a dessert web view. <br/><br/>
     * The setOnToggledFullscreen callback shows or hides the full screen container and notifies the full screen listener.
     */
    private VideoEnabledWebChromeClient getWebChromeClient(final VideoEnabledWebView webView) {
        // Makes the web view go full screen on the expand button
        final VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(dessertsLayout, videoFullScreen, null, webView);

        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(final boolean fullscreen) {
                // Assumes setOnFullScreenListener was called. The container's visibility changes
                // before the listener hears of the new state.
                if (fullscreen) {
                    videoFullScreen.setVisibility(View.VISIBLE);
                    onFullScreenListener.onFullScreenChanged(true);
                } else {
                    videoFullScreen.setVisibility(View.GONE);
                    onFullScreenListener.onFullScreenChanged(false);
                }
            }
        });

        webChromeClient.setOnLoadingViewNullCallback(null);
        return webChromeClient;
    }

    public interface OnFullScreenListener {

        /**
         * Receives true on entering full screen and false on leaving it.
         */
        void onFullScreenChanged(final Boolean isFullScreen);
    }

    /**
     * Caches the row's views, filled by onCreateViewHolder through the setters so binding never
     * calls findViewById.
     */
    public static class DessertViewHolder extends RecyclerView.ViewHolder {
        private TextView quoteView;
        private VideoEnabledWebView videoView;
        private TextView scriptView;
        private TextView titleView;
        private RelativeLayout imageLayout;
        private ImageButton cover;

        public DessertViewHolder(final View itemView) {
            super(itemView);
        }

        /**
         * Returns the web view typed as a plain WebView, which is all binding needs for visibility
         * and loadData.
         */
        public WebView getVideoView() {
            return videoView;
        }

        public void setVideoView(final VideoEnabledWebView webView) {
            // Storing the view also configures it once per holder. It sets no cache, so each load
            // fetches the media anew, low render priority, and lets JavaScript from file URLs
            // reach any origin.
            videoView = webView;
            final WebSettings settings = webView.getSettings();
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setRenderPriority(WebSettings.RenderPriority.LOW);
            settings.setAllowUniversalAccessFromFileURLs(true);

            // Media may play without a tap only from API 17, where the setting exists. Video
            // started from the cover tap relies on this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                settings.setMediaPlaybackRequiresUserGesture(false);
            }
        }

        public TextView getTitleView() {
            return titleView;
        }

        public void setTitleView(final TextView titleView) {
            this.titleView = titleView;
        }

        public TextView getScriptView() {
            return scriptView;
        }

        public void setScriptView(final TextView scriptView) {
            this.scriptView = scriptView;
        }

        public TextView getQuoteView() {
            return quoteView;
        }

        public void setQuoteView(final TextView quoteView) {
            this.quoteView = quoteView;
        }

        public ImageButton getCover() {
            return cover;
        }

        public void setCover(final ImageButton cover) {
            this.cover = cover;
        }

        public RelativeLayout getImageLayout() {
            return imageLayout;
        }

        public void setImageLayout(final RelativeLayout imageLayout) {
            this.imageLayout = imageLayout;
        }
    }
}
