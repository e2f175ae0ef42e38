package com.bririzo.merp.ui.about.fragments

import android.content.Context
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.bririzo.merp.R
import com.bririzo.merp.enterprise.VentorLicensePreference
import com.bririzo.merp.enterprise.edd.EddLicensingManager
import com.bririzo.merp.enterprise.edd.response.ActivateLicense

import java.lang.ref.WeakReference

/**
 * Outcome of the licence check that runs after the device note was changed on the about screen.
 * The licence server's answer is stored like any other check (a valid licence keeps the stored
 * key, any other answer clears it), and the result is shown as a toast while the screen is open.
 */
class DeviceNoteServiceListener(fragment: Fragment) : EddLicensingManager.VentorAppServiceListener {

    private val fragmentRef = WeakReference(fragment)
    private val appContext: Context = fragment.requireContext().applicationContext

    /**
     * The licence key the check was sent with.
     */
    private val licenseKey: String = VentorLicensePreference.getLicense(appContext)

    override fun success(response: ActivateLicense) {
        val valid = EddLicensingManager.storeLicenseState(appContext, licenseKey, response)
        val message = if (valid) {
            appContext.getString(R.string.toast_device_note_license_confirmed)
        } else {
            EddLicensingManager.describeRefusal(appContext, response)
        }
        show(message)
    }

    override fun fail(message: String?) {
        // No answer: the stored licence state stays as it is.
        show(if (message.isNullOrEmpty()) appContext.getString(R.string.message_failed_to_load) else message)
    }

    private fun show(message: String) {
        val fragment = fragmentRef.get() ?: return
        val context = fragment.context ?: return
        if (!fragment.isAdded) return
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
