/*
 * Reports analytics events for the startup flow (the splash screen, the forced-update dialog and
 * its buttons, and tutorial pages) through AppboxTrackEvent.track. Every event is tagged with the
 * STARTUP screen type, and each method returns the boolean from track. The three force-update
 * methods build a two-item list of the version and the force flag, convert it with buildParams,
 * and send it. The splash and tutorial events carry no parameters. No state is kept, so the
 * methods can be called in any order.
 */
package jp.quavalor.appbox.marketing.sdk.tracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.quavalor.appbox.marketing.sdk.data.AppboxEventItem;
import jp.quavalor.appbox.marketing.sdk.event.AppboxScreenType;
import jp.quavalor.appbox.marketing.sdk.event.AppboxTrackEvent;

/**
 * SDKの起動時の通知のAppboxTrackEvent
 * Appbox SDK StartupのAppboxTrackEvent
 */
public final class AppboxTrackEventStartup {

    // スプラッシュの表示
    // Splash show
    public static boolean splashAppear(Context context) {
        // Passing null means the splash event is sent without any parameters.
        return AppboxTrackEvent.track(context, "_S.splash.appear", null, AppboxScreenType.STARTUP);
    }

    // 強制アップデートの表示
    // Force update display
    public static boolean forceUpdateAppear(Context context, final String version, final boolean isForceUpdate) {
        final List<AppboxEventItem> event_items = new ArrayList<>();
        event_items.add(new AppboxEventItem("version", version));
        // The boolean is sent as the text "true" or "false" under the key "forceFrag".
        event_items.add(new AppboxEventItem("forceFrag", String.valueOf(isForceUpdate)));

        // buildParams turns the item list into the parameter value that track accepts.
        return AppboxTrackEvent.track(context, "_S.forceUpdate.appear",
                AppboxTrackEvent.buildParams(event_items), AppboxScreenType.STARTUP);
    }

    // 強制アップデートのOKボタンクリック
    // Click the OK button of a forced update
    public static boolean forceUpdateButtonOkClick(Context context, final String version, final boolean isForceUpdate) {
        final List<AppboxEventItem> event_items = new ArrayList<>();
        event_items.add(new AppboxEventItem("version", version));
        event_items.add(new AppboxEventItem("forceFrag", String.valueOf(isForceUpdate)));

        // The payload is the same as for the dialog's appear event; only the event name differs.
        return AppboxTrackEvent.track(context, "_S.forceUpdate.buttonOk.click",
                AppboxTrackEvent.buildParams(event_items), AppboxScreenType.STARTUP);
    }

    // 強制アップデートのSKIPボタンクリック
    // Click the SKIP button forced update
    public static boolean forceUpdateButtonSkipClick(Context context, final String version, final boolean isForceUpdate) {
        final List<AppboxEventItem> event_items = new ArrayList<>();
        event_items.add(new AppboxEventItem("version", version));
        event_items.add(new AppboxEventItem("forceFrag", String.valueOf(isForceUpdate)));

        return AppboxTrackEvent.track(context, "_S.forceUpdate.buttonSkip.click",
                AppboxTrackEvent.buildParams(event_items), AppboxScreenType.STARTUP);
    }

    // チュートリアルページXの表示
    // Display tutorial page X
    public static boolean tutorialPageAppear(Context context, final int page_no) {
        // Locale.US keeps the page number in plain ASCII digits whatever the device locale is; for
        // example, page_no 3 gives "_S.tutorial.page_3.appear".
        return AppboxTrackEvent.track(context, String.format(Locale.US, "_S.tutorial.page_%d.appear", page_no), null, AppboxScreenType.STARTUP);
    }

}
