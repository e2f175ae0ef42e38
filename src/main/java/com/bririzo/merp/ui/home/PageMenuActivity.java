/*
 * Shows the root menus as pages of a ViewPager, with a row of radio-button tabs in a horizontal
 * scroll view when the layout has one. onCreate takes the active tab from saved state or from the
 * intent. On a fresh start with a menu id, it also loads that menu's submenus and runs the action
 * of the first leaf it reaches. Root items are sorted into tabs on a background thread, and only
 * then are the tabs and pager built on the UI thread. The tab ids equal the page positions, so
 * each side can select the other directly. Back first closes the root-menu dropdown, then offers
 * the press to a back-listener fragment.
 */
package com.bririzo.merp.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.orm.DatabaseTools;
import com.bririzo.merp.orm.entity.MenuEntity;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.ui.ErpBaseUserActivity;
import com.bririzo.merp.ui.action.fragments.ActionFragment;
import com.bririzo.merp.ui.home.adapters.MenuPageAdapter;
import com.bririzo.merp.ui.util.BackListenerFragment;
import com.bririzo.merp.ui.util.MenuExceptions;
import com.bririzo.merp.util.BroadcastUtil;
import com.bririzo.merp.util.LoadHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PageMenuActivity extends ErpBaseUserActivity {

    /**
     * Both keys serve as intent extras, and ACTIVE_TAB is also the saved-state key.
     */
    private static final String ACTIVE_TAB = "ACTIVE_TAB";
    private static final String ACTIVE_MENU = "ACTIVE_MENU";
    private PagerTabStrip pagerTabs;
    private HorizontalScrollView horizontalScrollView;
    private ViewPager mRootMenuPager;
    /**
     * Filled by findEmptyPages on the background thread. It is read only by configureTabs and
     * configurePager, which are posted to the UI thread after it is filled.
     */
    private ArrayList<MenuEntity> mNoEmptyRootList;
    private int activeTab;

    /**
     * An activeMenu below 1 opens the pager without running any menu action.
     */
    public static Intent newInstance(Context context, int activeTab, int activeMenu) {
        Intent intent = new Intent(context, PageMenuActivity.class);
        intent.putExtra(ACTIVE_TAB, activeTab);
        intent.putExtra(ACTIVE_MENU, activeMenu);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setMainTheme(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_menu);
        mRootMenuPager = (ViewPager) findViewById(R.id.rootMenuViewPager);
        pagerTabs = (PagerTabStrip) findViewById(R.id.rootMenuTitles);
        holder = (LinearLayout) findViewById(R.id.root_menu_holder);
        setDisplayHomeEnabled(true);
        // After recreation only the tab is restored and displayRootItem is not called, so the
        // first menu action runs only on a fresh start.
        if (savedInstanceState != null) {
            activeTab = savedInstanceState.getInt(ACTIVE_TAB, 0);
        } else {
            Intent intent = getIntent();
            activeTab = intent.getIntExtra(ACTIVE_TAB, 0);
            int activeMenu = intent.getIntExtra(ACTIVE_MENU, 0);
            displayRootItem(activeMenu);
        }

        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalTabView);

        // The database read stays off the UI thread, and all view setup is posted back once
        // mNoEmptyRootList exists.
        runOnBgThread(new Runnable() {
            @Override
            public void run() {
                findEmptyPages();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Layouts without the horizontal scroll view skip the radio tabs and keep
                        // the PagerTabStrip.
                        if (horizontalScrollView != null) {
                            configureTabs();
                        }
                        configurePager(activeTab);
                    }
                });
            }
        });
    }

    /**
     * Does nothing unless the layout has the action-fragment container.
     */
    private void displayRootItem(final int activeMenu) {
        if (findViewById(R.id.id_action_fragment) == null) {
            return;
        }
        //If no active menu was provided via intent
        if (activeMenu < 1) {
            return;
        }
        runOnBgThread(new Runnable() {
            @Override
            public void run() {

                final List<MenuEntity> subItems = DatabaseTools.getHelper().getMenuDao().getSubMenuItems(activeMenu);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        execFirstMenuItem(subItems);
                    }
                });
            }
        });
    }

    /**
     * Descends through the first item at each level until it reaches a leaf, then loads that
     * leaf's action. For example, submenus [A, B] where A holds [A1, A2] and A1 has none runs A1.
     * A null or empty list does nothing.
     */
    private void execFirstMenuItem(List<MenuEntity> subItems) {
        if (!ValueHelper.isEmpty(subItems)) {
            MenuEntity menu = subItems.get(0);
            Collection<MenuEntity> firstItemsSub = menu.getSubmenuList();
            if (!ValueHelper.isEmpty(firstItemsSub)) {
                execFirstMenuItem(new ArrayList<>(firstItemsSub));
            } else {
                ErpId menuId = ErpId.erpIdWithData(menu.getErpId());
                //Close menu if open
                BroadcastUtil.sendCloseMenuBroadcast(this);
                // On success the loaded action is shown as a nested fragment and that result is
                // returned. Failure is ignored.
                LoadHelper.callMenuAction(this, menuId, null, new LoadHelper.ActionLoadListener() {
                    @Override
                    public boolean onSuccess(BaseAction action) {
                        return ActionFragment.displayAsNestedFragment(PageMenuActivity.this, action);
                    }

                    @Override
                    public void onFail() {
                    }
                });
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //Save current tab position to retain it after rotation
        outState.putInt(ACTIVE_TAB, mRootMenuPager.getCurrentItem());
    }

    /**
     * holder is the dropdown of root menus. isRootMenuOpen mirrors whether it is visible: the home
     * button sets it and back clears it.
     */
    private LinearLayout holder;
    private boolean isRootMenuOpen;

    private void configureTabs() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.horizontalHolder);

        horizontalScrollView.setScrollbarFadingEnabled(false);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);

        // Each button's id is its list index, so checkedId doubles as the pager position. For
        // example, the third tab gets id 2 and selects page 2.
        for (int i = 0; i < mNoEmptyRootList.size(); i++) {
            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.component_custom_radio_tab, radioGroup, false);
            radioButton.setText(mNoEmptyRootList.get(i).getName());
            radioButton.setId(i);
            radioGroup.addView(radioButton);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.d("CHECKED_", checkedId + "");
                mRootMenuPager.setCurrentItem(checkedId);
            }
        });
        // Checking fires the listener above, which moves the pager to the same position.
        radioGroup.check(activeTab);

        //Hide original tab strip
        if (pagerTabs != null) {
            pagerTabs.setVisibility(View.GONE);
        }

        mRootMenuPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                radioGroup.check(position);

                // The first and last tabs scroll to their own x. Any other tab scrolls to the
                // previous tab's x, so one tab stays visible to its left. For example, page 3
                // scrolls to tab 2.
                if (position == 0 || position == radioGroup.getChildCount() - 1) {
                    horizontalScrollView.smoothScrollTo((int) radioGroup.getChildAt(position).getX(), 0);
                } else {
                    horizontalScrollView.smoothScrollTo((int) radioGroup.getChildAt(position - 1).getX(), 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Roots that fail MenuExceptions are dropped. Roots with submenus get their own tab, and roots
     * without submenus are gathered under a synthetic More tab, which is added last only if it
     * holds something. For example, Sales (with subs), Notes (none) and Stock (with subs) give the
     * tabs Sales, Stock, More, with More holding Notes.
     */
    private void findEmptyPages() {
        List<MenuEntity> mMenuList = DatabaseTools.getHelper().getMenuDao().getRootItems();
        MenuEntity menuEntity = new MenuEntity(null, "More", 999, "", "", "",null);     //the way to add a new tab
        Collection<MenuEntity> menuCollection = new ArrayList<>();     //the way to add a new tab
        menuEntity.setSubmenuItemsList(menuCollection);

        mNoEmptyRootList = new ArrayList<>();

        // The id -1 sets the synthetic More entry apart from the database rows.
        menuEntity.setId(-1);

        for (MenuEntity entity : mMenuList) {

            if (MenuExceptions.checkMenuExeptions(entity.getName())) {

                if (ValueHelper.isEmpty(entity.getSubmenuList())) {
                    menuCollection.add(entity);
                } else {
                    mNoEmptyRootList.add(entity);
                }
            }
        }
        if (menuCollection.size() > 0) {
            mNoEmptyRootList.add(menuEntity);
        }
    }

    /**
     * Setup {@link ViewPager} with {@link MenuPageAdapter}.
     *
     * @param startPosition Start select position.
     */
    private void configurePager(int startPosition) {
        // Releases the previous adapter before replacing it, so a repeat call does not leave the
        // old one attached.
        MenuPageAdapter pageAdapter = (MenuPageAdapter) mRootMenuPager.getAdapter();
        if (pageAdapter != null) {
            pageAdapter.release();
            mRootMenuPager.setAdapter(null);
        }
        // Uses the same list as the radio tabs, so page positions match the button ids.
        mRootMenuPager.setAdapter(new MenuPageAdapter(this, mNoEmptyRootList, getSupportFragmentManager()));

        if (pagerTabs != null) {
            pagerTabs.setBackgroundColor(getResources().getColor(R.color.pager_tab_darker));
            pagerTabs.setTabIndicatorColorResource(R.color.caribbean_pager_tab_indicator);
            pagerTabs.setTextColor(getResources().getColor(R.color.sel_paiger_tab_text_color));
            pagerTabs.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }

        mRootMenuPager.setCurrentItem(startPosition);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Passes results on to the fragment in the action container so that it receives results
        // delivered to the activity.
        Fragment fr = getSupportFragmentManager().findFragmentById(R.id.id_action_fragment);
        if (fr != null) {
            fr.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * The home button opens the dropdown of root menus; with the dropdown open it acts as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only opens the dropdown. Closing it is left to onBackPressed.
        if (item.getItemId() == android.R.id.home && holder != null && !isRootMenuOpen) {
            holder.setVisibility(View.VISIBLE);
            isRootMenuOpen = true;
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // This tag must match the one the back-listener fragment was added under.
        Fragment backListenerFragment = getSupportFragmentManager()
                .findFragmentByTag("com.bririzo.merp.ui.util.BackListenerFragment#TAG_BACK_LISTENER");

        // Closing the dropdown does not consume the press: execution still reaches
        // super.onBackPressed.
        if (isRootMenuOpen) {
            holder.setVisibility(View.GONE);
            isRootMenuOpen = false;
        } else if (backListenerFragment != null && backListenerFragment instanceof BackListenerFragment) {
            // A true result consumes the press, and the activity's default back handling is
            // skipped.
            if (((BackListenerFragment) backListenerFragment).onBackPressed()) {
                return;
            }
        }

        super.onBackPressed();
    }


    /**
     * onDown returns true so a GestureDetector keeps delivering the rest of the gesture. onFling
     * claims every fling without acting on it.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final String DEBUG_TAG = "Gestures";

        @Override
        public boolean onDown(MotionEvent event) {
            Log.d(DEBUG_TAG, "onDown: " + event.toString());
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

    }
}
