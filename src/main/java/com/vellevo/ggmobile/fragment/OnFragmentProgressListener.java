package com.vellevo.ggmobile.fragment;

/**
 * Lets a fragment drive a host progress bar around its network requests.
 */
public interface OnFragmentProgressListener{

    /**
     * If the fragment is displaying an horizontal progress bar.
     *
     * should be called when a network operation is finished and hidden
     *
     */
    void onFinishProgress();

    /**
     * If the fragment is displaying an horizontal progress bar.
     *
     * should be called when a network operation is started and displayed
     *
     */
    void onStartProgress();

}
