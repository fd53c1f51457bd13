/*
 * Base for the screen that picks a value for one segment. It tracks appear and disappear events
 * with that segment's keyId and skips pauses caused by configuration changes through a static
 * flag. Subclasses supply the segment through getSegment, which is called on each such pause and
 * resume.
 */
package jp.quavalor.appbox.marketing.sdk.baseui;

import jp.quavalor.appbox.core.sdk.tracking.AppboxTrackEventMarketing;
import jp.quavalor.appbox.marketing.sdk.data.AppboxSegmentModel;

/**
 * セグメント選択画面クラス。
 */
public abstract class AppboxBaseSegmentSelectActivity extends AppboxActivity {

    private static int changingConfigs = 0;

    /**
     * セグメントを取得します。
     * @return セグメント
     */
    protected abstract AppboxSegmentModel.Segment getSegment();

    @Override
    protected void onPause() {
        super.onPause();

        changingConfigs = getChangingConfigurations();
        if (changingConfigs == 0) {
            // getSegment must return a segment here and in onResume, because keyId is read from it
            // directly.
            AppboxTrackEventMarketing.segmentSelectDisappear(getApplicationContext(),
                    getSegment().keyId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        if (changingConfigs == 0) {
            AppboxTrackEventMarketing.segmentSelectAppear(getApplicationContext(),
                    getSegment().keyId);
        }
    }
}
