/*
 * Base for a segment selection screen. Once the view exists, it asks AppboxMarketingUtilsAsync for
 * the user's segments, with this fragment as the callback. It stores the returned list and hands
 * the model to the subclass through onLoadSegments, or null if the load failed. Subclasses call
 * onClickSend, which sends a model built from the stored list and reports the outcome through
 * onPostSend, or onClickCancel, which ends in onPostCancel. Appear and disappear tracking events
 * come from onResume and onPause and are skipped around configuration changes.
 */
package jp.quavalor.appbox.marketing.sdk.baseui.fragment

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import jp.quavalor.appbox.core.sdk.AppboxCoreUtil
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback
import jp.quavalor.appbox.core.sdk.model.AppboxError
import jp.quavalor.appbox.core.sdk.tracking.AppboxTrackEventMarketing
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUtilsAsync
import jp.quavalor.appbox.marketing.sdk.data.AppboxSegmentModel

/**
 * セグメント選択画面のベースFragment。
 */
abstract class AppboxMarketingBaseSegmentFragment : Fragment(), AppboxAsyncCallback<AppboxSegmentModel> {
    /**
     * Holds the activity's configuration-change flags captured in onPause. A nonzero value means
     * the pause came from a configuration change, so both onPause and the next onResume skip their
     * tracking event. It starts at 0, so the first resume is tracked.
     */
    private var changingConfigurations: Int = 0

    /**
     * 選択されたセグメント情報。
     */
    private var segments: List<AppboxSegmentModel.Segment> = emptyList()

    /**
     * Returns the list stored by the last successful load. It is empty until onComplete has run,
     * and a failed load leaves it unchanged.
     */
    protected fun getSegments(): List<AppboxSegmentModel.Segment> {
        return segments
    }

    // region Lifecycle
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation, so a recreated view loads the segments again.
        requestSegments()
    }

    override fun onPause() {
        super.onPause()
        // If no activity is attached, the value from the previous pause is kept. Only a stored 0
        // sends the disappear event.
        val activity = this.getActivity()
        if (activity != null) {
            changingConfigurations = activity.getChangingConfigurations()
        }
        if (changingConfigurations == 0) {
            AppboxTrackEventMarketing.segmentConfirmDisappear(requireContext())
        }
    }

    override fun onResume() {
        super.onResume()
        if (changingConfigurations == 0) {
            AppboxTrackEventMarketing.segmentConfirmAppear(requireContext())
        }
    }

    /**
     * ユーザーのセグメント情報を取得します。
     */
    private fun requestSegments() {
        AppboxMarketingUtilsAsync.getUserSegmentsAsModel(requireContext(), this)
    }

    /**
     * セグメント情報の取得成功時に呼び出されます。
     */
    override fun onComplete(result: AppboxSegmentModel) {
        AppboxCoreUtil.runOnUiThread(
            object : Runnable {
                override fun run() {
                    // The fragment may be detached by the time the reply arrives. In that case the
                    // result is dropped, segments keeps its old value and onLoadSegments is not
                    // called.
                    if (this@AppboxMarketingBaseSegmentFragment.getContext() == null) {
                        return
                    }
                    // Stored before onLoadSegments runs, so a subclass calling getSegments inside
                    // it already sees the new list.
                    this@AppboxMarketingBaseSegmentFragment.segments = result.segments
                    this@AppboxMarketingBaseSegmentFragment.onLoadSegments(result)
                }
            })
    }

    /**
     * セグメント情報の取得失敗時に呼び出されます。
     */
    override fun onError(error: AppboxError?) {
        AppboxCoreUtil.runOnUiThread(
            object : Runnable {
                override fun run() {
                    if (this@AppboxMarketingBaseSegmentFragment.getContext() == null) {
                        return
                    }
                    // Null tells the subclass that the load failed. The previously stored segments
                    // are left as they were.
                    this@AppboxMarketingBaseSegmentFragment.onLoadSegments(null)
                }
            })
    }

    /**
     * 選択可能なセグメント情報を適用します。
     * @param segmentModel ユーザーが選択できるセグメント情報。取得に失敗した場合は null。
     */
    abstract fun onLoadSegments(segmentModel: AppboxSegmentModel?)

    abstract fun onPostCancel()

    abstract fun onPostSend(isSuccess: Boolean)

    /**
     * 「選択された項目をAPIに送信して」ボタンが押された際の処理を実装します。
     */
    protected fun onClickSend() {
        AppboxTrackEventMarketing.segmentConfirmSend(requireContext())

        // Built from the stored list, which is empty if no load has succeeded yet.
        val segmentModel: AppboxSegmentModel = AppboxSegmentModel(segments)
        AppboxMarketingUtilsAsync.setUserSegment(requireContext(), segmentModel.createSelectedValueMap(),
            object : AppboxAsyncCallback<Boolean> {
                /**
                 * クライアントAPIリクエスト後に呼び出されます。
                 *
                 * @param result APIリクエストに成功した旨を渡します。
                 */
                override fun onComplete(result: Boolean) {
                    AppboxCoreUtil.runOnUiThread(
                        object : Runnable {
                            override fun run() {
                                // Passes the API's boolean through unchanged. An error below maps
                                // to false, so subclasses handle every outcome in onPostSend.
                                onPostSend(result)
                            }
                        })
                }

                /**
                 * クライアントAPIリクエスト後に呼び出されます。
                 *
                 * @param error APIリクエストエラーしたことを渡します。
                 */
                override fun onError(error: AppboxError?) {
                    AppboxCoreUtil.runOnUiThread(
                        object : Runnable {
                            override fun run() {
                                onPostSend(false)
                            }
                        }
                    )
                }
            })
    }

    /**
     * 「キャンセル」ボタンが押された際の処理を実装します。
     */
    protected fun onClickCancel() {
        // The cancel event is tracked before the subclass's cancel handling runs.
        AppboxTrackEventMarketing.segmentConfirmCancel(requireContext())
        onPostCancel()
    }

    // endregion
}
