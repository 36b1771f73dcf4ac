/*
 * Shows grammar and vocabulary module categories in two cards, each holding a RecyclerView, and
 * opens ModuleListActivity for a tapped category. The two lists are fetched one after the other
 * through the shared Volley request listener. onResume requests grammar, onRequestResponse fills
 * the grammar card and then requests vocabulary, and the next response fills the vocabulary card.
 * firstResponseArrived records which of the two responses is expected next. When the configuration
 * has only vocabulary, the grammar card is hidden and only the vocabulary request is made.
 */
package com.vellevo.ggmobile.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.activity.ModuleListActivity;
import com.vellevo.ggmobile.adapter.GrammarAndVocabularyAdapter;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.api.VolleyListener;
import com.vellevo.ggmobile.module.ModuleCategory;
import com.vellevo.ggmobile.utils.DialogUtils;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * Fragment which display the differents kind of categories with their modules grammar and vocabulary
 */


public class ModuleCategoriesListFragment extends GenericVolleyFragment<List<ModuleCategory>> {


    /**
     * False while the grammar response is awaited, and true once it has arrived or when there is
     * no grammar section; both onRequestResponse and the error retry branch on it.
     */
    private boolean firstResponseArrived = false;

    @Inject
    private VellevoConfig config;
    @Inject
    private VellevoSettings settings;

    @InjectView(R.id.vocabulary_card_view)
    private CardView vocabularyCardView;
    @InjectView(R.id.grammar_card_view)
    private CardView grammarCardView;
    @InjectView(R.id.module_grammar_title)
    private TextView moduleGrammarTitle;
    @InjectView(R.id.module_grammar_list)
    private RecyclerView grammarRecyclerView;
    @InjectView(R.id.module_vocab_title)
    private TextView moduleVocabTitle;
    @InjectView(R.id.module_vocab_list)
    private RecyclerView vocabRecyclerView;
    GrammarAndVocabularyAdapter vocabularyAdapter;
    GrammarAndVocabularyAdapter grammarAdapter;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Toolbar toolbar = (Toolbar) this.getActivity().findViewById(R.id.toolbar);

        if (getHostActivity() != null && getHostActivity().getSupportActionBar() != null) {
            ActionBar actionBar = getHostActivity().getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(config.getConf().getHasOnlyVocab() ? R.string.vocabulary : R.string.grammar_and_vocabulary);
        }

        Utils.refreshToolbar(toolbar);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Setup RecyclerView
        vocabularyAdapter = new GrammarAndVocabularyAdapter(getActivity(), null, vocabRecyclerView, this);

        // grammarAdapter is never created in the vocabulary-only case, so code that uses it must
        // first rule that case out, as onResume does.
        if (config.getConf().getHasOnlyVocab()) {
            // Case of basic Vocabulary: Grammar is hidden
            grammarCardView.setVisibility(View.GONE);
        } else {
            grammarAdapter = new GrammarAndVocabularyAdapter(getActivity(), null, grammarRecyclerView, this);
            grammarRecyclerView.setNestedScrollingEnabled(false);
            grammarRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            grammarRecyclerView.setAdapter(grammarAdapter);
        }

        vocabRecyclerView.setNestedScrollingEnabled(false);
        vocabRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        vocabRecyclerView.setAdapter(vocabularyAdapter);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The vocabulary-only case reloads on every resume, while the other case sends the grammar
        // request only while the grammar list is empty, so a resume after a successful load sends
        // nothing.
        if (config.getConf().getHasOnlyVocab()) {
            // Case of basic Vocabulary: Grammar is hidden
            firstResponseArrived = true;
            loadVocabModules();
        } else if (grammarAdapter.getItemCount() == 0) {
            loadGrammarModules();
        }
    }

    /**
     * When we click on an item, we want to display a ListView of associated Modules
     *
     * @param item category you have selected
     */
    public void onItemClick(final ModuleCategory item) {
        final Bundle modulesListBundle = new Bundle();
        // The category travels as a Parcelable, keyed by its class name.
        modulesListBundle.putParcelable("com.vellevo.ggmobile.module.ModuleCategory", item);
        final Intent myIntent = new Intent(getActivity(), ModuleListActivity.class);

        myIntent.putExtras(modulesListBundle);
        startActivity(myIntent);

    }

    /**
     * Provides the layout file for this fragment
     */
    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_module_categories;
    }

    /***
     * Executed when we get a response from Server
     * @param categories Returned list of category
     */
    @Override
    protected void onRequestResponse(final List<ModuleCategory> categories) {
        // First, Grammar
        if (!firstResponseArrived) {

            moduleGrammarTitle.setText(getResources().getString(R.string.grammar_section));
            grammarAdapter.setItems(categories);
            grammarAdapter.notifyDataSetChanged();
            int margin = getResources().getDimensionPixelSize(R.dimen.large);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) grammarRecyclerView.getLayoutParams();
            // Height is the item count times the "large" dimension, e.g. 4 categories give four
            // times that size, so the list is sized to hold all its rows, given that its own
            // nested scrolling is disabled.
            params.height = grammarAdapter.getItemCount() * margin;
            grammarRecyclerView.setLayoutParams(params);

            firstResponseArrived = true;

            grammarCardView.setVisibility(View.VISIBLE);

            // Sent only after firstResponseArrived is true, so its response takes the vocabulary
            // branch below.
            loadVocabModules();
        }
        // Second, Vocabulary
        else {
            moduleVocabTitle.setText(getResources().getString(R.string.vocabulary));
            vocabularyAdapter.setItems(categories);
            vocabularyAdapter.notifyDataSetChanged();

            int margin = getResources().getDimensionPixelSize(R.dimen.large);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vocabRecyclerView.getLayoutParams();
            // Same sizing rule as the grammar list: item count times the "large" dimension.
            params.height = vocabularyAdapter.getItemCount() * margin;
            vocabRecyclerView.setLayoutParams(params);

            vocabularyCardView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onRequestError(final VolleyError volleyError) {
        // The first callback retries and the second leaves the screen.
        DialogUtils.networkError(getHostActivity(), new Runnable() {
            @Override
            public void run() {
                // Retry the request that failed
                if (firstResponseArrived) {
                    loadVocabModules();
                } else {
                    loadGrammarModules();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The host activity may be gone by the time the dialog is dismissed, so it is
                // checked before going back.
                if (When.notNull(getHostActivity())) {
                    getHostActivity().onBackPressed();
                }
            }
        });
    }


    // Volley

    private void loadGrammarModules() {
        final RequestQueue requestQueue = API.getRequestQueue();
        final VolleyListener<List<ModuleCategory>> requestListener = getRequestListener();
        // Both loaders share the fragment's listener, so the response and error callbacks above
        // serve both; only the workbook passed to buildModulesRequest differs.
        final Request moduleListRequest = RequestBuilder.buildModulesRequest(requestListener, config.getWorkbookGrammar());
        requestQueue.add(moduleListRequest);
    }

    private void loadVocabModules() {
        final RequestQueue requestQueue = API.getRequestQueue();
        final VolleyListener<List<ModuleCategory>> requestListener = getRequestListener();
        final Request moduleListRequest = RequestBuilder.buildModulesRequest(requestListener, config.getWorkbookVocab());
        requestQueue.add(moduleListRequest);
    }
}//end of class
