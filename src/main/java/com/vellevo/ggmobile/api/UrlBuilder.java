package com.vellevo.ggmobile.api;

public class UrlBuilder {

    /**
     * Builds the url to get a lesson
     * @param lessonId id of the lesson
     * @param lang language code, upper-cased in the url (e.g. EN.json)
     * @return the relative url of the lesson
     */
    public static String showLessonUrlBuilder(String lessonId, String lang) {
        // A null lang throws NullPointerException; toUpperCase uses the default locale.
        return "/m/2/show-lesson/" + lessonId + "/" + lang.toUpperCase() + ".json";
    }

}
