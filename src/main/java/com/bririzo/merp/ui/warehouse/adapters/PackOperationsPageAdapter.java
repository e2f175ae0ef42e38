/*
 * Supplies the tab pages for a picking wave: a details page first, then a to-do page only when the
 * wave is not done, then a done page. Page titles are kept in a second list with the same indexes
 * as the fragments. instantiateItem swaps each stored fragment for the instance
 * FragmentPagerAdapter actually returns, which may be one the FragmentManager already holds. This
 * way, later refreshData and onScan calls reach the fragments on screen. Both operation pages get
 * the same PagerActivity callback object; only the boolean passed to them differs.
 */
package com.bririzo.merp.ui.warehouse.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.ui.util.NewBaseFragment;
import com.bririzo.merp.ui.warehouse.framents.PackOperationsFragment;
import com.bririzo.merp.ui.warehouse.framents.PickingWaveDetailsMainFragment;
import com.bririzo.merp.ui.warehouse.framents.StockPickingDetailsFragment;
import com.bririzo.merp.ui.warehouse.model.PackOperation;
import com.bririzo.merp.ui.warehouse.model.StockPackageLevel;
import com.bririzo.merp.ui.warehouse.model.StockPicking;
import com.bririzo.merp.ui.warehouse.model.StockPickingType;
import com.bririzo.merp.ui.warehouse.model.StockPickingWave;
import com.bririzo.merp.ui.warehouse.model.Warehouse;
import com.bririzo.merp.ui.warehouse.util.ListType;

import java.util.ArrayList;
import java.util.List;

// Extends FragmentPagerAdapter
public class PackOperationsPageAdapter extends FragmentPagerAdapter {

    // A collection of page fragments
    private final ArrayList<NewBaseFragment> mPageFragments = new ArrayList<>();
    /**
     * When true, the to-do page is left out, so the pages are details and done only.
     */
    private final boolean mDone;
    /**
     * When null, refreshData does nothing.
     */
    private final StockPickingWave mBatch;

    /**
     * Callbacks the host activity provides; the constructor hands it to each
     * PackOperationsFragment page.
     */
    public interface PagerActivity {

        Warehouse getWarehouse();

        void openItem(PackOperation move, StockPackageLevel packageLevel);

        StockPickingType getPickingType();

        StockPicking getPicking(ErpId pickingId);

        int getToDoQty();

        String getReferencesString();

        List<StockMoveAdapter.ListItem> getOperationsToPick();

        String getScheduledDateString();

        boolean transferFragmentPickingNoteWasClosed();
        
        void startTransfer();

        List<StockMoveAdapter.ListItem> getDoneOperations();

        String getOperationTypeString();

        String getDocumentsString();

        void reloadData();

        void setPicking(StockPicking picking);

        ErpId getWaveId();

        boolean isEnableOverFlow();

        boolean getIsLastLineToProcess();
    }

    // A collection of page titles
    private final ArrayList<String> mPageTitles = new ArrayList<>();

    /**
     * A wave that is not done gives 3 pages (details, to-do, done); a done one gives 2 (details,
     * done). Titles are added in the same order so the indexes line up.
     */
    public PackOperationsPageAdapter(Context context, boolean done, FragmentManager fm, StockPickingWave batch, PagerActivity pagerActivity, ListType listType) {
        super(fm);
        mDone = done;
        mPageTitles.add(context.getString(R.string.title_details));
        mBatch = batch;
        mPageFragments.add(PickingWaveDetailsMainFragment.newInstance(batch, batch.getState(), batch.getResponsibleString(), listType));
        if (!done) {
            mPageTitles.add(context.getString(R.string.title_todo_move));
            mPageFragments.add(PackOperationsFragment.newInstance(pagerActivity, true));
        }

        mPageTitles.add(context.getString(R.string.done));
        mPageFragments.add(PackOperationsFragment.newInstance(pagerActivity, false));
    }

    @Override
    public NewBaseFragment getItem(int position) {
        return mPageFragments.get(position);
    }

    @Override
    public int getCount() {
        return mPageFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mPageTitles.get(position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The returned fragment replaces the one built in the constructor at the same index, so
        // the casts in refreshData act on live pages.
        NewBaseFragment page = (NewBaseFragment) super.instantiateItem(container, position);
        mPageFragments.set(position, page);
        return page;
    }

    @Override
    public long getItemId(int position) {
        // Using the position as id holds because the page set is fixed once the constructor
        // finishes.
        return position;
    }

    /**
     * Index 1 is the to-do page when the wave is not done, otherwise the done page. Index 2 exists
     * only when the wave is not done, hence the guard.
     */
    public void refreshData() {
        if (mBatch == null) {
            return;
        }
        ((PickingWaveDetailsMainFragment) mPageFragments.get(0)).refreshUI();
        ((PackOperationsFragment) mPageFragments.get(1)).refreshList();
        if (!mDone) {
            ((PackOperationsFragment) mPageFragments.get(2)).refreshList();
        }
    }

    /**
     * A plain scan goes to the first page, never to an operation list.
     */
    public void onScan(String barcode) {
        onScan(barcode, false);
    }

    /**
     * With the flag set and page 1 a PackOperationsFragment, the barcode goes there and stops.
     * Otherwise it goes to page 0 only when that page is a StockPickingDetailsFragment; in every
     * other case it is dropped.
     */
    public void onScan(String barcode, boolean isNeedForPackOperation){
        if(isNeedForPackOperation && mPageFragments != null && mPageFragments.size() > 0 && mPageFragments.get(1) instanceof PackOperationsFragment) {
            ((PackOperationsFragment) mPageFragments.get(1)).onScan(barcode);
            return;
        }
        if(mPageFragments != null && mPageFragments.size() > 0 && mPageFragments.get(0) instanceof StockPickingDetailsFragment) {
            ((StockPickingDetailsFragment) mPageFragments.get(0)).onScan(barcode);
        }
    }
}
