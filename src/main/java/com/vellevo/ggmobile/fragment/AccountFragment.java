/*
 * Shows the signed-in user's account screen and lets them edit and save their personal details,
 * pick a country, read their current and past offers, and log out. On resume, checkAccount runs a
 * UserCheckerRunnable, and on success updateViews reads the cached Account and hands each entry to
 * addItem, which builds rows or fills the offer cards. Edits to any row or a change of country
 * enable the save button held in a custom action bar view. onClick then collects every row's
 * tagged value plus the selected country code and passes the map to startPostAccountRequest, which
 * posts it and asks the server to re-check the user's offer.
 */
package com.vellevo.ggmobile.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.atinternet.tracker.ATInternet;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.activity.WelcomeActivity;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.api.VolleyGsonRequest;
import com.vellevo.ggmobile.api.VolleyListener;
import com.vellevo.ggmobile.api.json.OrdersJson;
import com.vellevo.ggmobile.api.json.ResponseJson;
import com.vellevo.ggmobile.fragment.dialog.DialogBoxSelectedLessonFragment;
import com.vellevo.ggmobile.module.Account;
import com.vellevo.ggmobile.push.FcmHandler;
import com.vellevo.ggmobile.utils.DialogUtils;
import com.vellevo.ggmobile.utils.FileUtils;
import com.vellevo.ggmobile.utils.NetworkUtils;
import com.vellevo.ggmobile.utils.Pretty;
import com.vellevo.ggmobile.utils.Runnables.UserCheckerRunnable;
import com.vellevo.ggmobile.utils.UserCheckerUtils;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import roboguice.inject.InjectView;

public class AccountFragment extends GenericVellevoFragment implements View.OnClickListener, View.OnLongClickListener {

    @InjectView(R.id.account_container)
    private LinearLayout accountContainer;
    @InjectView(R.id.my_current_sub)
    private TextView currentSubText;
    @InjectView(R.id.my_current_sub_title)
    private TextView currentSubTitle;
    @InjectView(R.id.my_previous_sub)
    private LinearLayout previousSub;
    @InjectView(R.id.my_previous_sub_title)
    private TextView previousSubTitle;
    @InjectView(R.id.account_logout)
    private Button logoutBtn;
    @InjectView(R.id.country_spinner)
    private Spinner countrySpinner;
    @InjectView(R.id.info_country)
    private Button infoCountry;
    @InjectView(R.id.my_current_sub_card)
    private CardView myCurrentSubCard;
    @InjectView(R.id.my_previous_sub_card)
    private CardView myPreviousSubCard;
    @InjectView(R.id.my_account_card)
    private CardView myAccountCard;
    private InputMethodManager inputMethodManager;

    /**
     * Lives in the inflated action bar layout rather than the fragment layout, so it is looked up
     * by hand in onViewCreated instead of being injected; it starts disabled and is enabled by any
     * edit or country change.
     */
    private Button saveBtn;

    @Inject
    private VellevoConfig config;
    @Inject
    private VellevoSettings settings;

