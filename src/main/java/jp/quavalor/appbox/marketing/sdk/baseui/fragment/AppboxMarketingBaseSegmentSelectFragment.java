/*
 * Sends segment-select appear and disappear tracking events from the fragment's resume and pause
 * callbacks, keyed by the subclass's getKeyId(); both events are sent only while suppressTracking
 * is zero, its starting value.
 */
package jp.quavalor.appbox.marketing.sdk.baseui.fragment;

import androidx.fragment.app.Fragment;

import jp.quavalor.appbox.core.sdk.tracking.AppboxTrackEventMarketing;

public abstract class AppboxMarketingBaseSegmentSelectFragment extends Fragment {

    public abstract int getKeyId();

    private int suppressTracking = 0;

    @Override
    public void onResume() {
        super.onResume();

        if (suppressTracking == 0) {
            AppboxTrackEventMarketing.segmentSelectAppear(requireContext(), getKeyId());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (suppressTracking == 0) {
            AppboxTrackEventMarketing.segmentSelectDisappear(requireContext(), getKeyId());
        }
    }
}
