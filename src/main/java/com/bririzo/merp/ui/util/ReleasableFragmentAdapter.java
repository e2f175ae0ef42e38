/*
 * Page adapter that can drop its page fragments from the fragment manager; subclasses supply the
 * list through getPageFragments.
 */
package com.bririzo.merp.ui.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public abstract class ReleasableFragmentAdapter extends FragmentPagerAdapter {

    protected final FragmentManager mFragmentManager;

    public ReleasableFragmentAdapter(FragmentManager fm) {
        super(fm);
        mFragmentManager = fm;
    }

    public abstract List<Fragment> getPageFragments();

    public void release() {
        List<Fragment> fragments = getPageFragments();
        for (Fragment fragment : fragments) {
            // Each fragment is removed in its own transaction, and commitAllowingStateLoss lets
            // this run even after state has been saved.
            mFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }
}
