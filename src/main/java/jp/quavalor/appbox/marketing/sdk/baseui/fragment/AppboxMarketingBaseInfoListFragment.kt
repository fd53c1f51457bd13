/*
 * Checks for messages once the view exists, and again whenever an in-app update-list broadcast
 * arrives. The result goes to subclasses through onInitialized on the first check and
 * onMessageUpdated on later ones. The receiver is registered in onResume and removed in onPause,
 * so updates are heard only while the fragment is resumed. Appear and disappear tracking events
 * are skipped when the pause comes from a configuration change.
 */
package jp.quavalor.appbox.marketing.sdk.baseui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import jp.quavalor.appbox.core.sdk.AppboxCoreUtil
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback
import jp.quavalor.appbox.core.sdk.model.AppboxError
import jp.quavalor.appbox.core.sdk.tracking.AppboxTrackEventMarketing
import jp.quavalor.appbox.marketing.sdk.manager.MessageAsyncManager

abstract class AppboxMarketingBaseInfoListFragment : Fragment() {

    /**
     * Copied from the activity's changingConfigurations at each pause; non-zero means a
     * configuration change is under way, so that disappear event and this instance's next appear
     * event are not sent. Starts at 0, so the first resume is tracked.
     */
    private var configChanges: Int = 0
    private var receiver: BroadcastReceiver? = null

    abstract fun onInitialized()
    abstract fun onMessageUpdated()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeList(true)
    }

    /**
     * initialize is true only from onViewCreated and false from a broadcast, and picks which hook
     * runs; the Boolean result of hasMessage is not read.
     */
    private fun initializeList(initialize: Boolean) {

        MessageAsyncManager.hasMessage(requireContext(), "listBaseUi", object : AppboxAsyncCallback<Boolean> {

            override fun onComplete(result: Boolean?) {

                AppboxCoreUtil.runOnUiThread {
                    // The callback can arrive after the fragment is detached; a null context means
                    // there is no host, so no hook runs.
                    if (context == null) return@runOnUiThread

                    if (initialize) {
                        onInitialized()
                    } else {
                        onMessageUpdated()
                    }
                }
            }

            // On error only the first check still calls onInitialized so the subclass can set up;
            // a failed broadcast-triggered update is dropped.
            override fun onError(e: AppboxError?) {

                if (initialize) {
                    AppboxCoreUtil.runOnUiThread {
                        if (context == null) return@runOnUiThread

                        onInitialized()
                    }
                }
            }
        })
    }

    override fun onPause() {

        super.onPause()
        activity?.let {
            configChanges = it.changingConfigurations
        }
        if (0 == configChanges) {
            AppboxTrackEventMarketing.listDisappear(requireContext())
        }

        // Pairs with the registration in onResume, so each resume registers exactly one fresh
        // receiver.
        receiver?.let {
            activity?.unregisterReceiver(it)
            receiver = null
        }
    }

    override fun onResume() {
        super.onResume()

        if (0 == configChanges) {
            AppboxTrackEventMarketing.listAppear(requireContext())
        }

        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {

                initializeList(false)
            }
        }.also {
            // From API level TIRAMISU the export flag must be given; RECEIVER_NOT_EXPORTED keeps
            // broadcasts from other apps out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity?.registerReceiver(it, IntentFilter("jp.quavalor.appbox.marketing.sdk.intent.UPDATE_LIST"), Context.RECEIVER_NOT_EXPORTED)
            } else {
                activity?.registerReceiver(it, IntentFilter("jp.quavalor.appbox.marketing.sdk.intent.UPDATE_LIST"))
            }
        }
    }
}
