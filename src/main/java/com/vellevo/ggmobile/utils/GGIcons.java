package com.vellevo.ggmobile.utils;

import com.joanzapata.iconify.Icon;

/**
 * Icons of the app's icon font (fonts/FontAwesome5Pro-Regular.otf), used by the bottom tabs.
 */
public enum GGIcons implements Icon {
    /**
     * Each char is the code point of the glyph in the icon font.
     */
    ggicon_home('\uf015'),
    ggicon_chart_bar('\uf080'),
    ggicon_bell('\uf0f3'),
    ggicon_bars('\uf0c9'),
    ggicon_stacks('\uf5fd');

    private final char character;

    GGIcons(char character) {
        this.character = character;
    }

    @Override
    public String key() {
        // e.g. ggicon_chart_bar gives the key "ggicon-chart-bar".
        return name().replace('_', '-');
    }

    @Override
    public char character() {
        return character;
    }
}
