/*
 * Robolectric tests of the workbook reached from the More tab: grammar and vocabulary categories
 * in two RecyclerViews, a category opening ModuleListActivity, and a module opening ModuleActivity
 * with its page. The short category shows its modules without the side index. The 26-module
 * category shows a 26-letter index that scrolls the list to the tapped letter.
 */
package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.activity.ModuleActivity;
import com.vellevo.ggmobile.activity.ModuleListActivity;
import com.vellevo.ggmobile.menu.MoreTabAction;
import com.vellevo.ggmobile.view.SearchBarLayout;
import com.vellevo.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkbookTest {

    private final ApiServer server = Harness.server();

    /** The workbook screen once both the grammar and the vocabulary categories are shown. */
    private static MainActivity workbook(String email) {
        // Harness.home gives the user's main screen with one lesson delivered.
        MainActivity main = Harness.home(email, 1);
        main.onMenuItemSelected(MoreTabAction.MODULES);
        // The vocabulary card may not exist yet, so the wait checks that it is present before
        // checking that it is visible.
        Harness.idleUntil(() -> main.findViewById(R.id.vocabulary_card_view) != null
                && main.findViewById(R.id.vocabulary_card_view).getVisibility() == View.VISIBLE);
        return main;
    }

    private static TextView category(MainActivity main, int list, int position) {
        RecyclerView categories = main.findViewById(list);
        // RecyclerView binds a row only after layout, so the test waits until the row at this
        // position is bound.
        Harness.idleUntil(() -> categories.findViewHolderForAdapterPosition(position) != null);
        return categories.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.category_name);
    }

    @Test
    public void categoryOpensItsModulesAndAModuleItsPage() {
        MainActivity main = workbook("workbook.short@mail.example");
        assertEquals(View.VISIBLE, main.findViewById(R.id.grammar_card_view).getVisibility());
        // Six grammar categories; each name carries its module count in parentheses.
        assertEquals(6, ((RecyclerView) main.findViewById(R.id.module_grammar_list)).getAdapter().getItemCount());
        assertEquals("Travel (3)", category(main, R.id.module_vocab_list, 0).getText().toString());

        // A short category: its modules without the side index.
        TextView articles = category(main, R.id.module_grammar_list, 2);
        assertEquals("Articles (3)", articles.getText().toString());
        ((View) articles.getParent()).performClick();
        ModuleListActivity modules = (ModuleListActivity) Harness.next(main);
        assertEquals("Articles", modules.getSupportActionBar().getTitle());
        // With three modules the side index is GONE; the 26-module category shows it.
        assertEquals(View.GONE, modules.findViewById(R.id.sidebar).getVisibility());
        ListView list = modules.findViewById(R.id.module_list);
        assertEquals(3, list.getCount());

        // A module: its page, fetched with the user's key.
        shadowOf(list).performItemClick(1);
        ModuleActivity module = (ModuleActivity) Harness.next(modules);
        assertEquals("Articles 2", module.getSupportActionBar().getTitle());
        WebView page = module.findViewById(R.id.simple_web_view);
        String url = shadowOf(page).getLastLoadedUrl();
        String key = shadowOf(page).getLastAdditionalHttpHeaders().get("A9_APP_KEY");
        // The page URL fetched with the same key returns the expected module body, so the WebView
        // was given the right URL and key.
        assertTrue(Harness.browse(url, "A9_APP_KEY", key).contains("<h1>Module 7</h1>"));
        // Robolectric's WebView loads nothing, so the finish callback is called by hand, and that
        // hides the progress view.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertEquals(View.GONE, module.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void longCategoryHasTheSideIndex() {
        MainActivity main = workbook("workbook.long@mail.example");
        TextView everyday = category(main, R.id.module_vocab_list, 2);
        assertEquals("Everyday words (26)", everyday.getText().toString());
        ((View) everyday.getParent()).performClick();
        ModuleListActivity modules = (ModuleListActivity) Harness.next(main);

        SearchBarLayout index = modules.findViewById(R.id.sidebar);
        assertEquals(View.VISIBLE, index.getVisibility());
        // One index entry per letter; entry 12 is "M".
        assertEquals(26, index.getChildCount());
        TextView m = (TextView) index.getChildAt(12);
        assertEquals("M", m.getText().toString());
        m.performClick();
        ListView list = modules.findViewById(R.id.module_list);
        // Tapping M scrolls the list until position 12, the "M words" row, is the first one
        // visible.
        Harness.idleUntil(() -> list.getFirstVisiblePosition() == 12);
        assertEquals("M words", ((TextView) list.getChildAt(0)).getText().toString());
    }
}
