package com.atinternet.tracker;

/**
 * Stand-in for AT Internet's screen hit: accepts its fields; sendView sends nothing.
 */
public class Screen {

    public Screen setLevel2(int level2) {
        return this;
    }

    public Screen setChapter1(String chapter) {
        return this;
    }

    public Screen setChapter2(String chapter) {
        return this;
    }

    /**
     * Sends nothing, unlike AT Internet, which sends the screen hit.
     */
    public void sendView() {
    }
}
