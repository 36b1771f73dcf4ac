package com.atinternet.tracker;

import java.util.HashMap;

/**
 * Stand-in for AT Internet's tracker: screens and campaigns are accepted and sent nowhere.
 */
public class Tracker {

    /**
     * Config is ignored here; AT Internet applies it to the tracker.
     */
    public void setConfig(HashMap<String, Object> config, Object callback, boolean... sync) {
    }

    public Screens Screens() {
        return new Screens();
    }

    public Campaigns Campaigns() {
        return new Campaigns();
    }

    public static class Screens {
        public Screen add(String name) {
            return new Screen();
        }
    }

    public static class Campaigns {
        public void add(String campaign) {
        }
    }
}
