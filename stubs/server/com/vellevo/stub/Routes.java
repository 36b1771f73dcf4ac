/*
 * Answers each request of the API replacement, with canned English-to-French lesson data. route
 * first handles the paths open to anyone: product settings, registration, login, the verification
 * link, images, static pages, diploma PDFs and push tokens. Every other path needs a session,
 * looked up by app key, whose sign-in has been verified; otherwise it gets an HTML sign-in page.
 * All state lives in the server's users, sessions, products and pushTokens maps, which register,
 * login, verify, answers and the update calls change in place. A user's lessons and scores are
 * built from their registration time, the seven-day trial and fixed word tables, and the PNG and
 * PDF bytes are written here by hand.
 */
package com.vellevo.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.vellevo.stub.ApiServer.Lesson;
import com.vellevo.stub.ApiServer.Product;
import com.vellevo.stub.ApiServer.Reply;
import com.vellevo.stub.ApiServer.Session;
import com.vellevo.stub.ApiServer.User;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The endpoints of the API replacement (see ApiServer). Called with the server's lock held.
 */
final class Routes {

    private static final int TRIAL_DAYS = 7;
    private static final int MAX_DELIVERY_DAYS = 5;
    private static final String[] DAY_KEYS = {"deliveronmonday", "deliverontuesday", "deliveronwednesday",
            "deliveronthursday", "deliveronfriday", "deliveronsaturday", "deliveronsunday"};
    private static final String[] TOPICS = {"At the hotel", "Ordering a meal", "Asking the way", "At the station",
            "Shopping", "Meeting friends", "The weather", "At work", "Holidays", "At the doctor's"};
    /** English word, its French translation: the questions of the lessons and the vocabulary. */
    private static final String[][] WORDS = {{"room", "chambre"}, {"key", "clé"}, {"breakfast", "petit-déjeuner"},
            {"bill", "addition"}, {"street", "rue"}, {"left", "gauche"}, {"train", "train"}, {"ticket", "billet"},
            {"shop", "magasin"}, {"friend", "ami"}, {"rain", "pluie"}, {"office", "bureau"}, {"beach", "plage"},
            {"doctor", "médecin"}};
    private static final String[] GRAMMAR = {"Verbs: present tense", "Verbs: past tense", "Articles", "Adjectives",
            "Questions", "Negation"};
    private static final String[] VOCABULARY_THEMES = {"Travel", "Food", "Everyday words"};
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    private Routes() {
    }

