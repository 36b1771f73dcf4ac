/*
 * Base fragment that inflates the layout chosen by getLayoutResource and fills RoboGuice fields in
 * two steps: non-view members in onCreate, and view members once the view exists. Subclasses must
 * call super.onViewCreated before touching @InjectView fields. It also holds a progress listener,
 * which defaults to a no-op and is told to finish on every pause.
 */
package com.vellevo.ggmobile.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.vellevo.ggmobile.activity.BaseActivity;
import com.vellevo.ggmobile.utils.When;

import roboguice.RoboGuice;

public abstract class GenericVellevoFragment extends Fragment {

    /**
     * No-op default, so getFragmentProgressListener is non-null unless a caller sets null.
     */
    private static final OnFragmentProgressListener ON_FRAGMENT_PROGRESS_LISTENER = new OnFragmentProgressListener() {
        @Override
        public void onStartProgress() {

        }

        @Override
        public void onFinishProgress() {

        }
    };

    private OnFragmentProgressListener fragmentProgressListener = ON_FRAGMENT_PROGRESS_LISTENER;

    protected abstract int getLayoutResource();

    public GenericVellevoFragment() {
        super();
        // Gives each subclass a non-null arguments Bundle from the start.
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only non-view fields can be injected here, because the view does not exist yet.
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // View injection needs the view returned by onCreateView, so it happens here.
        RoboGuice.getInjector(getActivity()).injectViewMembers(this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the container's existing children first. Inflating with attachToRoot false leaves
        // adding the view to the fragment manager.
        if (When.notNull(container)) {
            container.removeAllViews();
        }

        return inflater.inflate(getLayoutResource(), container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        getFragmentProgressListener().onFinishProgress();
    }



    protected BaseActivity getHostActivity() {
        // The cast requires the host to extend BaseActivity. It returns null when the fragment is
        // not attached.
        return (BaseActivity)getActivity();
    }


    protected boolean isLegalState() {
        // Check if the fragment is attached to an activity
        if (When.isNull(getActivity())) {
            return false;
        }

        // With an activity present, this is false only when removing, detached and visible all
        // hold at once.
        return !(isRemoving() && isDetached() && isVisible());
    }

    protected OnFragmentProgressListener getFragmentProgressListener() {
        return fragmentProgressListener;
    }

    public void setFragmentProgressListener(OnFragmentProgressListener fragmentProgressListener) {
        this.fragmentProgressListener = fragmentProgressListener;
    }
}
