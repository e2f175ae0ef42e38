/*
 * Screens that need a signed-in user finish and open the login screen when no session id is
 * stored. Otherwise this base serves the drawer and toolbar. The drawer is never held in a field;
 * findDrawer searches the view tree under the content view on each use. The close-menu receiver is
 * registered in onResume and unregistered in onPause. initNavigationView must run after the layout
 * is set, because it looks up the drawer and toolbar views.
 */
package com.bririzo.merp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.util.BroadcastUtil;
import com.bririzo.merp.util.LoadHelper;
import com.bririzo.merp.util.ValueHelper;

/**
 * Base of the screens that need a logged-in user. Without a live session the login screen opens
 * instead. It also serves the screen's toolbar and drawer menu: the drawer closes on the close-menu
 * broadcast.
 */
public class ErpBaseUserActivity extends ErpBaseActivity {

    /**
     * Replaced on each initNavigationView call and synced again in onPostCreate; stays null on
     * screens without a drawer, so both uses check it.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Closes every open drawer, not only the start one; it only receives broadcasts while the
     * screen is resumed.
     */
    private final BroadcastReceiver mCloseMenuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DrawerLayout drawer = findDrawer();
            if (drawer != null) {
                drawer.closeDrawers();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate runs first so the base sets mContext and the dialog activity; finish()
        // only marks the activity, so a subclass's onCreate keeps running after this returns.
        if (!hasSession()) {
            LoadHelper.openLoginScreen(this);
            finish();
        }
    }

    /**
     * True while a session with the server is stored.
     */
    protected boolean hasSession() {
        return !ValueHelper.isEmpty(ErpService.getInstance().getSession().getSessionId());
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            // Matches the toggle's icon to the drawer state restored with the views.
            mDrawerToggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BroadcastUtil.registerCloseMenuReceiver(this, mCloseMenuReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering on every pause pairs with the register in onResume, so the receiver is
        // never left registered twice.
        BroadcastUtil.unRegisterReceiver(this, mCloseMenuReceiver);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findDrawer();
        // Back first closes an open start drawer, and only a press with the drawer shut reaches
        // the base handling.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    /**
     * The screen's toolbar: the layout's {@code toolbar} view, else the one the window's action
     * bar is drawn with. Null when the screen has neither.
     */
    @Nullable
    public Toolbar getToolBar() {
        View view = findViewById(R.id.toolbar);
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        // Fallback for screens whose action bar comes from the window decor rather than the
        // layout.
        View decor = findViewById(androidx.appcompat.R.id.action_bar);
        if (decor instanceof Toolbar) {
            return (Toolbar) decor;
        }
        return null;
    }

    /**
     * Sets up the navigation of the action bar: a drawer toggle when the layout has a drawer,
     * otherwise nothing more than the title.
     */
    public void initNavigationView() {
        DrawerLayout drawer = findDrawer();
        if (drawer == null) {
            return;
        }
        // Removing the previous toggle keeps repeated calls from stacking drawer listeners.
        if (mDrawerToggle != null) {
            drawer.removeDrawerListener(mDrawerToggle);
        }
        Toolbar toolbar = getToolBar();
        // setSupportActionBar is skipped when an action bar already exists, because appcompat
        // rejects a toolbar on a window that already supplies one.
        if (toolbar != null && getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // With a toolbar the toggle drives the toolbar's navigation icon; without one it uses the
        // action bar's home button.
        mDrawerToggle = toolbar != null
                ? new ActionBarDrawerToggle(this, drawer, toolbar, R.string.erp_drawer_open, R.string.erp_drawer_close)
                : new ActionBarDrawerToggle(this, drawer, R.string.erp_drawer_open, R.string.erp_drawer_close);
        drawer.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
    }

    /**
     * Refreshes the lists shown in the drawer menu after the menus were loaded again.
     */
    public void notifyDrawerAdapter() {
        DrawerLayout drawer = findDrawer();
        if (drawer != null) {
            notifyAdapters(drawer);
        }
    }

    private static void notifyAdapters(View view) {
        // Only BaseAdapter instances are notified for AdapterViews; other adapter types are left
        // as they are.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        } else if (view instanceof RecyclerView) {
            RecyclerView.Adapter<?> adapter = ((RecyclerView) view).getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // Not an else branch: AdapterView and RecyclerView are ViewGroups too, so their child
        // views are walked as well.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                notifyAdapters(group.getChildAt(i));
            }
        }
    }

    @Nullable
    private DrawerLayout findDrawer() {
        // The search starts at the content view, so only drawers in the screen's own layout are
        // found.
        View content = findViewById(android.R.id.content);
        return content != null ? findDrawer(content) : null;
    }

    @Nullable
    private static DrawerLayout findDrawer(View view) {
        if (view instanceof DrawerLayout) {
            return (DrawerLayout) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth-first, so the first drawer met in child order wins; with two sibling
                // drawers the later one is never returned.
                DrawerLayout found = findDrawer(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
