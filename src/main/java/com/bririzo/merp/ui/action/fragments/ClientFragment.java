/*
 * Hosts a client action screen by choosing a child content fragment from the action's client tag,
 * either a mail thread or the online home screen, and placing it in the content container. The
 * child gets a fixed tag that back presses use to find it. On first creation the arguments are
 * read in onCreate, and the child is built only when no saved state exists; after recreation the
 * child manager restores the child itself. The options menu sets up a search view whose callbacks
 * add filters to the shared active filter group and reload the child. Activity results are
 * forwarded to the current child.
 */
package com.bririzo.merp.ui.action.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.client.ClientAction;
import com.bririzo.merp.model.action.client.ClientTag;
import com.bririzo.merp.ui.mail.fragments.MailThreadFragment;
import com.bririzo.merp.ui.saas.fragments.OdooOnlineHomeFragment;
import com.bririzo.merp.ui.util.BackListenerFragment;
import com.bririzo.merp.ui.util.BaseFragment;
import com.bririzo.merp.ui.util.components.CustomSearchView;
import com.bririzo.merp.ui.util.search.SearchViewBuilder;

import java.io.Serializable;

public class ClientFragment extends  BaseFragment implements BackListenerFragment {


    /**
     * Argument key for the serialized ClientAction that onCreate reads back.
     */
    public static final String EXTRA_ACTION_INFO = "EXTRA_ACTION_INFO";

    private ClientAction mActionInfo;
    private ContentViewFragment fragment;
    /**
     * Filter group shared with the content child; it is pushed to the child's action fragment when
     * the child is created and grows as search filters are applied.
     */
    private SearchViewBuilder.FilterGroup mActiveFilter;

    private static final String EXTRA_ACTIVE_FILTER =  "ActionActivity.EXTRA_ACTIVE_FILTER";

    /**
     * Both values are stored as serializable arguments so they survive recreation; a null
     * activeFilter is stored as is, and onCreate then leaves mActiveFilter null.
     */
    public static Fragment newInstance(ClientAction clientAction, SearchViewBuilder.FilterGroup activeFilter) {
        ClientFragment instance = new ClientFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_ACTION_INFO, clientAction);
        bundle.putSerializable(EXTRA_ACTIVE_FILTER, activeFilter);

        instance.setArguments(bundle);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called, which sets up the search view.
        setHasOptionsMenu(true);

