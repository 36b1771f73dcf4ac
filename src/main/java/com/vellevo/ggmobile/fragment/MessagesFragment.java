/*
 * Shows a list of messages unlocked by the user's progress, keeping per-message read and deleted
 * flags in the "vellevo_pref" shared preferences. onViewCreated works out how many messages are
 * unlocked from the count of completed lessons via displayedMessagesCount, seeds the unread flags
 * on first run, builds Message objects from three parallel resource arrays and hands them, newest
 * first, to a MessagesAdapter. The adapter calls back into clickedOnItem and removeItem, which
 * persist the new flag and ask MainActivity to refresh its messages notification. Both callbacks
 * rely on messagesList being set by onViewCreated, and clickedOnItem also relies on
 * sharedPreferences and unreadKey.
 */
package com.vellevo.ggmobile.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.activity.BaseActivity;
import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.adapter.MessagesAdapter;
import com.vellevo.ggmobile.module.Message;
import com.vellevo.ggmobile.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

import roboguice.inject.InjectView;

/**
 * Fragment which display messages
 */
public class MessagesFragment extends GenericVellevoFragment {

    // Settings
    @Inject
    private VellevoSettings settings;

    @Inject
    private VellevoConfig config;

    // User's Key Pref.
    public static String UNREAD_MESSAGES_KEY = "UnreadMessage";
    /**
     * Per-user prefix for unread flags: the account's email followed by "_UnreadMessage"; a
     * message index is appended to form each flag key, e.g. index 3 gives the prefix plus "3".
     */
    private String unreadKey;
    private SharedPreferences sharedPreferences;


    //Views
    @InjectView(R.id.toolbar)
    public Toolbar toolbar;

    @InjectView(R.id.message_list_layout)
    private RelativeLayout messageListLayout;

    @InjectView(R.id.main_host_progress)
    private ProgressBar progressView;

    // ListView + Adapter
    private ArrayList<Message> messagesList;
    private MessagesAdapter adapter;


    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_messages;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        if (this.getActivity() != null) {
            ((MainActivity) this.getActivity()).shouldUseBackStack = false;
        }

        // Setup Toolbar values
        final BaseActivity activity = (BaseActivity) getActivity();
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        Utils.refreshToolbar(toolbar);
        toolbar.setTitle(activity.getResources().getString(R.string.messages_activity_title));

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.show();
        }

        // Get Messages, Icons and their colors
        String[] messagesString = this.getResources().getStringArray(R.array.messages);
        String[] iconImageAsString = this.getResources().getStringArray(R.array.icons);
        int[] iconColors = this.getResources().getIntArray(R.array.colors);

        this.sharedPreferences = this.getActivity().getSharedPreferences("vellevo_pref", this.getActivity().MODE_PRIVATE);

        // In the Memorable build the lesson count is taken as 0, which makes messageMax 0 and
        // leaves the list empty so the empty view is shown.
        int nbDone = Utils.isMemorable() ? 0 : this.sharedPreferences.getInt("numberemailsdone", 0);

        unreadKey = this.settings.getLogin().getEmail() + "_" + UNREAD_MESSAGES_KEY; // this is the key prefix in the preference file

        // Init Unread Key for new Messages
        if (!this.sharedPreferences.contains(unreadKey + 0)) {
            SharedPreferences.Editor editor = this.sharedPreferences.edit();
            for (int i = 0; i < messagesString.length; i++) {
                // Polls and stories messages, we just don't display them if they are not in the conf
                if (i != 2 && i != 5 || !config.getConf().getUrlStories().equals("")) {
                    editor.putBoolean(unreadKey + i, true);
                } else {
                    editor.putBoolean(unreadKey + i, false);
                }
            }
            editor.apply();
        }

        final int messageMax = MessagesFragment.displayedMessagesCount(nbDone);


        ListView listView = (ListView) this.getActivity().findViewById(R.id.message_list);
        listView.setEmptyView(this.getActivity().findViewById(R.id.empty_message_list));

        SharedPreferences sharedPreferences = this.getActivity().getSharedPreferences("vellevo_pref", this.getActivity().MODE_PRIVATE);

        this.messagesList = new ArrayList<Message>();

        // Walks indexes 0 to messageMax - 1, so the messages, icons and colors arrays must each
        // hold at least messageMax entries, up to 11. Deleted messages are skipped, and a missing
        // unread flag counts as unread.
        for (int i = 0; i <= messageMax - 1; i++) {

            if (!sharedPreferences.getBoolean("deletedMessage_" + i, false)) {

                boolean unread = sharedPreferences.getBoolean(unreadKey + i, true);

                Message message = new Message(i, messagesString[i], unread, iconImageAsString[i], iconColors[i]);

                // Polls and stories messages, we just don't display them if they are not in the conf
                if (i != 2 && i != 5 || !config.getConf().getUrlStories().equals("")) {
                    this.messagesList.add(message);
                }
            }
        }

        // Get last message first
        Collections.reverse(this.messagesList);

        this.adapter = new MessagesAdapter(getActivity(), this.messagesList, this);

        listView.setAdapter(adapter);

    }//end of onViewCreated


    /**
     * position indexes the reversed messagesList, so it is mapped to the Message's own id before
     * the flag is written; e.g. with messages 0 to 4 shown, position 0 is id 4.
     */
    public void clickedOnItem(int position) {

        Message messageItem = this.messagesList.get(position);

        int idMessage = messageItem.getId();

        // Set pref to not unread
        messageItem.setUnread(false);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(unreadKey + idMessage, false);
        editor.apply();

        ((MainActivity) this.getActivity()).setMessagesNotification();
        ((MainActivity) this.getActivity()).startMessageFragment(idMessage);

    }

    /**
     * The deletion is stored by message id, so onViewCreated skips this message on every later
     * load.
     */
    public void removeItem(int position) {

        SharedPreferences.Editor editor = this.getActivity().getSharedPreferences("vellevo_pref", this.getActivity().MODE_PRIVATE).edit();
        // Set pref to know which message was removed
        editor.putBoolean("deletedMessage_" + this.messagesList.get(position).getId(), true);
        editor.apply();

        this.adapter.remove(this.adapter.getItem(position));
        this.adapter.notifyDataSetChanged();

        ((MainActivity) this.getActivity()).setMessagesNotification();

    }


    /**
     * Returns the max number of messages relative to the number of lessons done by the user
     *
     * @param nbLessonsDone number of lessons done
     * @return The number of displayed messages, based on the number of lesson done
     */
    public static int displayedMessagesCount(int nbLessonsDone) {
        // Maps the lesson count onto fixed thresholds: 1 gives 1, 2 gives 2, 4 gives 3, 7 gives 4,
        // 60 gives 6 and 300 or more gives 11. A negative count fails every test and falls through
        // to 1.
        if (nbLessonsDone == 0)
            return 0;
        final int r;
        if (nbLessonsDone >= 300)
            r = 11;
        else if (nbLessonsDone >= 250)
            r = 10;
        else if (nbLessonsDone >= 200)
            r = 9;
        else if (nbLessonsDone >= 150)
            r = 8;
        else if (nbLessonsDone >= 100)
            r = 7;
        else if (nbLessonsDone >= 50)
            r = 6;
        else if (nbLessonsDone >= 10)
            r = 5;
        else if (nbLessonsDone >= 5)
            r = 4;
        else if (nbLessonsDone >= 3)
            r = 3;
        else if (nbLessonsDone == 2)
            r = 2;
        else
            r = 1;
        return r;
    }
}
