/*
 * Callback telling a listener that a reception weekday was checked or unchecked.
 */
package com.vellevo.ggmobile.reception;

public interface OnReceptionViewUpdateListener {

    public void onReceptionViewUpdated(final boolean isChecked, final ReceptionDay receptionDay);

}
