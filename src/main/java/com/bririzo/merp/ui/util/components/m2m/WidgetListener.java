/*
 * Callback a to-many widget uses to ask its host for a rebuild and for click handlers for item
 * records.
 */
package com.bririzo.merp.ui.util.components.m2m;

import android.content.Context;
import android.view.View;

import com.bririzo.merp.remote.dto.response.model.ErpRecord;

public interface WidgetListener {
    void reload();
    View.OnClickListener createItemClickListener(Context context, ErpRecord record);
}
