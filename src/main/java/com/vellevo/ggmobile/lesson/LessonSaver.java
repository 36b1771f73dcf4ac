/*
 * Stores lessons on disk as JSON and reads them back: the home lesson and the previous-lessons
 * list go in the home directory, and each lesson's details go in its lesson directory under a name
 * derived from DetailOptions. Reads return null rather than throw when a file is missing, empty,
 * unreadable or malformed, and record the exception with Crashlytics. Saves return false on
 * failure. Saving the home or previous lessons first starts background image downloads and writes
 * a .nomedia marker beside each image.
 */
package com.vellevo.ggmobile.lesson;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.vellevo.ggmobile.api.GSONUtils;
import com.vellevo.ggmobile.module.Lesson;
import com.vellevo.ggmobile.module.LessonDetail;
import com.vellevo.ggmobile.utils.Downloader;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

public class LessonSaver {

    /**
     * File name under the home directory, shared by saveHomeLesson, readHomeLesson and
     * clearHomeLesson, so all three act on the same file.
     */
    private static final String HOME_LESSON = "home_lesson.json";

    /**
     * File name under the home directory for the previous-lessons list; whether this file exists
     * is all that isPreviousLesson reports.
     */
    private static final String PREVIOUS_LESSONS = "previous_lessons.json";

    public static boolean saveHomeLesson(Context context, @Nullable Lesson homeLesson) {
        File homeDir = LessonSaveHelper.getHomeDirectory(context);
        File homeLessonFile = new File(homeDir, HOME_LESSON);
        if (When.notNull(homeLessonFile)) {
            // The image download is started before the file is created or written, so it is
            // already under way even when this method later returns false.
            downloadLessonImage(context, homeLesson);
            if (!homeLessonFile.exists()) {
                try {
                    // A false result here is logged as a Crashlytics breadcrumb, not recorded as
                    // an exception, and the save stops without writing.
                    if (!homeLessonFile.createNewFile()) {
                        FirebaseCrashlytics.getInstance().log("Unable to createNewFile");
                        return false;
                    }
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return false;
                }
            }
            try {
                String json = GSONUtils.toJson(homeLesson);
                // getBytes() encodes with the platform default charset, and the read side must
                // decode with the same charset.
                byte[] result = json.getBytes();
                Utils.writeFile(homeLessonFile, result);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            }
            return true;
        }
        return false;
    }

