/*
 * Backs a swipeable ListView of messages. Each row shows an unread dot, the message text, a
 * colored icon and a delete action revealed by swiping. Text between an <a>…</a> pair is colored
 * and the tags are stripped. Deleting and opening are handed to the fragment by row position, and
 * a tap opens a message only while its row is swiped shut.
 */
package com.vellevo.ggmobile.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.ArraySwipeAdapter;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.fragment.MessagesFragment;
import com.vellevo.ggmobile.module.Message;
import com.vellevo.ggmobile.utils.Utils;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.List;

public class MessagesAdapter extends ArraySwipeAdapter<Message> {

    /**
     * Holds the four row views found once per inflated layout.
     */
    private static class ViewHolder {
        public TextView text;
        public ImageView image;
        public Button icon;
        public LinearLayout clickableLayout;
    }

    private final Activity context;
    /**
     * The same list given to the superclass; rows are read from it by position.
     */
    private final List<Message> values;
    private final MessagesFragment fragment;
    private boolean rms;

    public MessagesAdapter(final Activity context, final ArrayList<Message> values, final MessagesFragment fragment) {
        super(context, -1, values);
        this.context = context;
        this.values = values;
        this.fragment = fragment;
        rms = Utils.isRMS(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // reuse views
        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = context.getLayoutInflater();
            convertView = inflater.inflate(R.layout.message_view, null);
            // well set up the ViewHolder
            viewHolder = new ViewHolder();
            viewHolder.text = (TextView) convertView.findViewById(R.id.message_text);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.message_unread_icon);
            viewHolder.icon = (Button) convertView.findViewById(R.id.message_icon);
            viewHolder.clickableLayout = (LinearLayout) convertView.findViewById(R.id.clickableLayout);
            // store the holder with the view.
            convertView.setTag(viewHolder);
        } else {
            // just use the viewHolder
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A new 12 dp red circle is built on each bind. Whether the message is unread is shown by
        // this dot's visibility, not by whether the dot exists.
        Drawable redIcon = new IconDrawable(context, FontAwesomeIcons.fa_circle).colorRes(R.color.icon_red).sizeDp(12);

        viewHolder.image.setImageDrawable(redIcon);

        final Message message = values.get(position);

        boolean isUnread = message.getUnread();
        // INVISIBLE keeps the dot's space, so text lines up in read and unread rows.
        viewHolder.image.setVisibility(isUnread ? View.VISIBLE : View.INVISIBLE);

        String rawText = message.getMessageText();

        // Only a text with both "<a>" and "</a>", the open tag first, gets the highlighted span;
        // any other text is shown as it is.
        int startIndex = rawText.indexOf("<a>");
        int endIndex = rawText.indexOf("</a>");

        int color = context.getResources().getColor(R.color.g_button_normal);
        // Traced on "Hi <a>x</a>!": start is 3 and end is 7, so the color spans 3..7. Deleting
        // "<a>" moves the closing tag to 4..8, which is end - 3 to end + 1, so the second replace
        // removes "</a>". The result is "Hi x!" with only "x" colored.
        SpannableStringBuilder spanString = new SpannableStringBuilder(rawText);
        if (startIndex >= 0 && endIndex > startIndex) {
            spanString.setSpan(new ForegroundColorSpan(color), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spanString.replace(startIndex,startIndex + 3,"");
            spanString.replace(endIndex - 3,endIndex + 1,"");
        }

        viewHolder.text.setText(spanString);

        viewHolder.icon.setText(message.getIcon());

        // Assumes the icon background is a GradientDrawable; mutate() gives this row its own copy,
        // so the color set here does not recolor the other rows.
        GradientDrawable iconBackground = (GradientDrawable) viewHolder.icon.getBackground().mutate();

        // setColor takes a packed color int, so the message must supply one rather than a resource
        // id.
        int backgroundColor = message.getBackground();
        iconBackground.setColor(backgroundColor);

        final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe);
        // PullOut slides the delete button in beside the moving row.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        RelativeLayout removeItemButton = (RelativeLayout) convertView.findViewById(R.id.delete_button);
        // Listeners are replaced on each bind and capture this call's position, so a recycled row
        // acts on the message it now shows.
        removeItemButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                fragment.removeItem(position);
            }
        });

        viewHolder.clickableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on a row that is open or still swiping is ignored, so closing a swipe does
                // not also open the message. The unread dot is hidden at once, before the fragment
                // handles the click.
                if (swipeLayout.getOpenStatus() == SwipeLayout.Status.Close) {
                    viewHolder.image.setVisibility(View.INVISIBLE);
                    fragment.clickedOnItem(position);
                }
            }
        });

        return convertView;
    }

    /**
     * Tells the swipe adapter which child view in each row is the SwipeLayout.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }
}
