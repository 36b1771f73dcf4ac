/*
 * Shows a referral link built from a base URL and the code given through setCode, and lets the
 * user copy or share it. A base URL cached in settings is used at once when the view is created;
 * otherwise onResume asks the server for it, and a successful response both shows the link and
 * saves the base URL for later visits. Tapping the link copies the full URL to the clipboard,
 * while the share button sends the shorter displayed text. setCode has to be called before the
 * view is created or a response arrives, because the code is appended to every link built here.
 */
package com.vellevo.ggmobile.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.activity.BaseActivity;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.module.ReferralLink;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;

import roboguice.inject.InjectView;

/**
 * Shows the user's referral link and lets them copy or share it
 */
public class RecommendFragment extends GenericVolleyFragment<ReferralLink> implements View.OnClickListener {

    /**
     * Appended after a slash to the base URL; if never set, string concatenation appends the text
     * "null".
     */
    private String code;
    @Inject
    private VellevoConfig config;
    @Inject
    private VellevoSettings settings;
    @InjectView(R.id.recommend_first_phrase)
    private TextView firstPhrase;
    @InjectView(R.id.recommend_second_phrase)
    private TextView secondPhrase;
    @InjectView(R.id.recommend_referral_link)
    private TextView referralLink;
    /**
     * Full URL including the code, used for the clipboard; stays null until a base URL is cached
     * or fetched.
     */
    private String referralLinkText;

    public void setCode(String code) { this.code = code; }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_recommend;
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Retaining the instance keeps code and referralLinkText across configuration changes, as
        // they are not saved in the bundle.
        setRetainInstance(true);

        final BaseActivity baseActivity = (BaseActivity) getActivity();
        if (baseActivity != null) {
            ActionBar actionBar = baseActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.recommend_title);
                actionBar.show();
            }
            Utils.refreshToolbar((Toolbar) baseActivity.findViewById(R.id.toolbar));
        }

        // Zero hides the second phrase entirely; any other count, for example 3, is formatted into
        // the phrase.
        final int numberOfMonths = config.getConf().getGodfatherNBMonths();
        if(numberOfMonths == 0)
            secondPhrase.setVisibility(View.GONE);
        else{
            secondPhrase.setText(getResources().getString(R.string.recommend_second_phrase, numberOfMonths));
        }

        // Without a free month the first phrase is replaced by a variant naming the app; otherwise
        // the layout's own text stays.
        if(!config.getConf().getHasFreeMonthOnRecommend())
            firstPhrase.setText(getResources().getString(R.string.recommend_first_phrase_simple, getResources().getString(R.string.app_name)));

        if(When.notNull(settings.getReferralLink())){
            referralLinkText = settings.getReferralLink() + '/' + code;
            referralLink.setText(referralLinkText.replace("https://www.",""));
        }
        // Both views use this fragment as listener, and onClick tells them apart by id.
        view.findViewById(R.id.recommend_share_this_link).setOnClickListener(this);
        view.findViewById(R.id.recommend_referral_link).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The request listener exists from onResume on, so the link is asked for here.
        if (When.isNull(settings.getReferralLink()))
            requestReferralLink();
    }

    @Override
    protected void onRequestResponse(ReferralLink response) {
        if(When.notNull(response)){
            // As on the cached path, the prefix is stripped only for display; the copy keeps the
            // full URL plus the code.
            referralLinkText = response.getReferralLink() + '/' + code;
            referralLink.setText(referralLinkText.replace("https://www.", ""));
            // We save the value for next time we show this page
            settings.setReferralLink(response.getReferralLink());
        }
        else{
            // A null body gives the same error toast as a failed request.
            onRequestError(null);
        }
    }

    @Override
    protected void onRequestError(VolleyError error) {
        // The response may arrive after the fragment has left its activity, so the host is checked
        // first.
        if(When.notNull(getHostActivity()))
            getHostActivity().shortToast(R.string.simple_notify_error);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.recommend_referral_link){
            copyToClipboard();
        }
        else if(view.getId() == R.id.recommend_share_this_link){
            String shareBody = getString(R.string.recommend_message, getString(R.string.app_name), referralLink.getText().toString());
            String shareSub = getString(R.string.recommend_share_dialog_title);
            Utils.share(getContext(), shareSub, shareBody);
        }
    }

    public void copyToClipboard() {
        // Uses the host activity without a null check, so this is only reached from a click while
        // attached.
        ClipboardManager clipboard = (ClipboardManager) getHostActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("referralLink", referralLinkText);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getHostActivity().getApplicationContext(), R.string.recommend_clipboard,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a GET to the configured referral URL; the result comes back through the fragment's
     * shared request listener.
     */
    private void requestReferralLink() {
        RequestBuilder<ReferralLink> referralLinkRequestBuilder = new RequestBuilder<>(ReferralLink.class);
        referralLinkRequestBuilder.setUrl(config.getReferralUrl());
        referralLinkRequestBuilder.setVolleyListener(getRequestListener());
        API.getRequestQueue().add(referralLinkRequestBuilder.buildGET());
    }
}