    @Nullable
    public static Lesson readHomeLesson(Context context) {
        File homeDir = LessonSaveHelper.getHomeDirectory(context);
        File homeLessonFile = new File(homeDir, HOME_LESSON);
        if (When.notNull(homeLessonFile)) {
            if (!homeLessonFile.exists()) {
                return null;
            }
            String json = null;
            try {
                json = Utils.readFile(homeLessonFile);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
            // An empty file, such as one created by createNewFile whose write then failed, is
            // treated as no lesson rather than being parsed.
            if (When.notNull(json) && When.not(json.isEmpty())) {
                try {
                    return GSONUtils.fromJson(json, Lesson.class);
                } catch (JsonSyntaxException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Same flow as saveHomeLesson, but for a list: each lesson's image download is started before
     * the JSON array is written.
     */
    public static boolean savePreviousLessons(Context context, @Nullable List<Lesson> previousLessons) {
        File homeDir = LessonSaveHelper.getHomeDirectory(context);
        File previousLessonsFile = new File(homeDir, PREVIOUS_LESSONS);
        if (When.notNull(previousLessonsFile)) {
            downloadLessonsImages(context, previousLessons);
            if (!previousLessonsFile.exists()) {
                try {
                    if (!previousLessonsFile.createNewFile()) {
                        FirebaseCrashlytics.getInstance().log("Unable to createNewFile in savePreviousLessons");
                        return false;
                    }
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return false;
                }
            }
            try {
                String json = GSONUtils.toJson(previousLessons);
                byte[] result = json.getBytes();
                Utils.writeFile(previousLessonsFile, result);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            }
            return true;
        }
        return false;
    }

    @Nullable
    public static List<Lesson> readPreviousLessons(Context context) {
        File homeDir = LessonSaveHelper.getHomeDirectory(context);
        File previousLessonFile = new File(homeDir, PREVIOUS_LESSONS);
        if (When.notNull(previousLessonFile)) {
            if (!previousLessonFile.exists()) {
                return null;
            }
            String json = null;
            try {
                json = Utils.readFile(previousLessonFile);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
            if (When.notNull(json) && When.not(json.isEmpty())) {
                // The anonymous TypeToken subclass keeps the generic List<Lesson> type, which a
                // Class literal cannot express because of erasure, so the Type goes straight to
                // the underlying Gson.
                Type listType = new TypeToken<List<Lesson>>() {
                }.getType();
                try {
                    return GSONUtils.getGson().fromJson(json, listType);
                } catch (JsonSyntaxException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Unlike the other savers, this replaces an existing file by deleting it first and returns
     * false if the delete fails. Any exception while serializing or writing also returns false,
     * and that catch records nothing to Crashlytics.
     */
    static boolean saveLessonDetails(Context context, @Nullable Lesson lesson, @Nullable DetailWrapper detailWrapper) {
        if (When.notNull(lesson) && When.notNull(detailWrapper)) {
            // The file name comes from the wrapper's options, so readLessonDetails finds this file
            // only when it is given equal options for the same lesson.
            File detailsFile = getDetailsFile(context, lesson, detailWrapper.getOptions());
            if (When.notNull(detailsFile)) {
                if (!detailsFile.exists()) {
                    try {
                        if (!detailsFile.createNewFile()) {
                            FirebaseCrashlytics.getInstance().log("Unable to createNewFile in saveLessonDetails");
                            return false;
                        }
                    } catch (IOException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        return false;
                    }
                } else {
                    // An existing file is removed rather than reused, so the write starts from no
                    // file at all.
                    if (!detailsFile.delete()) {
                        FirebaseCrashlytics.getInstance().log("Unable to delete in saveLessonDetails");
                        return false;
                    }
                }
                try {
                    LessonDetail lessonDetail = detailWrapper.getLessonDetail();
                    String json = GSONUtils.toJson(lessonDetail);
                    byte[] result = json.getBytes();
                    Utils.writeFile(detailsFile, result);
                } catch (Exception e) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when inputs are null, the file is missing, the read fails or the content is
     * empty or malformed. A read IOException is logged and json stays null.
     */
    public static LessonDetail readLessonDetails(Context context, @Nullable final Lesson lesson, @Nullable final DetailOptions options) {
        if (When.notNull(lesson) && When.notNull(options)) {
            File detailsFile = getDetailsFile(context, lesson, options);
            if (When.notNull(detailsFile)) {
                if (!detailsFile.exists()) {
                    return null;
                }
                String json = null;
                try {
                    json = Utils.readFile(detailsFile);
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                if (When.notNull(json) && When.not(json.isEmpty())) {
                    try {
                        return GSONUtils.fromJson(json, LessonDetail.class);
                    } catch (JsonSyntaxException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the path as the lesson directory plus a name derived from the options; null when the
     * options give no name.
     */
    private static File getDetailsFile(Context context, @Nullable final Lesson lesson, @Nullable final DetailOptions options) {
        File lessonDir = LessonSaveHelper.getLessonDirectory(context, lesson);
        String fileName = LessonSaveHelper.getDetailSuffix(options);
        return When.notNull(fileName) ? new File(lessonDir, fileName) : null;
    }

    private static void downloadLessonImage(Context context, @Nullable Lesson lesson) {
        String url = lesson.getImageUrl();
        Lesson lessonImg = lesson.changeImageUrl(context);
        String filePath = lessonImg.getImageUrl().replace("file://", "");
        Downloader.downloadFileInBackground(url, filePath);
        // The path must contain a separator; with none, lastIndexOf gives -1 and substring(0, -1)
        // throws.
        int lastSeparator = filePath.lastIndexOf(File.separator);
        String parentPath = filePath.substring(0, lastSeparator);
        createNoMedia(parentPath);
    }

    private static void downloadLessonsImages(Context context, @Nullable List<Lesson> lessons) {
        // Each lesson starts its own background download in list order.
        for (Lesson lesson : lessons) {
            downloadLessonImage(context, lesson);
        }
    }

    /**
     * An Android .nomedia file makes the media scanner skip the folder, so downloaded images stay
     * out of gallery apps. It is written with a single zero byte only when it is missing. An
     * IOException is recorded and not rethrown.
     */
    private static void createNoMedia(String path) {
        File noMedia = new File(path + "/" + ".nomedia"); //$NON-NLS-1$ //$NON-NLS-2$
        if (!noMedia.exists()) {
            FileOutputStream noMediaStream = null;
            try {
                noMediaStream = new FileOutputStream(noMedia);
                noMediaStream.write(0);
                noMediaStream.flush();
                noMediaStream.close();
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Unlike downloadLessonImage, this skips the download when the target file already exists and
     * splits the path on '/' rather than File.separator. The .nomedia marker is still created in
     * the parent folder either way.
     */
    public static void downloadBDImage(String url, String filePath) {
        File outputFile = new File(filePath);
        if (!outputFile.exists())
            Downloader.downloadFileInBackground(url, filePath);
        int lastSeparator = filePath.lastIndexOf('/');
        String parentPath = filePath.substring(0, lastSeparator);
        createNoMedia(parentPath);
    }

    /**
     * A failed delete is only logged, and the caller gets no result, so the file may still exist
     * afterwards.
     */
    public static void clearHomeLesson(Context context) {
        File homeDir = LessonSaveHelper.getHomeDirectory(context);
        File homeLessonFile = new File(homeDir, HOME_LESSON);
        if (When.notNull(homeLessonFile) && homeLessonFile.exists()) {
            if (!homeLessonFile.delete())
                FirebaseCrashlytics.getInstance().log("Unable to delete Home Lesson");
        }
    }

    public static void clearPreviousLesson(Context context) {
        File homeDir = LessonSaveHelper.getHomeDirectory(context);
        File previousLessonsFile = new File(homeDir, PREVIOUS_LESSONS);
        if (When.notNull(previousLessonsFile) && previousLessonsFile.exists()) {
            if (!previousLessonsFile.delete())
                FirebaseCrashlytics.getInstance().log("Unable to delete Previous Lesson");
        }
    }

    /**
     * True whenever the file exists, even if it is empty or would fail to parse in
     * readPreviousLessons.
     */
    public static boolean isPreviousLesson(Context context) {
        File homeDir = LessonSaveHelper.getHomeDirectory(context);
        File previousLessonsFile = new File(homeDir, PREVIOUS_LESSONS);
        return When.notNull(previousLessonsFile) && previousLessonsFile.exists();
    }

    /**
     * With no lesson, the directory is looked up by lessonId instead.
     */
    public static boolean isFileSaved(Context context, Lesson lesson, String filePath, String lessonId) {
        File lessonDir;

        if (lesson != null)
            lessonDir = LessonSaveHelper.getLessonDirectory(context, lesson);
        else
            lessonDir = LessonSaveHelper.getLessonDirectory(context, lessonId);

        // filePath is taken as relative to the lesson directory; File's toString gives that
        // directory's path, which is joined with "/".
        File lessonFile = new File(lessonDir + "/" + filePath);
        return lessonFile.exists();
    }

}