    static Reply route(ApiServer s, String method, String path, Map<String, String> p, String appKey) {
        if (path.startsWith("/m/7/products/"))
            return product(s, ApiServer.number(path));
        if (path.startsWith("/m/6/verify-login/"))
            return verify(s, path.substring("/m/6/verify-login/".length()));
        if (path.startsWith("/img/"))
            return new Reply(200, "image/png", png(ApiServer.number(path)));
        if (path.startsWith("/pages/") || path.equals("/shop.html"))
            return page(path);
        if (path.startsWith("/m/3/diploma/"))
            return diplomaPdf(s, path);
        switch (path) {
            case "/m/6/registration.json":
                return register(s, p);
            case "/m/6/login.json":
                return login(s, p);
            case "/m/2/register-push.json":
                s.pushTokens.put(p.get("token"), "1".equals(p.get("active")));
                return status(1, "");
            default:
                break;
        }
        // Everything else is the user's own: without a valid app key the server answers with its
        // sign-in page.
        Session session = appKey == null ? null : s.sessions.get(appKey);
        if (session == null || !session.verified)
            return Reply.html("<html><body><h1>Sign in</h1><p>Please sign in to continue.</p></body></html>");
        User user = s.users.get(session.email);
        if (path.startsWith("/m/2/show-lesson/"))
            return lessonDetail(s, user, path);
        if (path.startsWith("/m/5/workbook-module/"))
            return Reply.html("<html><body><h1>" + module(ApiServer.number(path)) + "</h1><p>Examples and exercises.</p></body></html>");
        switch (path) {
            case "/m/6/is-action-required-before-first-lesson.json":
                return Reply.json(jsonStatus(user.actionRequired));
            case "/m/6/action-required-before-first-lesson.html":
                return Reply.html("<html><body><h1>Before your first lesson</h1><form action=\"" + s.domain + "/m/6/action-done\">"
                        + "<p>Which themes interest you?</p><label><input type=\"checkbox\" name=\"theme\" value=\"travel\">Travel</label>"
                        + "<label><input type=\"checkbox\" name=\"theme\" value=\"work\">Work</label><button>Continue</button></form></body></html>");
            case "/m/6/action-done":
                user.actionRequired = false;
                return Reply.html("<html><body><p>Thank you! Your first lesson is on its way.</p></body></html>");
            case "/m/6/home.json":
                return home(s, user);
            case "/m/6/lessons.json":
                return previousLessons(s, user, p);
            case "/cbin/posttorfmail.cgi":
                return answers(user, p);
            case "/m/6/account.json":
                return "POST".equals(method) ? updateAccount(user, p) : Reply.json(account(user));
            case "/m/5/reception.json":
                return "POST".equals(method) ? updateReception(user, p) : Reply.json(reception(user));
            case "/m/6/desserts.json":
                return desserts(s, user, p);
            case "/m/5/workbook-grammar.json":
                return Reply.json(workbook(s, GRAMMAR, 0));
            case "/m/5/workbook-vocab.json":
                return Reply.json(workbook(s, VOCABULARY_THEMES, 100));
            case "/m/3/diplomas.json":
                return diplomas(s, user);
            case "/m/2/get-referral-link.json": {
                JsonObject link = ApiServer.object();
                link.addProperty("referral_link", s.domain + "/r/" + code(user));
                return Reply.json(link);
            }
            case "/m/5/statistics.html":
                return Reply.html("<html><body><h1>Your performance</h1><p>Lessons done: " + user.lessonsDone()
                        + "</p><p>Average score: " + averageScore(user) + " %</p></body></html>");
            case "/m/5/interests.html":
                return Reply.html("<html><body><h1>Your interests</h1><p>Travel, culture and food.</p></body></html>");
            default:
                return Reply.notFound();
        }
    }

    // Sign up and sign in ------------------------------------------------------------------------

    private static Reply product(ApiServer s, int family) {
        Product product = s.products.get(family);
        if (product == null)
            return Reply.notFound();
        JsonObject c = ApiServer.object();
        c.addProperty("app_name", product.appName);
        c.addProperty("app_codename", "hotelborbollon");
        c.addProperty("app_description", "A language lesson every day");
        c.addProperty("desserts_menu_name", product.dessertsMenuName);
        c.addProperty("free_test_intro_text", product.freeTestIntroText);
        c.addProperty("device_language", "en");
        c.addProperty("product_family", product.family);
        c.addProperty("number_trailer_lessons", 3);
        c.addProperty("facebook_id", "");
        c.addProperty("godfather_nb_months", 1);
        c.addProperty("url_help", s.domain + "/pages/faq.html");
        c.addProperty("url_stories", s.domain + "/pages/stories.html");
        c.addProperty("is_owned", false);
        c.addProperty("has_level_enabled", true);
        c.addProperty("shop_supported", product.shopSupported);
        c.addProperty("has_free_month_on_recommend", true);
        c.addProperty("has_only_vocab", product.hasOnlyVocab);
        c.addProperty("show_science_page", product.showScience);
        c.addProperty("show_pedagogical_interests", product.showPedagogicalInterests);
        c.addProperty("show_desserts", product.showDesserts);
        c.addProperty("show_grammar", product.showGrammar);
        c.addProperty("show_portfolio", product.showPortfolio);
        c.addProperty("show_recommend", product.showRecommend);
        JsonObject form = ApiServer.object();
        JsonArray choices = new JsonArray();
        for (List<String> language : product.languages) {
            JsonArray choice = new JsonArray();
            choice.add(language.get(0));
            choice.add(language.get(1));
            choices.add(choice);
        }
        form.add("choices", choices);
        form.addProperty("label", "I want to learn");
        form.addProperty("should_choose_language", product.shouldChooseLanguage);
        c.add("order_lang_form", form);
        return Reply.json(c);
    }

