/*
 * Fills one page of a welcome tour. The page is chosen by newInstance and kept across recreation
 * by saving its enum ordinal. When Utils.isA9mobile is true, the text, title and picture are
 * looked up by resource names built from the page number and the current product number. Otherwise
 * only page ONE gets its title and text set, and the other pages show their layouts as inflated.
 * Page ONE's text inserts the configured user count, formatted, into its string.
 */
package com.vellevo.ggmobile.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;

import java.text.NumberFormat;

public class WelcomePageFragment
        extends Fragment {

    // Resources --------------------------------------------------------------------------------------------------------------------------------

    private static final String KEY_PAGE = "com.vellevo.ggmobile.framgent.PAGE";
    public enum Page {
        /**
         * ONE's layout is chosen once, when the enum class is initialized, from Utils.isMemorable.
         */
        ONE(Utils.isMemorable() ? R.layout.welcome_page_1_lm : R.layout.welcome_page_1, 1),
        TWO(R.layout.welcome_page_2, 2),
        THREE(R.layout.welcome_page_3, 3),
        FOUR(R.layout.welcome_page_4, 4),
        FIVE(R.layout.welcome_page_5, 5);

        private final int layoutId;
        /**
         * The 1-based number used to build resource names. For example, TWO with product 3 looks
         * up "page_2_text_3" and "guided_tour_step2_3".
         */
        private final int pageNum;

        Page(int res, int num) {
            layoutId = res;
            pageNum = num;
        }

        public int getLayoutId() {
            return layoutId;
        }

        public int getPageNum() {
            return pageNum;
        }
    }

    @Inject
    private VellevoConfig config;
    @Inject
    private VellevoSettings settings;
    private Page page;

    // Life cycle -------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (When.notNull(savedInstanceState)) {
            // A missing key falls back to ordinal 0, which is ONE. With no saved state, the page
            // set by newInstance is kept.
            int ordinal = savedInstanceState.getInt(KEY_PAGE, 0);
            page = Page.values()[ordinal];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        if (context != null) {
            // Replaces the injected settings with a fresh instance built from this context.
            settings = new VellevoSettings(context);
            View view = inflater.inflate(page.getLayoutId(), container, false);
            int currentProduct = settings.getCurrentProduct();
            int pageNum = page.getPageNum();

            if (Utils.isA9mobile()) {
                int resId = context.getResources()
                        .getIdentifier("page_" + pageNum + "_text_" + currentProduct, "string", context.getPackageName());
                int pictResId = context.getResources()
                        .getIdentifier("guided_tour_step" + pageNum + "_" + currentProduct, "drawable", context.getPackageName());

                TextView textTitle = view.findViewById(context.getResources()
                        .getIdentifier("page_" + pageNum + "_title", "id", context.getPackageName()));
                TextView textView = view.findViewById(context.getResources()
                        .getIdentifier("page_" + pageNum + "_text", "id", context.getPackageName()));
                ImageView imageView = view.findViewById(context.getResources()
                        .getIdentifier("guided_tour_step" + pageNum, "id", context.getPackageName()));
                imageView.setImageDrawable(context.getResources().getDrawable(pictResId));

                // For product numbers other than 1000 and 0, the shared "page_N_title" string is
                // used. For those two, the product-specific one is used, so page 1 with product 0
                // resolves "page_1_title_0".
                int titleId = (currentProduct != 1000 && currentProduct != 0) ?
                        context.getResources().getIdentifier("page_" + pageNum + "_title", "string", context.getPackageName()) :
                        context.getResources().getIdentifier("page_" + pageNum + "_title_" + currentProduct, "string", context.getPackageName());
                textTitle.setText(getResources().getString(titleId));

                if (page == Page.ONE) {
                    config = new VellevoConfig(context);
                    // number_of_users is parsed as a Long and formatted with the default locale's
                    // grouping, so 1234567 becomes "1,234,567" in an English locale, then placed
                    // into the page's text string.
                    textView.setText(getResources().getString(resId, NumberFormat.getInstance().format(Long.valueOf(config.getGlobalProperty("number_of_users")))));
                    ImageView imgTour = view.findViewById(R.id.guided_tour_image);
                    // The title is sized 25 pixels larger than the body text.
                    textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() + 25);
                    imgTour.setImageDrawable(getResources().getDrawable(context.getResources()
                            .getIdentifier("guided_tour_logo_" + settings.getCurrentProduct(), "drawable", context.getPackageName())));
                    // Product 0 hides the title. Any other product replaces it with the string
                    // whose id is "page_1_title_<product>", since setText(int) takes a resource
                    // id.
                    if (settings.getCurrentProduct() == 0) {
                        textTitle.setVisibility(View.GONE);
                    } else {
                        textTitle.setText(context.getResources()
                                .getIdentifier("page_" + pageNum + "_title_" + currentProduct, "string", context.getPackageName()));
                    }
                } else {
                    textView.setText(getResources().getString(resId));
                }
            } else if (page == Page.ONE) {
                TextView textView = view.findViewById(R.id.page_1_text);
                ImageView pictView = view.findViewById(R.id.guided_tour_image);

                if (Utils.appIsCoBranded() && !Utils.isMemorable() && Utils.isXLargeScreen(getContext())) {
                    // Adds 300-pixel side padding to the picture on extra-large screens, but only
                    // for co-branded builds where isMemorable is false.
                    pictView.setPadding(300, 0, 300, 0);
                }

                if (!Utils.isMemorable()) {
                    TextView textTitle = view.findViewById(R.id.page_1_title);
                    textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() + 25);
                    textTitle.setText(getResources().getString(R.string.page_1_title));
                }
                config = new VellevoConfig(context);
                textView.setText(getResources().getString(R.string.page_1_text, NumberFormat.getInstance().format(Long.valueOf(config.getGlobalProperty("number_of_users")))));
            }

            return view;
        }
        // Without a context, no view is created.
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_PAGE, page.ordinal());
        super.onSaveInstanceState(outState);
    }

    // With -------------------------------------------------------------------------------------------------------------------------------

    public static WelcomePageFragment newInstance(Page p) {
        WelcomePageFragment f = new WelcomePageFragment();
        f.page = p;
        return f;
    }
}
