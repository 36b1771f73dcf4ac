/*
 * Callback that receives the MoreTabAction of a chosen More tab entry.
 */
package com.vellevo.ggmobile.menu;

public interface MenuItemSelectedListener {

    void onMenuItemSelected(MoreTabAction action);
}
