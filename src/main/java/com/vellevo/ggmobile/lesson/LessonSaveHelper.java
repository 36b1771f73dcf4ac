/*
 * Derives lesson ids and file names from lesson URLs and lays out the app's storage folders,
 * creating each folder the first time it is asked for. Folders are nested as root/HOME and
 * root/LESSONS/<lesson id>, and the root is always the internal files directory. getDirectory
 * creates one level at a time, so a lesson folder is reached through getLessonsDirectory first.
 */
package com.vellevo.ggmobile.lesson;

import android.content.Context;
import android.os.Environment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vellevo.ggmobile.module.Lesson;
import com.vellevo.ggmobile.utils.FileUtils;
import com.vellevo.ggmobile.utils.When;

import java.io.File;

public final class LessonSaveHelper {

	public static final String LESSON_PREFIX = "/m/2/show-lesson/";
    static final String LESSON_SUFFIX = "/L.json";
	static final String CORRECTION_SUFFIX = "/F.json";
	static final String VOCABULARY_SUFFIX = "/FOFF.json";

	static final String LESSON_ID = "L.json";
	static final String CORRECTION_ID = "F.json";
	static final String VOCABULARY_ID = "FOFF.json";

	private static final String HOME_DIR_NAME = "HOME";
    private static final String LESSONS_DIR_NAME = "LESSONS";

	private LessonSaveHelper() { }

    static String getLessonId(final Lesson lesson) {
    	if (When.notNull(lesson) && When.isNull(lesson.getLessonUrl())) {
            FirebaseCrashlytics.getInstance().setCustomKey("getLessonId", "lesson.getLessonUrl() is null");
		}
		// Strips the prefix and suffix: "/m/2/show-lesson/42/L.json" gives "42". A null lesson or
		// lesson URL gives null.
		return (When.notNull(lesson) && When.notNull(lesson.getLessonUrl()) ? lesson.getLessonUrl().replace(LESSON_PREFIX, "").replace(LESSON_SUFFIX, "") : null);
    }

	/**
	 * Maps the ending of a detail URL to its file name, e.g. a URL ending in "/F.json" gives
	 * "F.json". Any other ending, or null input, gives null.
	 */
	static String getDetailSuffix(DetailOptions options) {
		if (When.notNull(options)) {
			final String url = options.getDetailUrl();
			if (When.notNull(url)) {
				if (url.endsWith(LESSON_SUFFIX)) {
					return LESSON_ID;
				} else if (url.endsWith(CORRECTION_SUFFIX)) {
					return CORRECTION_ID;
				} else if (url.endsWith(VOCABULARY_SUFFIX)) {
					return VOCABULARY_ID;
				}
			}
		}
		return null;
	}

	public static File getHomeDirectory(final Context context) {
        return getDirectory(new File(getRootDirectory(context), File.separator + HOME_DIR_NAME));
    }

	public static File getLessonDirectory(final Context context, final String lessonId) {
		final File lessonsDir = getLessonsDirectory(context);
		if (When.notNull(lessonsDir)) {
			return getDirectory(new File(lessonsDir, File.separator + lessonId));
		}

		return null;
	}

	public static File getLessonDirectory(final Context context, final Lesson lesson) {
		final String lessonId = getLessonId(lesson);
		if (When.notNull(lessonId)) {
			final File lessonsDir = getLessonsDirectory(context);
			if (When.notNull(lessonsDir)) {
				return getDirectory(new File(lessonsDir, File.separator + lessonId));
			}
		}

		return null;
	}

    public static File getLessonsDirectory(final Context context) {
        return getDirectory(new File(getRootDirectory(context), File.separator + LESSONS_DIR_NAME));
    }

    /**
     * getLessonsDirectory runs first and creates the folder if it is missing, so the delete always
     * receives a File.
     */
    public static boolean clearLessonsDirectory(final Context context) {
        return FileUtils.deleteDirectory(getLessonsDirectory(context));
    }

    static File getRootDirectory(final Context context) {
        // the external directory is only requested; files always go to internal storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			context.getExternalFilesDir(null);
		}

		return context.getFilesDir();
    }

	static File getDirectory(final File dir) {
		if (When.notNull(dir) && When.not(dir.exists())) {
			// mkdir makes only the last folder level. A failure is only logged and the File is
			// still returned, so callers may get a folder that does not exist.
			if (!dir.mkdir()) {
				FirebaseCrashlytics.getInstance().log("Unable to create directory");
			}
		}

		return dir;
	}

}