    private static Reply register(ApiServer s, Map<String, String> p) {
        String email = p.get("emailaddress") == null ? "" : p.get("emailaddress").trim().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return Reply.json(refusal("Please enter a valid email address."));
        int family = p.containsKey("product_family") ? Integer.parseInt(p.get("product_family")) : 1021;
        User user = s.users.get(email);
        if (user != null)
            return Reply.json(signedIn(s, user, false));
        user = new User(email, family);
        user.firstName = p.getOrDefault("firstname", "");
        user.lastName = p.getOrDefault("lastname", "");
        user.country = p.get("countrycode");
        user.actionRequired = s.actionRequiredForNewUsers;
        s.users.put(email, user);
        return Reply.json(signedIn(s, user, true));
    }

    private static Reply login(ApiServer s, Map<String, String> p) {
        User user = p.get("email") == null ? null : s.users.get(p.get("email").trim().toLowerCase());
        if (user == null)
            return Reply.json(refusal("We could not find an account with this email address."));
        return Reply.json(signedIn(s, user, false));
    }

    /** A new user's key works at once; any other key waits for the mailed link. */
    private static JsonObject signedIn(ApiServer s, User user, boolean newUser) {
        Session session = new Session(user.email, newUser);
        s.sessions.put(session.appKey, session);
        JsonObject login = jsonStatus(true);
        login.addProperty("email", user.email);
        login.addProperty("app_key", session.appKey);
        login.addProperty("new_a9user", newUser);
        login.addProperty("redirect_to_action_required", user.actionRequired);
        login.addProperty("product_family", String.valueOf(user.family));
        return login;
    }

    private static JsonObject refusal(String error) {
        JsonObject login = jsonStatus(false);
        login.addProperty("errors", "__all__" + error);
        return login;
    }

    private static Reply verify(ApiServer s, String token) {
        for (Session session : s.sessions.values()) {
            if (session.verificationToken.equals(token)) {
                session.verified = true;
                return Reply.html("<html><body><p>Your sign-in is confirmed. You can go back to the app.</p></body></html>");
            }
        }
        return Reply.notFound();
    }

    // Lessons ------------------------------------------------------------------------------------

    private static Reply home(ApiServer s, User user) {
        // The first lesson is built once there is nothing left to do first: the first request
        // starts the build, and the lesson is there from the next one.
        if (user.lessons.isEmpty()) {
            if (!user.actionRequired && user.building)
                user.lessons.add(new Lesson(1));
            else {
                user.building = !user.actionRequired;
                return Reply.json(ApiServer.object());
            }
        }
        JsonObject lesson = lesson(s, user, user.lessons.get(user.lessons.size() - 1));
        // Once the free trial, the only order, is over, the home lesson comes without its pages.
        if (daysLeft(user) <= 0) {
            lesson.remove("lesson_url");
            lesson.remove("correction_url");
            lesson.remove("vocabulary_url");
        }
        return Reply.json(lesson);
    }

