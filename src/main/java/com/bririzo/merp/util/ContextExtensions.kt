package com.bririzo.merp.util

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar

/**
 * Resolves a colour attribute of the context's theme (a colour or a colour resource).
 */
@ColorInt
fun Context.getColorFromAttr(@AttrRes attrColor: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attrColor, typedValue, true)
    return if (typedValue.resourceId != 0) {
        ContextCompat.getColor(this, typedValue.resourceId)
    } else {
        typedValue.data
    }
}

/**
 * Shows a short message at the bottom of the activity's content.
 */
fun Activity.showSnackbar(message: String) {
    val root: View = findViewById(android.R.id.content) ?: window.decorView
    Snackbar.make(root, message, Snackbar.LENGTH_LONG).show()
}
