package com.bririzo.merp.ui.warehouse.util

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.bririzo.merp.R

/**
 * Tells the user that their account lacks the server access rights the warehouse screens need
 * (from v15, read access to `ir.model.fields`). The dialog cannot be dismissed: its only button
 * runs [onConfirm] (the home screen logs out there).
 */
fun showUserAccessErrorDialog(activity: Activity, onConfirm: () -> Unit) {
    if (activity.isFinishing || activity.isDestroyed) {
        return
    }
    AlertDialog.Builder(activity)
        .setTitle(R.string.user_access_error_title)
        .setMessage(R.string.user_access_error_message)
        .setCancelable(false)
        .setPositiveButton(R.string.ok) { dialog, _ ->
            dialog.dismiss()
            onConfirm()
        }
        .show()
}
