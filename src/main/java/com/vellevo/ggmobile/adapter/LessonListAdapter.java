/*
 * Lists lessons in a ListView. Each row shows an image, a title, a completion date, a score and up
 * to three buttons that open the lesson, its correction or its vocabulary. Lessons are appended
 * through setDataSet. A global flag from Utils.isMemorable picks the score format: either the
 * localized score text split into a larger value and a smaller unit, or the lesson's own score
 * text. Each button builds DetailOptions from the lesson's host, the adapter's post URL and that
 * button's URL and type, then starts LessonActivity with the options and the lesson as parcelable
 * extras.
 */
package com.vellevo.ggmobile.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.activity.BaseActivity;
import com.vellevo.ggmobile.activity.LessonActivity;
import com.vellevo.ggmobile.lesson.DetailOptions;
import com.vellevo.ggmobile.module.Lesson;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class LessonListAdapter extends BaseAdapter {

  /**
   * Starts empty and only grows, because setDataSet appends rather than replaces.
   */
  private List<Lesson> dataSet = new ArrayList<>();
  private BaseActivity mContext;
  private final LayoutInflater inflater;
  private Picasso picasso;
  /**
   * Passed unchanged into every DetailOptions the buttons build.
   */
  private String postUrl;

  public LessonListAdapter(FragmentActivity context, String postUrl) {
    super();
    // The cast requires the given activity to be a BaseActivity, or construction throws
    // ClassCastException.
    mContext = (BaseActivity) context;
    inflater = LayoutInflater.from(context);
    // One Picasso instance serves all rows.
    picasso = Picasso.with(mContext);
    this.postUrl = postUrl;
  }

  @Override
  public int getCount() {
    return dataSet.size();
  }

  @Override
  public Object getItem(int position) {
    return dataSet.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ViewHolder holder;

    // Only new rows inflate the layout and look up their seven child views; reused rows read them
    // back from the tag.
    if(When.isNull(convertView)) {
      convertView = inflater.inflate(R.layout.lesson_list_item_v2, parent, false);

      holder = new ViewHolder();
      holder.setImageView((ImageView) convertView.findViewById(R.id.list_item_image));
      holder.setTitleView((TextView) convertView.findViewById(R.id.list_item_title));
      holder.setDateView((TextView) convertView.findViewById(R.id.list_item_date));
      holder.setScoreView((TextView) convertView.findViewById(R.id.list_item_score));
      holder.setLessonButton((Button) convertView.findViewById(R.id.lesson_button));
      holder.setCorrectionButton((Button) convertView.findViewById(R.id.correction_button));
      holder.setVocabularyButton((Button) convertView.findViewById(R.id.vocabulary_button));

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }


    Lesson item = dataSet.get(position);
    // For a null entry none of the row's fields is rebound.
    if (When.notNull(item)) {
      holder.getTitleView().setText(item.getTitle());
      holder.getDateView().setText(item.getDateDoneText());
      if (Utils.isMemorable()) {
        if (item.getScorePercentage().equals("")) {//hide score on list for memorable if no data
          holder.getScoreView().setVisibility(View.GONE);
        }
        else {
          holder.getScoreView().setVisibility(View.VISIBLE);
          // Two pixel sizes from dimension resources: the value gets the medium-large size and the
          // unit the small-medium size.
          int smallMediumSize = convertView.getResources().getDimensionPixelSize(R.dimen.text_small_medium);
          int mediumLargeSize = convertView.getResources().getDimensionPixelSize(R.dimen.text_medium_large);
          String rawContent = convertView.getContext().getString(R.string.score, item.getScorePercentage());
          // The formatted score must contain a space. Part [0] becomes the value and part [1] the
          // unit, and without a space part [1] does not exist. Text after a second space is
          // dropped.
          String[] SplitValueUnit = rawContent.split(" ");

          SpannableString valueSpannable = new SpannableString(SplitValueUnit[0]);
          valueSpannable.setSpan(new AbsoluteSizeSpan(mediumLargeSize), 0, SplitValueUnit[0].length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

          SpannableString unitSpannable = new SpannableString(SplitValueUnit[1]);
          unitSpannable.setSpan(new AbsoluteSizeSpan(smallMediumSize), 0, SplitValueUnit[1].length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
          // The two styled parts are joined again with one plain space between them.
          CharSequence span = TextUtils.concat(valueSpannable," ",unitSpannable);

          holder.getScoreView().setText(span);
        }
      } else {
        holder.getScoreView().setText(item.getScoreText());
      }

      String imageUrl;

      String imageHQ = item.getImageHQ();
      if (imageHQ != null && imageHQ.length() > 0) {
        // The requested edge is 200 dp converted to pixels. At density 2.0 that is 400, giving
        // imageHQ + "?h=400&w=400".
        int imageSize = (int) (mContext.getResources().getDisplayMetrics().density * 200.0f);
        imageUrl = imageHQ + "?h=" + imageSize + "&w=" + imageSize;
      } else {
        // Used whenever the high-quality image is null or empty.
        imageUrl = item.getThumbnailUrl();
      }


      if (holder.getUrl() == null || !holder.getUrl().equals(imageUrl)) { // Dont override the thumbnail when not needed
        // Load thumbnail
        holder.setUrl(imageUrl);
        // The holder remembers the last URL it loaded, so a recycled row already showing this
        // image keeps it without a new request. The transparent image fills the view while loading
        // and when loading fails.
        picasso.load(imageUrl).
                placeholder(R.drawable.transparent_image).
                error(R.drawable.transparent_image).
                into(holder.getImageView());
      }

      initAllButtons(holder, item);
    }


    return convertView;
  }

  /**
   * Each button is shown only when the lesson has that content, and its listener is bound to that
   * content's URL and type.
   */
  private void initAllButtons(ViewHolder holder, Lesson item) {
    initButton(holder.getLessonButton(), item.isFullLesson(), item, item.getLessonUrl(), DetailOptions.Type.LESSON);
    initButton(holder.getCorrectionButton(), item.hasCorrection(), item, item.getCorrectionUrl(), DetailOptions.Type.CORRECTION);
    initButton(holder.getVocabularyButton(), item.hasVocabulary(), item, item.getVocabularyUrl(), DetailOptions.Type.VOCABULARY);

    if (item.hasVocabulary()) {
      // If we have vocabulary use shorter text
      holder.getCorrectionButton().setText(R.string.correction_btn);
    }
  }

  /**
   * Null input is ignored. Otherwise the lessons are added after the current ones and the list
   * redraws.
   */
  public void setDataSet(List<Lesson> dataSet) {
    if (When.notNull(dataSet)) {
      this.dataSet.addAll(dataSet);
      notifyDataSetChanged();
    }
  }

  /**
   * Caches a row's views plus the URL last loaded into its image.
   */
  private static class ViewHolder {

    private ImageView imageView;
    private TextView titleView;
    private TextView dateView;
    private TextView scoreView;
    private Button lessonButton;
    private Button correctionButton;
    private Button vocabularyButton;
    private String url;

    public ImageView getImageView() {
      return imageView;
    }

    public void setImageView(ImageView imageView) {
      this.imageView = imageView;
    }

    public TextView getTitleView() {
      return titleView;
    }

    public void setTitleView(TextView titleView) {
      this.titleView = titleView;
    }

    public TextView getDateView() {
      return dateView;
    }

    public void setDateView(TextView dateView) {
      this.dateView = dateView;
    }

    public TextView getScoreView() {
      return scoreView;
    }

    public void setScoreView(TextView scoreView) {
      this.scoreView = scoreView;
    }

    public Button getLessonButton() {
      return lessonButton;
    }

    public void setLessonButton(Button lessonButton) {
      this.lessonButton = lessonButton;
    }

    public Button getCorrectionButton() {
      return correctionButton;
    }

    public void setCorrectionButton(Button correctionButton) {
      this.correctionButton = correctionButton;
    }

    public Button getVocabularyButton() {
      return vocabularyButton;
    }

    public void setVocabularyButton(Button vocabularyButton) {
      this.vocabularyButton = vocabularyButton;
    }

    public String getUrl() {
      return url;
    }

    public void setUrl(String url) {
      this.url = url;
    }
  }

  /**
   * Each bind replaces the listener, so it always refers to this bind's lesson, URL and type.
   */
  private void initButton(TextView button, boolean visible, final Lesson lesson, final String url, final DetailOptions.Type type) {
    button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View v) {
        if (lesson != null) {
          DetailOptions.Builder opt = new DetailOptions.Builder(lesson.getHtmlHost());
          opt.setPostUrl(postUrl);
          opt.setDetailUrl(url);
          opt.setType(type);

          // In case of issue save the current Lesson
          FirebaseCrashlytics.getInstance().setCustomKey("lesson Id", lesson.getId());

          // The options and the lesson travel as parcelable extras under these two keys, and the
          // receiving activity must read them back under the same names.
          Intent intent = new Intent(mContext, LessonActivity.class);
          Bundle bundle = new Bundle();
          bundle.putParcelable("com.vellevo.ggmobile.lesson.OptWrapper", opt.build());
          bundle.putParcelable("com.vellevo.ggmobile.module.LESSON", lesson);
          intent.putExtras(bundle);

          mContext.startActivity(intent);
        }
      }});
    // GONE rather than INVISIBLE, so a hidden button takes no space in the row.
    button.setVisibility(visible ? View.VISIBLE : View.GONE);
    button.refreshDrawableState();
  }
}
