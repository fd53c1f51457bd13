/*
 * Lets the user choose which location sources to use, offering only those whose feature flag is
 * on, and stores the choice as a location-mode string. On attach it builds an ordered key-to-title
 * map, then decodes the stored mode into a checked array aligned with that map. The dialog shows
 * the titles, and each toggle writes back into the array. OK encodes the array and saves it
 * asynchronously; Cancel discards the edits.
 */
package jp.quavalor.appbox.marketing.sdk.baseui.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import androidx.fragment.app.DialogFragment
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback
import jp.quavalor.appbox.core.sdk.model.AppboxError
import jp.quavalor.appbox.marketing.sdk.AppboxSettingUtils
import jp.quavalor.appbox.marketing.sdk.common.FeatureFlags
import jp.quavalor.appbox.marketing.sdk.common.SdkInfo

abstract class AppboxMarketingBaseLocationSourceDialogFragment : DialogFragment() {

    /**
     * Insertion-ordered, so dialog row i, checkedSources[i] and the i-th key all mean the same
     * source; keys are lowercased provider enum names.
     */
    private var sourceTitles: Map<String, String> = LinkedHashMap()
    /**
     * Mutated in place by the multi-choice callback; same length as sourceTitles after onAttach.
     */
    private var checkedSources: BooleanArray = BooleanArray(0)

    abstract val titleResId: Int

    abstract val locationSourceTitleIdFused: Int
    abstract val locationSourceTitleIdWifi: Int
    abstract val locationSourceTitleIdBluetooth: Int

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Must run before decoding, since the decoded array follows the map's keys and order.
        sourceTitles = buildSourceTitles()
        checkedSources = decodeCheckedSources()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        return AlertDialog.Builder(context)
            .setTitle(titleResId)
            .setMultiChoiceItems(
                getSourceTitleArray(),
                checkedSources,
            ) { _, which, isChecked ->
                setSourceChecked(which, isChecked)
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                saveLocationSources()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .create()
    }

    private fun buildSourceTitles(): Map<String, String> {

        val sourceTitle = LinkedHashMap<String, String>()

        // Order is fused, wifi, bluetooth; a disabled source gets no row, so later rows shift down
        // an index.
        if (FeatureFlags.isFusedLocationEnabled(context)) {
            sourceTitle[SdkInfo.LocationProvider.FUSED.name.lowercase()] = getString(locationSourceTitleIdFused)
        }

        if (FeatureFlags.isWifiLocationEnabled(context)) {
            sourceTitle[SdkInfo.LocationProvider.WIFI.name.lowercase()] = getString(locationSourceTitleIdWifi)
        }

        if (FeatureFlags.isBluetoothLocationEnabled(context)) {
            sourceTitle[SdkInfo.LocationProvider.BLUETOOTH.name.lowercase()] = getString(locationSourceTitleIdBluetooth)
        }

        return sourceTitle
    }

    private fun setSourceChecked(index: Int, checked: Boolean) {
        checkedSources[index] = checked
    }

    /**
     * True for an empty array, so with no offered sources the saved value is "all".
     */
    private fun allChecked(checkedSources: BooleanArray): Boolean {
        for (bool in checkedSources) {
            if (!bool) {
                return false
            }
        }
        return true
    }

    private fun getSourceTitleArray(): Array<CharSequence> {
        return sourceTitles.values.toTypedArray<CharSequence>()
    }

    /**
     * Example: keys fused, wifi, bluetooth checked true, false, true give "|fused|bluetooth|"; all
     * checked gives "all"; none checked gives "||". The outer bars make every key a whole segment.
     */
    private fun encodeCheckedSources(): String {

        return if (allChecked(checkedSources)) {
            "all"
        } else {
            val sources = ArrayList<String>()
            sourceTitles.keys.forEachIndexed { i, s ->
                if (checkedSources[i]) {
                    sources.add(s)
                }
            }
            "|" + TextUtils.join("|", sources) + "|"
        }
    }

    /**
     * Inverse of encode. "all" checks every offered source. Otherwise a key is checked when it is
     * one of the "|"-separated segments: "|fused|bluetooth|" splits to "", "fused", "bluetooth",
     * "", checking fused and bluetooth but not wifi. Stored keys no longer offered are dropped.
     */
    private fun decodeCheckedSources(): BooleanArray {

        val list = ArrayList<Boolean>()
        val locationMode = AppboxSettingUtils.getLocationMode(context)

        if ("all" == locationMode) {
            for ((_, _) in sourceTitles) {
                list.add(true)
            }
        } else {
            for ((key, _) in sourceTitles) {
                list.add(locationMode.split("|").contains(key))
            }
        }

        return list.toBooleanArray()
    }

    private fun saveLocationSources() {
        // Both outcomes are ignored, so a failed save is not shown to the user.
        AppboxSettingUtils.setLocationSource(requireContext(), encodeCheckedSources(), object : AppboxAsyncCallback<Boolean> {
            override fun onComplete(result: Boolean?) {
                // nop
            }
            override fun onError(e: AppboxError?) {
                // nop
            }
        })
    }
}
