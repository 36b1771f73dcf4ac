package com.vellevo.ggmobile.view;

import com.vellevo.ggmobile.adapter.ModuleListAdapter;

import java.util.TreeSet;

/**
 * Alphabetical index of a module list: the letters the titles start with, and where each letter
 * starts in the list.
 */
public class SearchBar<T extends ModuleListAdapter> {

    private final T adapter;

    public SearchBar(T adapter) {
        this.adapter = adapter;
    }

    public TreeSet<Character> getLetters() {
        // Sorted and without duplicates; upper-casing puts "apple" and "Avocado" under one 'A'.
        TreeSet<Character> letters = new TreeSet<>();
        for (int i = 0; i < adapter.getCount(); i++)
            letters.add(firstLetter(i));
        return letters;
    }

    /**
     * Position of the first module whose title starts with the letter, or -1 when none does.
     */
    public int getPositionForLetter(char letter) {
        // Scans from the top, so the first match in list order wins.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (firstLetter(i) == letter)
                return i;
        }
        return -1;
    }

    private char firstLetter(int position) {
        String title = adapter.getDataTitle(position).trim();
        // A blank title counts under ' '.
        return title.isEmpty() ? ' ' : Character.toUpperCase(title.charAt(0));
    }
}