    private static long daysLeft(User user) {
        return TRIAL_DAYS - TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - user.registered);
    }

    private static Reply previousLessons(ApiServer s, User user, Map<String, String> p) {
        int max = Integer.parseInt(p.getOrDefault("max_lessons", "10"));
        int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        JsonArray page = new JsonArray();
        // Newest first, the home lesson excluded.
        for (int i = user.lessons.size() - 2 - offset; i >= 0 && page.size() < max; i--)
            page.add(lesson(s, user, user.lessons.get(i)));
        return Reply.json(page);
    }

    private static JsonObject lesson(ApiServer s, User user, Lesson lesson) {
        int n = lesson.number;
        boolean answered = lesson.answers != null;
        long daysLeft = daysLeft(user);
        JsonObject l = ApiServer.object();
        l.addProperty("title", "Lesson " + n + ": " + TOPICS[(n - 1) % TOPICS.length]);
        l.addProperty("welcome_text", "Welcome" + (user.firstName.isEmpty() ? "" : ", " + user.firstName) + "!");
        l.addProperty("description", "Today: " + TOPICS[(n - 1) % TOPICS.length].toLowerCase(Locale.ENGLISH) + ".");
        l.addProperty("sent_date", DAY.format(new Date(user.registered + TimeUnit.DAYS.toMillis(n - 1))));
        l.addProperty("date_done_text", answered ? "Done" : "Not done yet");
        l.addProperty("status", answered ? "A" : "N");
        l.addProperty("score_text", answered ? lesson.score + " %" : "");
        l.addProperty("score_in_percentage", answered ? String.valueOf(lesson.score) : "");
        String image = s.domain + "/img/lesson-" + n + ".png";
        l.addProperty("image", image);
        l.addProperty("src2x", image);
        l.addProperty("image_src_hq", image);
        l.addProperty("thumbnail_src", image);
        l.addProperty("http_host", s.domain);
        l.addProperty("lesson_url", "/m/2/show-lesson/" + n + "/L.json");
        l.addProperty("correction_url", "/m/2/show-lesson/" + n + "/F.json");
        l.addProperty("vocabulary_url", "/m/2/show-lesson/" + n + "/FOFF.json");
        l.addProperty("post_url", s.domain + "/cbin/posttorfmail.cgi");
        l.addProperty("has_vocabulary", 1);
        l.addProperty("is_stored", 1);
        l.addProperty("is_first_lesson", n == 1);
        l.addProperty("referral_link", s.domain + "/r/" + code(user));
        l.addProperty("shoplink", s.domain + "/shop.html");
        l.addProperty("can_suggest_subscription_upgrade", daysLeft <= 0);
        l.addProperty("nb_days_left_of_test", Math.max(0, daysLeft));
        l.addProperty("next_lesson_text", "Your next lesson arrives tomorrow.");
        l.addProperty("max_allowed_delivery_days", MAX_DELIVERY_DAYS);
        l.addProperty("is_bounced", "0");
        JsonObject stats = ApiServer.object();
        stats.addProperty("training_time", user.lessonsDone() * 15 + " min");
        stats.addProperty("StringGeneralLevelCurrent", user.lessonsDone() < 10 ? "A1" : "A2");
        stats.addProperty("average_score", averageScore(user) + " %");
        stats.addProperty("numberemailsdone", String.valueOf(user.lessonsDone()));
        stats.addProperty("currentassiduity", user.lessons.isEmpty() ? "0 %" : 100 * user.lessonsDone() / user.lessons.size() + " %");
        l.add("statcache", stats);
        l.add("days", days(user));
        return l;
    }

    private static Reply lessonDetail(ApiServer s, User user, String path) {
        int n = ApiServer.number(path);
        if (n < 1 || n > user.lessons.size())
            return Reply.notFound();
        if (daysLeft(user) <= 0)
            return new Reply(403, "text/plain", "Your free trial is over.".getBytes(StandardCharsets.UTF_8));
        Lesson lesson = user.lessons.get(n - 1);
        StringBuilder html = new StringBuilder("<h1>Lesson " + n + "</h1>");
        JsonObject detail = ApiServer.object();
        if (path.endsWith("/L.json")) {
            html.append("<img class=\"story-image\" src=\"").append(s.domain).append("/img/story-").append(n).append(".png\">")
                    .append("<form id=\"lesson-form\" action=\"").append(s.domain).append("/cbin/posttorfmail.cgi\">")
                    .append("<input type=\"hidden\" name=\"lesson\" value=\"").append(n).append("\">");
            for (int q = 0; q < 3; q++)
                html.append("<p>Translate \"").append(word(n, q)[0]).append("\": <input name=\"q").append(q + 1).append("\"></p>");
            html.append("<button>Send</button></form>")
                    // The form's fields, as the app's send script reads them ($('#lesson-form').serialize()).
                    .append("<script>function $(s){var f=document.querySelector(s);return{serialize:function(){")
                    .append("return new URLSearchParams(new FormData(f)).toString();}};}</script>");
            detail.addProperty("show_send_button", lesson.answers == null);
        } else if (path.endsWith("/F.json")) {
            if (lesson.answers == null)
                html.append("<p>The correction comes once you have sent the lesson.</p>");
            for (int q = 0; lesson.answers != null && q < 3; q++)
                html.append("<p>").append(word(n, q)[0]).append(": you wrote \"").append(lesson.answers.getOrDefault("q" + (q + 1), ""))
                        .append("\", the answer is \"").append(word(n, q)[1]).append("\"</p>");
        } else {
            for (int q = 0; q < 3; q++)
                html.append("<p>").append(word(n, q)[0]).append(" = ").append(word(n, q)[1]).append("</p>");
        }
        detail.addProperty("html", html.toString());
        return Reply.json(detail);
    }

    /** The score is the share of the lesson's questions answered right. */
    private static Reply answers(User user, Map<String, String> p) {
        int n = p.containsKey("lesson") ? Integer.parseInt(p.get("lesson")) : -1;
        JsonObject result = ApiServer.object();
        boolean found = n >= 1 && n <= user.lessons.size();
        if (!found || daysLeft(user) <= 0) {
            result.addProperty("status", false);
            result.addProperty("message", found ? "Your free trial is over." : "This lesson could not be found.");
            return Reply.json(result);
        }
        int right = 0;
        for (int q = 0; q < 3; q++)
            if (word(n, q)[1].equalsIgnoreCase(p.getOrDefault("q" + (q + 1), "").trim()))
                right++;
        Lesson lesson = user.lessons.get(n - 1);
        lesson.answers = p;
        lesson.score = right * 100 / 3;
        result.addProperty("status", true);
        result.addProperty("message", "You answered " + right + " of 3 questions correctly (" + lesson.score + " %). Your correction is on its way.");
        result.addProperty("rf_mail_sent", true);
        return Reply.json(result);
    }

    private static String[] word(int lesson, int question) {
        return WORDS[(lesson * 3 + question) % WORDS.length];
    }

    private static int averageScore(User user) {
        int total = 0;
        for (Lesson lesson : user.lessons)
            total += lesson.score;
        return user.lessonsDone() == 0 ? 0 : total / user.lessonsDone();
    }

    // Account and reception ----------------------------------------------------------------------

    private static JsonObject account(User user) {
        long end = user.registered + TimeUnit.DAYS.toMillis(TRIAL_DAYS);
        JsonObject order = ApiServer.object();
        order.addProperty("description", "Free trial");
        order.addProperty("begindate", DAY.format(new Date(user.registered)));
        order.addProperty("enddate", DAY.format(new Date(end)));
        order.addProperty("calculated_enddate", DAY.format(new Date(end)));
        order.addProperty("iscurrent", daysLeft(user) > 0 ? 1 : 0);
        JsonArray orders = new JsonArray();
        orders.add(order);
        JsonObject a = ApiServer.object();
        a.add("active_order_info", section("Current subscription", "active_order_info", order));
        a.add("orders_info", section("Previous subscriptions", "orders_info", orders));
        JsonArray personal = new JsonArray();
        personal.add(info("First name", "prenom", user.firstName, true));
        personal.add(info("Last name", "nom", user.lastName, true));
        personal.add(info("Email address", "emailadress", user.email, false));
        personal.add(info("Country", "countrycode", user.country, true));
        a.add("personal_info", personal);
        JsonArray countries = new JsonArray();
        for (String country : new String[]{"FR:France", "GB:United Kingdom", "ES:Spain", "US:United States"}) {
            JsonArray c = new JsonArray();
            c.add(country.substring(0, 2));
            c.add(country.substring(3));
            countries.add(c);
        }
        a.add("countries", countries);
        return a;
    }

    private static JsonArray section(String title, String key, com.google.gson.JsonElement value) {
        JsonObject section = ApiServer.object();
        section.addProperty("title", title);
        section.addProperty("key", key);
        section.addProperty("editable", false);
        section.add("value", value);
        JsonArray array = new JsonArray();
        array.add(section);
        return array;
    }

    private static JsonObject info(String title, String key, String value, boolean editable) {
        JsonObject info = ApiServer.object();
        info.addProperty("title", title);
        info.addProperty("key", key);
        info.addProperty("value", value);
        info.addProperty("editable", editable);
        return info;
    }

    private static Reply updateAccount(User user, Map<String, String> p) {
        if (p.containsKey("prenom"))
            user.firstName = p.get("prenom");
        if (p.containsKey("nom"))
            user.lastName = p.get("nom");
        if (p.containsKey("countrycode"))
            user.country = p.get("countrycode");
        return status(1, "Your account has been updated.");
    }

    private static JsonObject days(User user) {
        JsonObject days = ApiServer.object();
        for (int i = 0; i < 7; i++)
            days.addProperty(DAY_KEYS[i], user.deliveryDays[i]);
        return days;
    }

    private static JsonObject reception(User user) {
        JsonObject r = ApiServer.object();
        r.add("days", days(user));
        r.addProperty("vacation_start", user.vacationStart);
        r.addProperty("vacation_end", user.vacationEnd);
        r.addProperty("vacation_reset", 0);
        r.addProperty("reminder_time", user.reminderTime);
        r.addProperty("reminder_timezone", user.reminderTimezone);
        r.addProperty("editable_delivery_days", true);
        r.addProperty("mode_not_spicy", 0);
        r.addProperty("receive_specialdays", 0);
        r.addProperty("customlengthpercent", "100");
        r.add("customlengthpercent_choices", new JsonArray());
        r.addProperty("receive_mail_notification", user.receiveMail);
        r.addProperty("receive_push_notification", user.receivePush);
        return r;
    }

    private static Reply updateReception(User user, Map<String, String> p) {
        int[] days = user.deliveryDays.clone();
        int count = 0;
        for (int i = 0; i < 7; i++) {
            if (p.containsKey(DAY_KEYS[i]))
                days[i] = "1".equals(p.get(DAY_KEYS[i])) ? 1 : 0;
            count += days[i];
        }
        if (count > MAX_DELIVERY_DAYS)
            return status(0, "You can receive lessons on at most " + MAX_DELIVERY_DAYS + " days.");
        System.arraycopy(days, 0, user.deliveryDays, 0, 7);
        if ("1".equals(p.get("vacation_reset"))) {
            user.vacationStart = "";
            user.vacationEnd = "";
        } else {
            if (p.containsKey("vacation_start"))
                user.vacationStart = p.get("vacation_start");
            if (p.containsKey("vacation_end"))
                user.vacationEnd = p.get("vacation_end");
        }
        if ("1".equals(p.get("reminder_reset")))
            user.reminderTime = "";
        else if (p.containsKey("reminder_time"))
            user.reminderTime = p.get("reminder_time");
        if (p.containsKey("reminder_timezone"))
            user.reminderTimezone = p.get("reminder_timezone");
        if (p.containsKey("receive_mail_notification"))
            user.receiveMail = Integer.parseInt(p.get("receive_mail_notification"));
        if (p.containsKey("receive_push_notification"))
            user.receivePush = Integer.parseInt(p.get("receive_push_notification"));
        return status(1, "Your settings have been saved.");
    }

    // Desserts, workbook, diplomas ---------------------------------------------------------------

    /** One dessert per lesson received, newest first; its media is an image, a video or an audio. */
    private static Reply desserts(ApiServer s, User user, Map<String, String> p) {
        int max = Integer.parseInt(p.getOrDefault("max_desserts", "20"));
        int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        String[] types = {"image", "video", "audio"};
        JsonArray page = new JsonArray();
        for (int i = user.lessons.size() - 1 - offset; i >= 0 && page.size() < max; i--) {
            int n = user.lessons.get(i).number;
            JsonObject media = ApiServer.object();
            String type = types[n % types.length];
            media.addProperty("type", type);
            media.addProperty("url", type.equals("image") ? s.domain + "/img/dessert-" + n + ".png"
                    : s.domain + "/media/dessert-" + n + (type.equals("video") ? ".mp4" : ".mp3"));
            media.addProperty("poster_url", s.domain + "/img/poster-" + n + ".png");
            media.addProperty("subtitles_url", s.domain + "/media/dessert-" + n + ".vtt");
            JsonObject dessert = ApiServer.object();
            dessert.addProperty("lesson_title", "Lesson " + n + ": " + TOPICS[(n - 1) % TOPICS.length]);
            dessert.addProperty("html_dessert_quote", "<i>Practice makes perfect.</i>");
            dessert.addProperty("scripttext", "A short story about " + TOPICS[(n - 1) % TOPICS.length].toLowerCase(Locale.ENGLISH) + ".");
            dessert.add("media", media);
            page.add(dessert);
        }
        return Reply.json(page);
    }

    /**
     * The workbook's categories; "Everyday words" holds one module per letter, the others a few.
     * Module ids start at firstId.
     */
    private static JsonArray workbook(ApiServer s, String[] categories, int firstId) {
        JsonArray result = new JsonArray();
        int id = firstId;
        for (String name : categories) {
            JsonArray modules = new JsonArray();
            int count = name.equals("Everyday words") ? 26 : 3;
            for (int i = 0; i < count; i++, id++) {
                JsonObject module = ApiServer.object();
                module.addProperty("title", count == 26 ? (char) ('A' + i) + " words" : name + " " + (i + 1));
                module.addProperty("url", s.domain + "/m/5/workbook-module/" + id + ".html");
                modules.add(module);
            }
            JsonObject bucket = ApiServer.object();
            bucket.add("modules", modules);
            JsonArray buckets = new JsonArray();
            buckets.add(bucket);
            JsonObject category = ApiServer.object();
            category.addProperty("category", name);
            category.add("buckets", buckets);
            result.add(category);
        }
        return result;
    }

    private static String module(int id) {
        return "Module " + id;
    }

    /** A diploma for the current order once a lesson is done; the portfolio once three are. */
    private static Reply diplomas(ApiServer s, User user) {
        JsonArray certificates = new JsonArray();
        if (user.lessonsDone() > 0) {
            JsonObject certificate = ApiServer.object();
            certificate.addProperty("idorder", 1);
            certificate.addProperty("description", "Free trial: " + user.lessonsDone() + " lessons done");
            certificate.addProperty("begindate", DAY.format(new Date(user.registered)));
            certificate.addProperty("enddate", DAY.format(new Date(user.registered + TimeUnit.DAYS.toMillis(TRIAL_DAYS))));
            certificate.addProperty("diploma_pdf_url", s.domain + "/m/3/diploma/" + code(user) + "/1.pdf");
            certificates.add(certificate);
        }
        JsonObject portfolio = ApiServer.object();
        portfolio.addProperty("diploma_pdf_url", user.lessonsDone() >= 3 ? s.domain + "/m/3/diploma/" + code(user) + "/portfolio.pdf" : "");
        JsonObject diploma = ApiServer.object();
        diploma.add("certificates", certificates);
        diploma.add("portfolio", portfolio);
        return Reply.json(diploma);
    }

    private static Reply diplomaPdf(ApiServer s, String path) {
        String[] parts = path.split("/");
        for (User user : s.users.values()) {
            if (code(user).equals(parts[4]) && user.lessonsDone() > 0)
                return new Reply(200, "application/pdf", pdf(parts[5].startsWith("portfolio") ? "Portfolio of " + user.email
                        : "Diploma of " + user.email + ": " + user.lessonsDone() + " lessons done"));
        }
        return Reply.notFound();
    }

    /** A one-page PDF showing the text. */
    private static byte[] pdf(String text) {
        String content = "BT /F1 18 Tf 72 720 Td (" + text.replace("(", "").replace(")", "") + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
            pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // Pages and images ---------------------------------------------------------------------------

    private static Reply page(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".html", "");
        return Reply.html("<html><body><h1>" + Character.toUpperCase(name.charAt(0)) + name.substring(1)
                + "</h1><p>Vellevo, a language lesson every day.</p></body></html>");
    }

    /** A 16x16 PNG of one colour chosen by the number. */
    private static byte[] png(int number) {
        int size = 16;
        int rgb = 0x3366CC + (number * 0x2F1B) % 0x808080;
        byte[] raw = new byte[size * (size * 3 + 1)];
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                int at = y * (size * 3 + 1) + 1 + x * 3;
                raw[at] = (byte) (rgb >> 16);
                raw[at + 1] = (byte) (rgb >> 8);
                raw[at + 2] = (byte) rgb;
            }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] compressed = new byte[raw.length + 64];
        int length = deflater.deflate(compressed);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", java.util.Arrays.copyOf(compressed, length));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(java.io.ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(java.io.ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    // Helpers ------------------------------------------------------------------------------------

    /** The user's public code, used in referral links and diploma addresses. */
    private static String code(User user) {
        return Integer.toHexString(user.email.hashCode() & 0x7fffffff);
    }

    private static JsonObject jsonStatus(boolean status) {
        JsonObject json = ApiServer.object();
        json.addProperty("status", status);
        return json;
    }

    private static Reply status(int status, String message) {
        JsonObject json = ApiServer.object();
        json.addProperty("status", status);
        json.addProperty("message", message);
        return Reply.json(json);
    }
}
