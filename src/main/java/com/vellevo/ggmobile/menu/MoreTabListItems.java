/*
 * Holds one More tab row: its title string resource, its MoreTabAction, and flags that mark the
 * first row of a category or a sub-list row. Instances are made through the nested Builder. The
 * action and both flags are set by the constructor, and build() sets the title afterwards.
 */
package com.vellevo.ggmobile.menu;

public class MoreTabListItems {

    private int titleResId;

    private final boolean firstInCategory;

    private final boolean subListItem;

    private final MoreTabAction action;

    public MoreTabListItems(boolean firstInCategory, boolean subListItem, MoreTabAction action) {
        this.firstInCategory = firstInCategory;
        this.subListItem = subListItem;
        this.action = action;
    }

    public boolean isSubListItem() {
        return subListItem;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public MoreTabAction getAction() {
        return action;
    }

    /**
     * Flags default to false and titleResId to 0 unless the matching setter is called; each setter
     * returns the builder for chaining.
     */
    public static final class Builder {

        private int titleResId;

        private boolean firstInCategory = false;

        private boolean subListItem = false;

        private final MoreTabAction action;

        public Builder(MoreTabAction action) {
            this.action = action;
        }

        public Builder setFirstInCategory() {
            this.firstInCategory = true;
            return this;
        }

        public Builder setAsSublistItem() {
            this.subListItem = true;
            return this;
        }

        public Builder setTitleResId(int titleResId) {
            this.titleResId = titleResId;
            return this;
        }

        public MoreTabListItems build() {
            final MoreTabListItems item = new MoreTabListItems(firstInCategory, subListItem, action);
            // The constructor does not take the title, so build() assigns the private field
            // directly, which the nested class is allowed to do.
            item.titleResId = titleResId;
            return item;
        }
    }
}
