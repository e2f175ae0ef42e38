package com.bririzo.merp.ui.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bririzo.merp.ui.ErpBaseActivity;

/**
 * Base of the app's fragments: keeps the host activity at hand and receives scanned codes.
 */
public class NewBaseFragment extends Fragment {

    /**
     * The host activity while the fragment is attached to one of the app's activities.
     */
    protected ErpBaseActivity mActivity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ErpBaseActivity) {
            mActivity = (ErpBaseActivity) context;
        }
    }

    /**
     * Receives a code scanned while the fragment is shown. Does nothing unless overridden.
     */
    public void onScan(String barcode) {
    }

    /**
     * @return true when the fragment sets the screen title as it is shown; fragments that keep
     * the title of their activity return false.
     */
    public boolean shouldRewriteTitle() {
        return true;
    }

    /**
     * Shows a toast telling that the input or scan did not fit.
     */
    public void showWrongToast(String text) {
        DialogUtil.showWrongToast(getContext(), text);
    }
}