    /**
     * Pairs of [country code, display label] from the account; list order matches the spinner's
     * positions, so a spinner position indexes straight back into this list to get the code.
     */
    private ArrayList<String[]> countries = null;
    /**
     * Set to false after the first onItemSelected call, which setSelection in updateViews triggers
     * without user action, so only later selections enable saving.
     */
    private boolean isInitialCountrySelection = true;
    private RelativeLayout actionBarView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Instantiating action bar buttons which need listeners
        actionBarView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.account_action_bar, null);
        saveBtn = (Button) actionBarView.findViewById(R.id.account_save);
        saveBtn.setOnClickListener(this);
        // Nothing has changed yet, so save stays inert until a TextWatcher or the spinner listener
        // re-enables it.
        saveBtn.setClickable(false);
        saveBtn.setFocusable(false);

        logoutBtn.setOnClickListener(this);

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Custom font
        Typeface font = Typeface.createFromAsset(getResources().getAssets(), "fonts/MaterialIcons-Regular.ttf");
        infoCountry.setTypeface(font);
        infoCountry.setOnClickListener(this);

        // Setting up action bar
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The toolbar is refreshed before the custom view is added, then set as support action bar
        // so the title and up arrow apply to it.
        Utils.refreshToolbar(toolbar);
        toolbar.addView(actionBarView);
        getHostActivity().setSupportActionBar(toolbar);
        final ActionBar actionBar = getHostActivity().getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.your_account);
    }

    @Override
    public void onDestroy() {
        // Turns off custom action bar display before the base class tears the fragment down, so
        // the account action bar view is no longer shown on the host's bar.
        getHostActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
        super.onDestroy();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_account;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screen views are only reported to the analytics tracker when Utils.isMemorable() holds.
        if (Utils.isMemorable()) {
            ATInternet.getInstance().getDefaultTracker().Screens().add("my_account")
                    .setLevel2(92).setChapter1("workbook").setChapter2("my_account").sendView();
        }
        // A container with more than one child is taken as already filled, so returning to this
        // screen doesn't refetch; callOnSuccess clears it before refilling when a fetch does run.
        if (this.accountContainer.getChildCount() <= 1) {
            this.checkAccount();
        }
    }

    /**
     * Checks the user account and, on success, adds the account data to the view
     */
    public void checkAccount() {

        // The handler is bound to the calling thread's looper, so the runnable and its callbacks
        // start on that thread.
        Handler mHandler = new Handler();
        final Context ctx = getContext();
        UserCheckerRunnable runnable = new UserCheckerRunnable(mHandler) {
            @Override
            public void callOnSuccess() {
                // Clears earlier rows so a repeated successful check doesn't add duplicate
                // personal info rows.
                AccountFragment.this.accountContainer.removeAllViews();
                // Stored before updateViews because addItem reads this flag to choose the current
                // offer text.
                AccountFragment.this.settings.setUserHasAnActiveOffer(UserCheckerUtils.getUserAccountStatus());
                updateViews();
            }

            @Override
            public void callOnFail() {
                // The callback can arrive after the fragment is detached; without this check
                // getResources and the toast would have no activity to work with.
                if (AccountFragment.this.getActivity() != null) {
                    if (!NetworkUtils.hasNetworkConnection(ctx)) {
                        Toast.makeText(ctx, AccountFragment.this.getResources().getString(R.string.network_error_msg), Toast.LENGTH_SHORT).show();
                        // Logout is still offered so the user can leave even when the account
                        // could not be loaded offline.
                        logoutBtn.setVisibility(View.VISIBLE);
                    } else {
                        // With a connection present, the failure is handed to
                        // UserCheckerUtils.checkUserOffer instead of being shown to the user.
                        UserCheckerUtils.checkUserOffer(config);
                    }
                }
            }
        };
        mHandler.post(runnable);
    }

    /**
     * This method instantiate a new row inside the view and will add its components depending on the type of data
     *
     * @param category the account entry to display
     */
    private void addItem(Account.AccountInfo category) {
        // Handling personal infos inputs
        if (category instanceof Account.PersonalInfo) {
            // Each PersonalInfo becomes one inflated row; onClick later relies on this layout
            // holding an info_container with an edit_value inside.
            View view = View.inflate(getActivity(), R.layout.account_main_item, null);
            TextView title = (TextView) view.findViewById(R.id.title);
            EditText value = (EditText) view.findViewById(R.id.edit_value);
            // Adding a tag to the editText, it will allow by the way to store inputs locally following the api key
            if (category.getEditable()) {
                // The API key stored as the tag is what onClick reads back as the map key when
                // saving, so rows without a tag send no real key.
                value.setTag(category.getKey());
            }

            if (When.notNull(category.getTitle())) {
                title.setText(category.getTitle());
            }

            value.setText(((Account.PersonalInfo) category).getValue());
            // The watcher is added after setText, so filling in the stored value does not enable
            // the save button; only user edits do.
            value.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //nothing to do
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //nothing to do
                }

                @Override
                public void afterTextChanged(Editable s) {
                    AccountFragment.this.saveBtn.setFocusable(true);
                    AccountFragment.this.saveBtn.setClickable(true);
                    AccountFragment.this.saveBtn.setTextColor(AccountFragment.this.getResources().getColor(R.color.blue_pressed));
                }
            });
            accountContainer.addView(view);
            // Handling current offer value
        } else if (category instanceof Account.CurrentOffer) {
            currentSubTitle.setText(category.getTitle());
            if (!this.settings.getUserHasAnActiveOffer()) {
                // With no active offer the message depends on whether the configuration supports a
                // shop.
                int currentSubStringRef = this.config.getConf().getShopSupported() ? R.string.account_subs_end : R.string.account_subs_end_no_shop;
                currentSubText.setText(currentSubStringRef);
            } else {
                Account.CurrentOffer cdo = (Account.CurrentOffer) category;
                String offerName = cdo.getValue().getDescription();
                String offerEndDate = cdo.getValue().getCalculatedEndDate();
                // The end date arrives as "yyyy-MM-dd" and is reformatted to "d MMMM yyyy" with
                // English month names; without an end date only the offer name is shown.
                if (When.notNull(offerEndDate)) {
                    offerEndDate = Pretty.displayDate(offerEndDate, "yyyy-MM-dd", "d MMMM yyyy", Locale.ENGLISH);
                    currentSubText.setText(getString(R.string.account_subs_valid, offerName, offerEndDate));
                } else {
                    currentSubText.setText(offerName);
                }
            }
            // Handling previous offers value, can be more than 1
        } else if (category instanceof Account.AllOffers) {
            // A null offer list leaves the previous offers card hidden.
            if (When.notNull(((Account.AllOffers) category).getValue())) {
                try {
                    previousSubTitle.setText(category.getTitle());
                    myPreviousSubCard.setVisibility(View.VISIBLE);
                    for (OrdersJson offer : ((Account.AllOffers) category).getValue()) {
                        // Offers without a begin date are skipped; each kept offer adds two text
                        // views, a description with a top margin and a duration line.
                        if (When.notNull(offer.getBeginDate())) {
                            LinearLayout.LayoutParams paramsDescription = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            int margin = (int) getResources().getDimension(R.dimen.small_medium);
                            paramsDescription.setMargins(0, margin, 0, 0);
                            LinearLayout.LayoutParams paramsDuration = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            TextView sub = new TextView(previousSub.getContext());
                            sub.setText(offer.getDescription());
                            sub.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_small_medium));
                            sub.setLayoutParams(paramsDescription);
                            TextView beginDate = new TextView(previousSub.getContext());
                            String startDate = offer.getBeginDate();
                            String expiredDate = offer.getCalculatedEndDate();
                            if (When.notNull(expiredDate)) {
                                // The begin date is shown as received while only the end date is
                                // reformatted, giving "begin - d MMMM yyyy"; with no end date only
                                // the begin date is shown.
                                String pastOfferDuration = startDate + " - " + Pretty.displayDate(expiredDate, "yyyy-MM-dd", "d MMMM yyyy", Locale.ENGLISH);
                                beginDate.setText(pastOfferDuration);
                            } else {
                                beginDate.setText(startDate);
                            }
                            beginDate.setLayoutParams(paramsDuration);
                            beginDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_small_medium));
                            previousSub.addView(sub);
                            previousSub.addView(beginDate);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Will loop through categories of the UserCheckerUtils account
     * and call the function to update the views depending on the type of data
     */
    private void updateViews() {
        Account accountValues = UserCheckerUtils.getAccount();
        // Views are only touched when isLegalState allows, since this runs from an asynchronous
        // callback.
        if (isLegalState()) {

            Account.PersonalInfo[] personalInfos = accountValues.getPersonalInfos();
            Account.CurrentOffer subscription = accountValues.getCurrentOffer();
            Account.AllOffers otherSubscriptions = accountValues.getAllOffers();
            String actualCountry = null;

            for (Account.PersonalInfo info : personalInfos) {
                // The country code is not shown as a text row; it is held back to preselect the
                // spinner instead.
                if (info.getKey().equals("countrycode")) {
                    actualCountry = info.getValue();
                } else {
                    addItem(info);
                }
            }

            countries = accountValues.getCountryArray();
            int initPosition = 0;
            ArrayList<String> lst = new ArrayList<>();
            // If no code matches the user's country, initPosition stays 0 and the first country is
            // preselected.
            for (String[] element : countries) {
                // get real user's country index
                if (element[0].equals(actualCountry)) {
                    initPosition = countries.indexOf(element);
                }
                // populate the array adapter with current countries
                lst.add(element[1]);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, lst);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            countrySpinner.setAdapter(adapter);
            // This call fires the listener once on its own, which is why isInitialCountrySelection
            // exists.
            countrySpinner.setSelection(initPosition);

            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // dismiss dummy event of spinner unwanted call of listener
                    if (isInitialCountrySelection == false) {
                        countrySpinner.setSelection(position);
                        saveBtn.setTextColor(getResources().getColor(R.color.blue_pressed));
                        saveBtn.setClickable(true);
                        saveBtn.setFocusable(true);
                    } else {
                        isInitialCountrySelection = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    //ntg to do
                }
            });

            addItem(subscription);
            // Past offers are only added once, since updateViews can run again while previousSub
            // still holds earlier rows.
            if (previousSub.getChildCount() == 0) {
                addItem(otherSubscriptions);
            }

            // The cards and logout button are revealed only after the data has been filled in.
            myCurrentSubCard.setVisibility(View.VISIBLE);
            myAccountCard.setVisibility(View.VISIBLE);
            logoutBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.account_save:
                HashMap<String, String> data = new HashMap<>();

                // Each container child is assumed to be a row inflated by addItem; its EditText
                // tag gives the key and its text the value.
                for (int i = 0; i < accountContainer.getChildCount(); i++) {
                    RelativeLayout infoContainer = (RelativeLayout) accountContainer.getChildAt(i).findViewById(R.id.info_container);
                    EditText value = (EditText) infoContainer.findViewById(R.id.edit_value);
                    // The filled editText value is store here alongside with its key - please see the tag in addItem()
                    data.put((String) value.getTag(), String.valueOf(value.getText()));
                }
                // Country spinner isn't like an editText item since its a drop down widget, we will manually add its key and item
                data.put("countrycode", countries.get(countrySpinner.getSelectedItemPosition())[0]);

                // Save is disabled again right after sending, so the same edits are not posted
                // twice until the user changes something.
                startPostAccountRequest(data);

                saveBtn.setTextColor(getResources().getColor(R.color.medium_grey));
                saveBtn.setClickable(false);
                saveBtn.setFocusable(false);
                // Hides the soft keyboard that was open while editing a row.
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),0);
                break;
            case R.id.account_logout:
                // Logout runs only after the user confirms in the dialog.
                DialogUtils.confirm(getHostActivity(), getString(R.string.logout), getString(R.string.confirmation), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Unregisters push, clears stored login, resets the offer pop-up flag and
                        // the user check, and deletes the cache directory before leaving.
                        FcmHandler.fireFcmUnRegister(getHostActivity().getApplicationContext());
                        AccountFragment.this.settings.clearLogin();
                        if(Utils.isA9mobile()) {
                            // Stored products are cleared only when Utils.isA9mobile() holds.
                            AccountFragment.this.settings.clearProducts();
                        }
                        AccountFragment.this.settings.setUserSawOfferPopUp(false);
                        UserCheckerUtils.resetRequest();
                        FileUtils.deleteDirectory(getContext().getCacheDir());

                        Intent intentLogout = new Intent();
                        intentLogout.setAction("com.vellevo.action.LOGOUT");
                        // Broadcasts the logout action so any registered receivers can react
                        // before the welcome screen starts and this activity finishes.
                        getHostActivity().sendBroadcast(intentLogout);

                        getHostActivity().startActivity(WelcomeActivity.class);
                        getHostActivity().finish();
                    }
                });
                break;
            case R.id.info_country:
                FragmentManager fm = getActivity().getFragmentManager();
                DialogBoxSelectedLessonFragment dialog = DialogBoxSelectedLessonFragment.newInstance(getString(R.string.country_info_title), getString(R.string.country_info_content));
                // The dialog is only shown while the host is not finishing and the fragment is in
                // a legal state; commitAllowingStateLoss avoids an exception if state was already
                // saved.
                if(!getHostActivity().isFinishing() && isLegalState()) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(dialog, "INFO_COUNTRY");
                    ft.commitAllowingStateLoss();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View view){
        // Long clicks run the same action as a normal click and return true so the long click
        // counts as consumed.
        onClick(view);
        return true;
    }

    public void startPostAccountRequest(final HashMap<String, String> data) {
        // An empty map sends nothing.
        if (!data.isEmpty()) {
            RequestBuilder<ResponseJson> rb = new RequestBuilder<>(ResponseJson.class);
            rb.setUrl(this.config.getAccountURL());
            rb.setVolleyListener(new VolleyListener<ResponseJson>() {

                @Override
                public void onErrorResponse(final VolleyError error) {
                    // On a network error the user gets a dialog whose retry option re-sends the
                    // same data map and whose other option does nothing.
                    DialogUtils.networkError(AccountFragment.this.getHostActivity(), new Runnable() {
                        @Override
                        public void run() {
                            AccountFragment.this.startPostAccountRequest(data);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            //ntg to do in this case
                        }
                    });
                }

                @Override
                public void onResponse(ResponseJson response) {
                    // A non-empty server message is shown as an alert; either way the user's offer
                    // is re-checked afterwards.
                    if (response.getMessage() != null && !response.getMessage().equals("")) {
                        DialogUtils.alert(getContext(), null, response.getMessage());
                    }
                    UserCheckerUtils.checkUserOffer(AccountFragment.this.config);
                }
            });

            // Every collected entry becomes a POST parameter on the keyed request before it is
            // queued.
            VolleyGsonRequest<ResponseJson> post = rb.buildPOSTwithKey();
            for (Map.Entry<String, String> el : data.entrySet()) {
                post.addParam(el.getKey(), el.getValue());
            }
            API.getRequestQueue().add(post);
        }
    }

}