        mActionInfo = (ClientAction) getArguments().getSerializable(EXTRA_ACTION_INFO);
        mActiveFilter = (SearchViewBuilder.FilterGroup) getArguments().getSerializable(EXTRA_ACTIVE_FILTER);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_action_view, container, false);
    }



    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        restoreState(savedInstanceState);
    }

    /**
     * A null bundle means first creation, so the child must be built here; with a saved bundle the
     * child manager has already restored the child, and building it again would replace it.
     */
    private void restoreState(@Nullable Bundle savedInstanceState) {
        if(savedInstanceState == null) {
            selectContentView();
        }
    }

    private void selectContentView() {

        String resModel = mActionInfo.getResourceModel();
        Object context = mActionInfo.getContext();


        ClientTag tag = mActionInfo.getClientTag();

        // Tags other than MAIL and ODOO_SAAS_HOME leave fragment null, so nothing is committed and
        // only the menu is refreshed.
        switch (tag) {
            case MAIL:
                 fragment = MailThreadFragment.newInstance(resModel, mActionInfo, R.id.id_action_content, (Serializable) context);
                break;

            case ODOO_SAAS_HOME:
                fragment = OdooOnlineHomeFragment.newInstance(resModel, mActionInfo, R.id.id_action_content, (Serializable) context);
                break;

            default:
                break;
        }
        if(fragment != null) {
            // The filter must reach the child's action fragment before the commit so the first
            // content load already uses it.
            if(mActiveFilter != null) {
                fragment.getActionFragment().setActiveFilter(mActiveFilter);
            }
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // onBackPressed looks the child up by this same tag string, so the two must stay
            // identical.
            ft.replace(R.id.id_action_content, fragment, "com.bririzo.merp.ui.util.BackListenerFragment#TAG_BACK_LISTENER");
            // Unlike commit(), this does not throw if the host state was already saved; the
            // transaction can then be lost on recreation.
            ft.commitAllowingStateLoss();
        }
        //Call to refresh menu items
        mActivity.supportInvalidateOptionsMenu();
    }

    /**
     * Returns true when the event was consumed: first by the tagged child if it handles it,
     * otherwise by popping one entry from this fragment's child back stack; false lets the caller
     * handle the back press.
     */
    @Override
    public boolean onBackPressed() {
        FragmentManager fm = getChildFragmentManager();
        Fragment backListener = fm.findFragmentByTag("com.bririzo.merp.ui.util.BackListenerFragment#TAG_BACK_LISTENER");

        // try to delegate back press event to child
        if(backListener != null && backListener instanceof BackListenerFragment) {
            if(((BackListenerFragment) backListener).onBackPressed()) {
                return true;
            }
        }

        // finally pop back stack
        if(fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return true;
        } else {
            return false;
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so items inflated by other fragments do not pile up with this fragment's
        // menu.
        menu.clear();
        inflater.inflate(R.menu.action_view_modes, menu);

        String resModel = mActionInfo.getResourceModel();
        Object context = mActionInfo.getContext();

        MenuItem searchItem = menu.findItem(R.id.id_quick_search);
        CustomSearchView searchView = (CustomSearchView) MenuItemCompat.getActionView(searchItem);
        // Configure the search info
        searchView.setActionContext(context);
        searchView.setMenuItem(searchItem);
        // Both checks are needed because after recreation the fragment field is null while the
        // restored child is still a MailThreadFragment; in that case search runs against
        // res.partner instead of the action's model.
        if(!(fragment instanceof MailThreadFragment) && !(getChildFragmentManager().findFragmentById(R.id.id_action_content) instanceof MailThreadFragment)){
            searchView.setResourceModel(resModel);
        } else{
            searchView.setResourceModel("res.partner");
        }
        searchView.setSearchCallback(new CustomSearchView.SearchCallback() {
            @Override
            public void applyFilter(SearchViewBuilder.Filter filter) {

                // Callbacks can arrive after the fragment is detached, when the child manager can
                // no longer be used.
                if(!isAdded()) return;
                Fragment fragment = getChildFragmentManager().findFragmentById(R.id.id_action_content);
                if(fragment instanceof ContentViewFragment) {
                    // The content fragment reads the active filter of this ClientFragment.
                    if(mActiveFilter==null){
                        // Created lazily because the group passed to newInstance may be null.
                        mActiveFilter= new SearchViewBuilder.FilterGroup();
                    }
                    // Filters accumulate in the group; each applied filter is added, and the child
                    // reload then picks up the whole group.
                    mActiveFilter.addFilter(filter);
                    ((ContentViewFragment) fragment).reloadContent(null);
                }
                // Runs whether or not a content child was found.
                mActivity.hideKeyboard(null);
            }

            @Override
            public SearchViewBuilder getBuilder() {
                // Returns null when the container holds no ContentViewFragment, for example while
                // no child was committed.
                Fragment fragment = getChildFragmentManager().findFragmentById(R.id.id_action_content);
                if(fragment instanceof ContentViewFragment) {
                    ContentViewFragment contentFragment = (ContentViewFragment) fragment;
                    return contentFragment.getActionFragment().getSearchViewBuilder();
                }
                return null;
            }
        });

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.id_action_content);
        if(currentFragment != null) {
            // Forward result pass to current fragment
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button closes the whole host activity rather than popping a child.
                mActivity.finish();
                return  true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the same instance that search callbacks mutate, or null if none was ever set.
     */
    public SearchViewBuilder.FilterGroup getActiveFilter() {
        return mActiveFilter;
    }

    public void setActiveFilter(SearchViewBuilder.FilterGroup mActiveFilter) {
        this.mActiveFilter = mActiveFilter;
    }
}
