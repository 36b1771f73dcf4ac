/*
 * Builds the More tab menu once as seven static lists: a fixed help list and six grouped tables
 * whose rows depend on Utils.isMemorable and on VellevoConfig flags. getMoreTabListSingleton
 * creates the instance lazily under the class lock, and the constructor fills the static lists in
 * display order. cleanSingleton empties every list and drops the instance, so the next
 * getMoreTabListSingleton rebuilds them from the current config. The getters return the shared
 * lists themselves, so every caller sees the same contents, including when they are cleared and
 * refilled.
 */
package com.vellevo.ggmobile.menu;

import android.content.Context;

import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.utils.Utils;

import java.util.ArrayList;

public class MoreTabListSingleton {

    private static MoreTabListSingleton mMoreTabListSingleton;

    /**
     * Static, so these lists outlive any instance; each table is only ever cleared and refilled,
     * never replaced.
     */
    private static ArrayList<MoreTabListItems> mHelpTable = new ArrayList<>();

    private static ArrayList<MoreTabListItems> table1 = new ArrayList<>();

    private static ArrayList<MoreTabListItems> table2 = new ArrayList<>();

    private static ArrayList<MoreTabListItems> table3 = new ArrayList<>();

    private static ArrayList<MoreTabListItems> table4 = new ArrayList<>();

    private static ArrayList<MoreTabListItems> table5 = new ArrayList<>();

    private static ArrayList<MoreTabListItems> table6 = new ArrayList<>();

    private MoreTabListSingleton(Context context) {
        VellevoConfig config = new VellevoConfig(context);

        // Insertion order is display order: FAQ, then privacy policy marked first in its category,
        // with terms of use and libraries as its sub-list rows, then contact us.
        mHelpTable.add(builder(MoreTabAction.FAQ).setTitleResId(R.string.faq).build());

        mHelpTable.add(builder(MoreTabAction.PRIVACY_POLICY).setFirstInCategory().setTitleResId(R.string.private_policy).build());
        mHelpTable.add(builder(MoreTabAction.TERMS_OF_USE).setAsSublistItem().setTitleResId(R.string.terms_of_use).build());
        mHelpTable.add(builder(MoreTabAction.LIBS_WE_USE).setAsSublistItem().setTitleResId(R.string.libs_we_use).build());

        mHelpTable.add(builder(MoreTabAction.CONTACT_US).setTitleResId(R.string.contact_us_logging_in).build());

        // Only this branch fills table5 and table6. It always adds shop, theme, recommend and
        // rating, and gates only desserts on config.
        if (Utils.isMemorable()){
            table1.add(builder(MoreTabAction.PREVIOUS_LESSONS).setTitleResId(R.string.previous_lessons).build());

            if (config.getConf().getShowDesserts()) {
                table1.add(builder(MoreTabAction.DESSERTS).setTitleResId(R.string.desserts).build());
            }

            table2.add(builder(MoreTabAction.THEME).setTitleResId(R.string.theme).build());
            table3.add(builder(MoreTabAction.NOTIFICATION).setTitleResId(R.string.notification).build());
            table3.add(builder(MoreTabAction.RECEPTION).setTitleResId(R.string.reception_days).build());

            table4.add(builder(MoreTabAction.SHOP).setTitleResId(R.string.shop).build());

            table5.add(builder(MoreTabAction.RECOMMEND).setTitleResId(R.string.recommend_title).build());
            table5.add(builder(MoreTabAction.RATING).setTitleResId(R.string.rate_us_title).build());
            table6.add(builder(MoreTabAction.OUR_APPS).setTitleResId(R.string.our_apps_title).build());

            table6.add(builder(MoreTabAction.HELP).setTitleResId(R.string.help).build());

        } else {
            table1.add(builder(MoreTabAction.PREVIOUS_LESSONS).setTitleResId(R.string.previous_lessons).build());

            if (config.getConf().getShowDesserts()) {
                table1.add(builder(MoreTabAction.DESSERTS).setTitleResId(R.string.desserts).build());
            }

            if (config.getConf().getShowPedagogicalInterests()) {
                table1.add(builder(MoreTabAction.INTERESTS).setTitleResId(R.string.pedagogical_interests).build());
            }
            if (config.getConf().getShowGrammar()) {
                // MODULES appears only under showGrammar, titled vocabulary when hasOnlyVocab and
                // grammar and vocabulary otherwise.
                if (config.getConf().getHasOnlyVocab()) {
                    table1.add(builder(MoreTabAction.MODULES).setTitleResId(R.string.vocabulary).build());
                } else {
                    table1.add(builder(MoreTabAction.MODULES).setTitleResId(R.string.grammar_and_vocabulary).build());
                }
            }
            if (config.getConf().getShowPortfolio()) {
                table1.add(builder(MoreTabAction.PORTFOLIO_AND_DIPLOMA).setTitleResId(R.string.portfolio_and_diploma_title).build());
            }
            table2.add(builder(MoreTabAction.NOTIFICATION).setTitleResId(R.string.notification).build());
            table2.add(builder(MoreTabAction.RECEPTION).setTitleResId(R.string.reception_days).build());

            if (config.getConf().getShopSupported()) table3.add(builder(MoreTabAction.SHOP).setTitleResId(R.string.shop).build());

            table3.add(builder(MoreTabAction.RATING).setTitleResId(R.string.rate_us_title).build());

            if (config.getConf().getShowRecommend()) table3.add(builder(MoreTabAction.RECOMMEND).setTitleResId(R.string.recommend_title).build());

            // User stories are listed only when the configured stories URL has at least one
            // character.
            if (config.getConf().getUrlStories().length() > 0)
                table4.add(builder(MoreTabAction.USER_STORIES).setTitleResId(R.string.user_stories_title).build());

            if (config.getConf().getShowScience())
                table4.add(builder(MoreTabAction.THE_SCIENCE).setTitleResId(R.string.the_science_title).build());

            table4.add(builder(MoreTabAction.OUR_APPS).setTitleResId(R.string.our_apps_title).build());

            table4.add(builder(MoreTabAction.HELP).setTitleResId(R.string.help).build());

            // ABOUT_US, when added, comes last in table4, after HELP.
            if (! Utils.isMemorable())
                table4.add(builder(MoreTabAction.ABOUT_US).setTitleResId(R.string.about).build());
        }
    }

