/*
 * Shows an About screen as a single ListView of label/value rows, some of which trigger actions
 * when tapped. createAboutItems gathers each value from the server session, preferences, device
 * and build data, and initAdapter binds the result and routes taps by action id. Tapping a row may
 * open a URL, copy text to the clipboard, show a dialog or change the analytics choice. After the
 * analytics choice or the device note changes, the whole list is rebuilt so the shown values
 * refresh. The policy manager field is created as a side effect of building the list, and the
 * key-copy and device-note actions read it afterwards.
 */
package com.bririzo.merp.ui.about.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.bririzo.merp.R
import com.bririzo.merp.enterprise.DeviceUtil
import com.bririzo.merp.enterprise.IPolicyManager
import com.bririzo.merp.enterprise.VentorLicensePreference
import com.bririzo.merp.enterprise.edd.VentorAppService
import com.bririzo.merp.orm.UserService
import com.bririzo.merp.remote.ErpService
import com.bririzo.merp.ui.about.adapters.ActionAdapterItem
import com.bririzo.merp.ui.util.DialogUtil
import com.bririzo.merp.ui.util.simpleadapter.SimpleAdapter
import com.bririzo.merp.util.AnalyticsUtil
import com.bririzo.merp.util.Config
import com.bririzo.merp.util.ErpPreference
import com.bririzo.merp.util.ValueHelper

class AboutMainFragment : Fragment() {

