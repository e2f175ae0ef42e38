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
 * The filter and the listeners are not kept when the dialog is re-created: the host finds the
 * restored dialog by its tag and sets them again.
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

    private static final String ARG_FAVORITE_KIND = "ARG_FAVORITE_KIND";
    private static final String ARG_PICKING_TYPES = "ARG_PICKING_TYPES";
    private static final String STATE_CHECKED = "STATE_CHECKED";

    private int mFavoriteKind;
    private List<StockPickingType> mPickingTypes;
    private StockPickingFilter mFilter;
    private Runnable mApplyListener;
    private Runnable mDismissListener;
    private boolean[] mChecked;

    /**
     * @param packaging    true for the packing screen (its own favourite filter)
     * @param pickingTypes the operation types to choose from
     */
    public static StockPickingFilterDialogFragment newInstance(boolean packaging, List<StockPickingType> pickingTypes) {
        return newInstance(packaging ? FAVORITE_PACKAGING : FAVORITE_DEFAULT, pickingTypes);
    }

    /**
     * Both values go in as arguments and are read back in onCreate, so they survive re-creation.
     *
     * @param favoriteKind where "Save as favourite" stores the filter: one of the FAVORITE_ constants
     */
    public static StockPickingFilterDialogFragment newInstance(int favoriteKind, List<StockPickingType> pickingTypes) {
        StockPickingFilterDialogFragment fragment = new StockPickingFilterDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_FAVORITE_KIND, favoriteKind);
        arguments.putSerializable(ARG_PICKING_TYPES, pickingTypes != null ? new ArrayList<>(pickingTypes) : new ArrayList<>());
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFavoriteKind = getArguments().getInt(ARG_FAVORITE_KIND);
        mPickingTypes = (List<StockPickingType>) getArguments().getSerializable(ARG_PICKING_TYPES);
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
        // Ticks changed before the dialog was re-created are kept: the host may give the filter
        // again only after the dialog is built.
        boolean[] ticked = savedInstanceState != null ? savedInstanceState.getBooleanArray(STATE_CHECKED) : null;
        if (ticked != null) {
            System.arraycopy(ticked, 0, checked, 0, checked.length);
        }
        mChecked = checked;

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.filter_title)
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.filter_apply, (dialog, which) -> apply(checked, typeCount, false))
                .setNeutralButton(R.string.filter_save_favorite, (dialog, which) -> apply(checked, typeCount, true))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray(STATE_CHECKED, mChecked);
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
