package com.bririzo.merp.ui.warehouse.framents;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.warehouse.model.StockPickingType;
import com.bririzo.merp.ui.warehouse.util.StockPickingState;
import com.bririzo.merp.ui.warehouse.views.StockPickingFilter;
import com.bririzo.merp.util.ErpPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the operation types and states of the transfers a list shows. The chosen values are
 * written into the filter given with {@link #setStockPickingFilter(StockPickingFilter)}; "Save as
 * favourite" also stores the filter as the screen's favourite (read again when the screen opens).
 */
public class StockPickingFilterDialogFragment extends DialogFragment {

    /** Favourite filter of the packing screen. */
    public static final int FAVORITE_PACKAGING = 0;
    /** Favourite filter of the operation lists. */
    public static final int FAVORITE_DEFAULT = 1;
    /** Favourite filter of the checking mode. */
    public static final int FAVORITE_CHECKING_MODE = 2;

    private static final StockPickingState[] STATES = {StockPickingState.DRAFT, StockPickingState.WAITING,
            StockPickingState.CONFIRMED, StockPickingState.PARTIALLY_AVAILABLE, StockPickingState.ASSIGNED,
            StockPickingState.DONE, StockPickingState.CANCEL};

    private int mFavoriteKind = FAVORITE_DEFAULT;
    private List<StockPickingType> mPickingTypes = new ArrayList<>();
    private StockPickingFilter mFilter;
    private Runnable mApplyListener;
    private Runnable mDismissListener;

    /**
     * @param packaging    true for the packing screen (its own favourite filter)
     * @param pickingTypes the operation types to choose from
     */
    public static StockPickingFilterDialogFragment newInstance(boolean packaging, List<StockPickingType> pickingTypes) {
        return newInstance(packaging ? FAVORITE_PACKAGING : FAVORITE_DEFAULT, pickingTypes);
    }

    /**
     * @param favoriteKind where "Save as favourite" stores the filter: one of the FAVORITE_ constants
     */
    public static StockPickingFilterDialogFragment newInstance(int favoriteKind, List<StockPickingType> pickingTypes) {
        StockPickingFilterDialogFragment fragment = new StockPickingFilterDialogFragment();
        fragment.mFavoriteKind = favoriteKind;
        fragment.mPickingTypes = pickingTypes != null ? pickingTypes : new ArrayList<>();
        return fragment;
    }

    public void setStockPickingFilter(StockPickingFilter filter) {
        mFilter = filter;
    }

    /**
     * Runs after the filter was changed by Apply or Save as favourite.
     */
    public void setApplyFilterListener(Runnable listener) {
        mApplyListener = listener;
    }

    /**
     * Runs when the dialog closes, whatever the button.
     */
    public void setDismissListener(Runnable listener) {
        mDismissListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (mFilter == null) {
            mFilter = new StockPickingFilter(mPickingTypes);
        }
        final int typeCount = mPickingTypes.size();
        final String[] labels = new String[typeCount + STATES.length];
        final boolean[] checked = new boolean[labels.length];
        for (int i = 0; i < typeCount; i++) {
            StockPickingType type = mPickingTypes.get(i);
            labels[i] = getString(R.string.filter_operation_type_format, type.getDisplayName() != null ? type.getDisplayName() : type.getName());
            checked[i] = mFilter.isSelected(type);
        }
        for (int i = 0; i < STATES.length; i++) {
            labels[typeCount + i] = getString(R.string.filter_state_format, getString(STATES[i].getResource()));
            checked[typeCount + i] = mFilter.hasState(STATES[i]);
        }

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.filter_title)
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.filter_apply, (dialog, which) -> apply(checked, typeCount, false))
                .setNeutralButton(R.string.filter_save_favorite, (dialog, which) -> apply(checked, typeCount, true))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void apply(boolean[] checked, int typeCount, boolean favorite) {
        for (int i = 0; i < typeCount; i++) {
            mFilter.setSelected(mPickingTypes.get(i), checked[i]);
        }
        for (int i = 0; i < STATES.length; i++) {
            if (checked[typeCount + i]) {
                mFilter.addOneState(STATES[i]);
            } else {
                mFilter.removeState(STATES[i]);
            }
        }
        if (favorite && getContext() != null) {
            switch (mFavoriteKind) {
                case FAVORITE_PACKAGING:
                    ErpPreference.setFavoriteFilterPackaging(getContext(), mFilter);
                    break;
                case FAVORITE_CHECKING_MODE:
                    ErpPreference.setFavoriteFilterCheckingMode(getContext(), mFilter);
                    break;
                default:
                    ErpPreference.setFavoriteFilter(getContext(), mFilter);
                    break;
            }
        }
        if (mApplyListener != null) {
            mApplyListener.run();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.run();
        }
    }
}
