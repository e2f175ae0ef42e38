package com.bririzo.merp.ui.widgets.binary.view;

import android.view.View;

/**
 * Told when the value of a binary field editor changes (picked image, photo, drawing).
 */
public interface BinaryChangedListener {

    /**
     * @param view the editor whose value changed
     */
    void valueChanged(View view);
}
