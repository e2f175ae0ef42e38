package com.bririzo.merp.ui.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the content fragments: sets the screen title while shown and moves between the pages
 * of a screen.
 */
public class BaseFragment extends NewBaseFragment {

    @Override
    public void onResume() {
        super.onResume();
        if (mActivity != null && shouldRewriteTitle()) {
            String title = getActionBarTitle();
            if (title != null) {
                mActivity.setActionBarTitle(title);
            }
        }
    }

    /**
     * The title shown in the action bar while this fragment is shown; null keeps the current one.
     */
    protected String getActionBarTitle() {
        return null;
    }

    /**
     * Replaces this fragment by the given one in the same container; back returns here.
     */
    public void pushFragment(Fragment fragment) {
        if (!isAdded()) {
            return;
        }
        getParentFragmentManager().beginTransaction()
                .replace(getId(), fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Goes back to the fragment shown before the last {@link #pushFragment(Fragment)}; without one,
     * the activity is closed.
     */
    public void popFragment() {
        if (!isAdded()) {
            return;
        }
        FragmentManager manager = getParentFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else if (mActivity != null) {
            mActivity.finish();
        }
    }
}