    /**
     * Synchronized on the class so concurrent first calls build the lists once. The context is
     * used only by the call that builds the instance, and later contexts are ignored.
     */
    public static synchronized MoreTabListSingleton getMoreTabListSingleton(Context context) {
        if (mMoreTabListSingleton == null) {
            mMoreTabListSingleton = new MoreTabListSingleton(context);
        }
        return mMoreTabListSingleton;
    }

    /**
     * Returns the live static list, not a copy.
     */
    public ArrayList<MoreTabListItems> getHelpTable() {
        return mHelpTable;
    }

    public ArrayList<MoreTabListItems> getTable1() {
        return table1;
    }

    public ArrayList<MoreTabListItems> getTable2() {
        return table2;
    }

    public ArrayList<MoreTabListItems> getTable3() {
        return table3;
    }

    public ArrayList<MoreTabListItems> getTable4() {
        return table4;
    }

    public ArrayList<MoreTabListItems> getTable5() {
        return table5;
    }

    public ArrayList<MoreTabListItems> getTable6() {
        return table6;
    }

    /**
     * Clears the lists in place before dropping the instance, so anyone still holding a list sees
     * it empty until the next getMoreTabListSingleton refills it.
     */
    public static void cleanSingleton() {
        table1.clear();
        table2.clear();
        table3.clear();
        table4.clear();
        table5.clear();
        table6.clear();
        mHelpTable.clear();
        mMoreTabListSingleton = null;
    }

    private static MoreTabListItems.Builder builder(MoreTabAction action) {
        return new MoreTabListItems.Builder(action);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        super.clone();
        throw new CloneNotSupportedException();
    }

}