    /**
     * Set in onCreateView, so the layout's root view must itself be a ListView or the cast there
     * throws.
     */
    private var root: ListView? = null
    /**
     * Replaced by a fresh adapter on every initAdapter call, so item lookups in the click listener
     * always match the list currently shown.
     */
    private var adapter: SimpleAdapter<ActionAdapterItem>? = null
    /**
     * Stays null until createAboutItems runs for the first time, and is replaced on each rebuild.
     */
    private var manager: IPolicyManager? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_about_main, container, false).apply {
            root = this as ListView
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here rather than in onCreateView because onCreateView has to assign root first.
        initAdapter()
    }

    /**
     * Can be called repeatedly: each call rebuilds every row, creates a new policy manager and
     * replaces the previous click listener.
     */
    private fun initAdapter() {
        val newAdapter = SimpleAdapter(requireContext(), createAboutItems())
        adapter = newAdapter
        root?.adapter = newAdapter

        root?.setOnItemClickListener { _, _, i, _ ->
            val actionAdapterItem = adapter?.getItem(i)
            // Rows built with NOTHING (0) match no branch, so tapping an info-only row does
            // nothing, and neither does a null item.
            when (actionAdapterItem?.actionId) {
                // The callback rebuilds the list so that the analytics row shows the new choice.
                ABOUT_ENABLE_ANALYTICS -> AnalyticsUtil.shared().askToUseAnalytics(activity, {
                    initAdapter()
                }, false)
                ABOUT_VISIT_WWW -> visitWWW()
                ABOUT_PRIVACY_POLICY -> visitPrivacyPolicy()
                ABOUT_SERIAL -> copySerial()
                ABOUT_KEY -> copyKey()
                ABOUT_DEVICE_NOTE -> openInputDeviceNoteDialog()
                ABOUT_COPY_BUILD_INFO -> copyBuildInfo()
            }
        }
    }

    /**
     * Falls back to looking up companyId in the parallel id and name lists when the session has no
     * name. For example, ids [3, 7], names ["A", "B"] and companyId 7 give "B". The result is null
     * with no session, a zero id, an empty list or no match.
     */
    private val companyName: String?
        get() {
            val session = ErpService.getInstance().session ?: return null
            var companyName = session.companyName
            if (!ValueHelper.isEmpty(companyName)) return companyName
            val allowedCompanyIds = session.allowedCompaniesIds
            val allowedCompanyNames = session.allowedCompanies
            val companyId = session.companyId
            if (companyId == 0L || ValueHelper.isEmpty(allowedCompanyNames) || ValueHelper.isEmpty(
                    allowedCompanyIds
                )
            ) return null
            companyName = null
            for (i in allowedCompanyIds.indices) {
                // Stops if the names list is shorter than the ids list, so a mismatched pair
                // cannot index past its end.
                if (i >= allowedCompanyNames.size) break
                val companyIdItem = allowedCompanyIds[i]
                if (companyIdItem.toLong() == companyId) {
                    companyName = allowedCompanyNames[i]
                    break
                }
            }
            return companyName
        }

    private fun openInputDeviceNoteDialog() {
        DialogUtil.showCreateNewItemDialog(
            requireContext(),
            ErpPreference.getDeviceNote(requireContext())
        )
            .setOkAction { s: String? ->
                ErpPreference.setDeviceNote(requireContext(), s)
                // Sends an empty identifier when the manager has not been created yet.
                VentorAppService.shared().checkSubscriptionStatus(
                    manager?.deviceIdentifier ?: "",
                    VentorLicensePreference.getLicense(requireActivity()),
                    DeviceNoteServiceListener(this)
                )
                // Rebuilds the list so the device-note row shows the saved text.
                initAdapter()
            }
            .setEditTextHint(R.string.device_note)
            .setTitle(R.string.device_note)
            .show()
    }

    private fun visitWWW() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data =
            Uri.parse("https://company.example/about/?utm_source=merp&utm_medium=applink&utm_campaign=aboutmenu")
        // Any failure to launch, such as no app handling ACTION_VIEW, is ignored, and a detached
        // fragment (null activity) also does nothing.
        try {
            activity?.startActivity(intent)
        } catch (ex: Exception) {
        }
    }

    private fun visitPrivacyPolicy() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://app.company.example/legal")
        try {
            activity?.startActivity(intent)
        } catch (ex: Exception) {
        }
    }

    private fun copySerial() {
        // Returns without a toast when there is no activity or no clipboard service.
        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("Serial", DeviceUtil.getSerial(activity)))

        Toast.makeText(activity, "Saved to buffer", Toast.LENGTH_SHORT).show()
    }

    private fun copyKey() {
        // Copies the identifier from the manager created by the most recent list build; it does
        // nothing if no list has been built.
        val manager = manager ?: return
        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(
            ClipData.newPlainText(
                "Key",
                manager.deviceIdentifier
            )
        )

        Toast.makeText(activity, "Saved to buffer", Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds a multi-line summary from the version name, build type, branch, commit and build
     * time; trim drops the trailing newline before copying.
     */
    private fun copyBuildInfo() {
        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        val sb = StringBuilder()
        sb.append(versionName(requireContext()) + " (release)")
        sb.append("\nBranch: develop\n")
        if ("".isNotEmpty()) {
            sb.append("Ticket: \n")
        }
        sb.append("Commit: bea7ec31e473437b431a940ac5c7f825cfc8191f\n")
        sb.append("Built at: 2026-11-16 12:01:17 UTC\n")
        if ("".isNotEmpty()) {
            sb.append("Custom build: \n")
        }

        clipboard.setPrimaryClip(ClipData.newPlainText("Build info", sb.toString().trim()))
        Toast.makeText(activity, R.string.build_info_copied_toast, Toast.LENGTH_SHORT).show()
    }

    /**
     * Row order here is the on-screen order. Calling this also creates and initialises a new
     * policy manager and stores it in the manager field.
     */
    private fun createAboutItems(): List<ActionAdapterItem> {
        val list: MutableList<ActionAdapterItem> = ArrayList()

        //App version

        val version = versionName(requireActivity())

        val license = ErpService.getInstance().customBehavior.name
        // Appends the custom behaviour name in parentheses, so "App 1.2" with name "X" becomes
        // "App 1.2(X)".
        val appVersion = if (!license.isNullOrEmpty()) {
            "$version($license)"
        } else version
        list.add(
            ActionAdapterItem(
                getString(R.string.about_title_version),
                appVersion, NOTHING
            )
        )

        //Odoo version
        var odooInfo = ""
        // Without version info the server text stays empty. With it, the database and user name
        // are filled in only when a user account exists, and are otherwise passed as empty
        // strings.
        val versionInfo = ErpService.getInstance().versionInfo
        if (versionInfo != null) {
            odooInfo =
                getString(R.string.about_odoo_info, versionInfo.prettyName, "", "")

            val account = UserService.getUserAccount(activity)
            if (account != null) {
                odooInfo = getString(
                    R.string.about_odoo_info,
                    versionInfo.prettyName,
                    account.database,
                    account.userName
                )
            }
        }

        // Set company info
        val session = ErpService.getInstance().session
        if (session != null) {
            val company = companyName
            val allowedCompanies = session.allowedCompanies
            val allowedCompaniesString = allowedCompanies?.filterNotNull()?.joinToString(", ").orEmpty()
            val stringBuilder = StringBuilder(odooInfo)
            // The allowed-companies line is added only when a current company name resolved; null
            // entries are dropped, so ["A", null, "B"] reads "A, B".
            if (!company.isNullOrEmpty()) {
                stringBuilder.append("\n")
                stringBuilder.append(getString(R.string.format_company, company))
                if(allowedCompaniesString.isNotEmpty()){
                    stringBuilder.append("\n")
                    stringBuilder.append(getString(R.string.format_allowed_company, allowedCompaniesString))
                }

                odooInfo = stringBuilder.toString()
            }
        }
        val ventorLicenseId = ErpPreference.getLicenseId(requireContext())
        val ventorCustomerId = ErpPreference.getCustomerId(requireContext())
        // The license row appears only when both the license id and the customer id are non-empty.
        if (ventorLicenseId.isNotEmpty()) {
            if (ventorCustomerId.isNotEmpty()) {
                val value = getString(
                    R.string.customer_id_format,
                    ventorCustomerId
                ) +
                        "\n" +
                        getString(
                            R.string.license_id_format,
                            ventorLicenseId
                        )
                list.add(
                    ActionAdapterItem(
                        getString(R.string.license_info),
                        value.trimIndent(),
                        NOTHING
                    )
                )
            }
        }

        val ventorBaseModuleVersion = ErpPreference.getVentorBaseModuleVersion(activity)
        // This line is added even when the server text is empty, in which case the text starts
        // with a newline.
        if (!ventorBaseModuleVersion.isNullOrEmpty() && ErpPreference.getIsVentorBaseModuleInstalled(
                requireActivity()
            )
        ) {
            odooInfo =
                odooInfo + "\n" + getString(R.string.format_ventor_base_module, ventorBaseModuleVersion)
        }

        // This row is always added, even with empty text.
        list.add(
            ActionAdapterItem(
                getString(R.string.about_title_odoo_info),
                odooInfo,
                NOTHING
            )
        )


        //Client about www
        list.add(
            ActionAdapterItem(
                getString(R.string.aboud_title_www),
                getString(R.string.aboud_www_url),
                ABOUT_VISIT_WWW
            )
        )

        list.add(
            ActionAdapterItem(
                getString(R.string.about_title_privacy_policy),
                getString(R.string.about_privacy_policy_url),
                ABOUT_PRIVACY_POLICY
            )
        )

        // The serial is read twice, once for the check and once for the row text.
        if (!ValueHelper.isEmpty(DeviceUtil.getSerial(activity))) {
            list.add(
                ActionAdapterItem(
                    getString(R.string.hardware_serial),
                    DeviceUtil.getSerial(activity),
                    ABOUT_SERIAL
                )
            )
        }
        //Device identifier from the policy manager
        val manager = Config.License.policyManager.createManager()
        manager.init(activity)
        // The !! throws if init leaves the identifier null, so the manager must supply one here.
        val deviceId = manager.deviceIdentifier!!
        // Stored so that copyKey and the device-note dialog use this same manager.
        this.manager = manager
        list.add(
            ActionAdapterItem(
                getString(R.string.device_id_account),
                deviceId,
                ABOUT_KEY
            )
        )

        // Reflects the analytics state at build time, which is why the analytics callback rebuilds
        // the list.
        val analyticsMessageId = if (AnalyticsUtil.shared().isAnalyticsEnabled) {
            R.string.analytics_allowed
        } else R.string.decline
        list.add(
            ActionAdapterItem(
                getString(R.string.aboud_title_analytics),
                getString(analyticsMessageId), ABOUT_ENABLE_ANALYTICS
            )
        )

        list.add(
            ActionAdapterItem(
                getString(R.string.device_note), ErpPreference.getDeviceNote(
                    requireContext()
                ), ABOUT_DEVICE_NOTE
            )
        )

        // A header row with an empty value that only starts the build section; the rows after it
        // hold fixed build values.
        list.add(
            ActionAdapterItem(
                getString(R.string.build_info_header),
                "",
                NOTHING
            )
        )
        list.add(
            ActionAdapterItem(
                getString(R.string.build_info_build_type),
                "release",
                NOTHING
            )
        )
        list.add(
            ActionAdapterItem(
                getString(R.string.build_info_branch),
                "develop",
                NOTHING
            )
        )
        if ("".isNotEmpty()) {
            list.add(
                ActionAdapterItem(
                    getString(R.string.build_info_ticket),
                    "",
                    NOTHING
                )
            )
        }
        list.add(
            ActionAdapterItem(
                getString(R.string.build_info_commit),
                "bea7ec31e473437b431a940ac5c7f825cfc8191f",
                NOTHING
            )
        )
        list.add(
            ActionAdapterItem(
                getString(R.string.build_info_built_at),
                "2026-11-16 12:01:17 UTC",
                NOTHING
            )
        )
        if ("".isNotEmpty()) {
            list.add(
                ActionAdapterItem(
                    getString(R.string.build_info_custom_build),
                    "",
                    NOTHING
                )
            )
        }
        // The only row in the build section that acts when tapped, by copying the summary built in
        // copyBuildInfo.
        list.add(
            ActionAdapterItem(
                getString(R.string.build_info_copy_button),
                "",
                ABOUT_COPY_BUILD_INFO
            )
        )

        return list
    }

    /**
     * The action ids only need to be distinct from each other; NOTHING marks rows that should not
     * react to taps.
     */
    companion object {
        private const val NOTHING = 0
        private const val ABOUT_VISIT_WWW = 3
        private const val ABOUT_ENABLE_ANALYTICS = 5
        private const val ABOUT_SERIAL = 8
        private const val ABOUT_DEVICE_NOTE = 9
        private const val ABOUT_PRIVACY_POLICY = 10
        private const val ABOUT_KEY = 7
        private const val ABOUT_COPY_BUILD_INFO = 11
        @JvmStatic
        fun versionName(context: Context): String {
            var versionName: String
            try {
                val packageInfo = context.packageManager.getPackageInfo(
                    context.packageName,
                    0
                )
                // The !! throws if the package has no versionName; only NameNotFoundException is
                // caught below.
                versionName = packageInfo.versionName!!
            } catch (e: PackageManager.NameNotFoundException) {
                versionName = "not defined"
            }

            return context.getString(R.string.app_name) + " " + versionName
        }
    }
}
