/*
 * Runs SDK intents as JobScheduler work. enqueueWorkStart wraps an intent in a JobWorkItem and
 * enqueues it under a job ID read from manifest metadata. Later, onStartJob drains the queued
 * items on a background thread and hands each one to JobIntentDispatcher. Intents with the
 * CHECK_CONDITION action use a separate sub job ID from getSubJobId instead of the main one.
 * onStopJob only logs why the system stopped the job, and enqueueWorkStart logs each enqueue
 * attempt as SUCCESS or FAILURE.
 */
package jp.quavalor.appbox.marketing.sdk;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import jp.quavalor.appbox.marketing.sdk.common.AppboxUtils;
import jp.quavalor.appbox.marketing.sdk.common.PLog;
import jp.quavalor.appbox.marketing.sdk.common.SdkStatus;
import jp.quavalor.appbox.marketing.sdk.manager.JobIntentDispatcher;

public final class AppboxJobService extends JobService {

    /**
     * メタデータ：サブジョブID
     */
    public static final String RES_APPBOX_SUB_JOB_ID = "appbox_sub_job_id";

    /**
     * サブジョブID デフォルト値
     */
    public static final int DEFAULT_APPBOX_SUB_JOB_ID = 9001;

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Work is drained on a new thread so onStartJob can return at once. The job counts as
        // running until jobFinished is called at the end of the loop.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JobWorkItem workItem;
                // dequeueWork returns null once the queue is empty, which ends the loop.
                // completeWork for an item runs only after its dispatch call returns.
                while ((workItem = params.dequeueWork()) != null) {
                    Intent intent = workItem.getIntent();
                    PLog.d("[AppboxJobService] onStartJob()");
                    PLog.i("[AppboxJobService] Intent: " + intent.getAction());
                    // Extras are dumped key by key only in SDK debug mode; getExtras is checked
                    // for null because an intent may carry no extras.
                    if (PLog.isDebugSdk() && intent.getExtras() != null) {
                        for (String key : intent.getExtras().keySet()) {
                            PLog.v(key + ": " + intent.getExtras().get(key));
                        }
                    }

                    // Intentを振り分ける
                    JobIntentDispatcher.dispatch(
                            getBaseContext(),
                            AppboxJobService.class,
                            intent
                    );

                    // タスク完了を通知
                    params.completeWork(workItem);
                }

                // 全てのタスクが完了したら、ジョブ完了を通知
                jobFinished(params, false);
            }
        }).start();

        // Returning true tells the system the work continues on the background thread after this
        // method returns.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        PLog.d("[AppboxJobService] "+ "onStopJob()");

        // Label used when isStopReasonSupported reports that getStopReason cannot be called on
        // this platform.
        String reason = "STOP : REASON_UNKNOWN";
        if (AppboxUtils.isStopReasonSupported()) {
            reason = stopReasonName(params.getStopReason());
        }
        PLog.logger.log(getBaseContext(), null, reason);

        // Returning false asks the system not to reschedule the stopped job.
        return false;
    }

    /**
     * Turns a JobParameters stop reason code into a log label; a code not listed in the switch
     * yields the empty string.
     */
    private String stopReasonName(final int reasonCode) {
        String reason = "";
        switch (reasonCode) {
            case JobParameters.STOP_REASON_UNDEFINED:
                reason = "STOP : REASON_UNDEFINED";
                break;
            case JobParameters.STOP_REASON_CANCELLED_BY_APP:
                reason = "STOP : REASON_CANCELLED_BY_APP";
                break;
            case JobParameters.STOP_REASON_PREEMPT:
                reason = "STOP : REASON_PREEMPT";
                break;
            case JobParameters.STOP_REASON_TIMEOUT:
                reason = "STOP : REASON_TIMEOUT";
                break;
            case JobParameters.STOP_REASON_DEVICE_STATE:
                reason = "STOP : REASON_DEVICE_STATE";
                break;
            case JobParameters.STOP_REASON_CONSTRAINT_BATTERY_NOT_LOW:
                reason = "STOP : REASON_CONSTRAINT_BATTERY_NOT_LOW";
                break;
            case JobParameters.STOP_REASON_CONSTRAINT_CHARGING:
                reason = "STOP : REASON_CONSTRAINT_CHARGING";
                break;
            case JobParameters.STOP_REASON_CONSTRAINT_CONNECTIVITY:
                reason = "STOP : REASON_CONSTRAINT_CONNECTIVITY";
                break;
            case JobParameters.STOP_REASON_CONSTRAINT_DEVICE_IDLE:
                reason = "STOP : REASON_CONSTRAINT_DEVICE_IDLE";
                break;
            case JobParameters.STOP_REASON_CONSTRAINT_STORAGE_NOT_LOW:
                reason = "STOP : REASON_CONSTRAINT_STORAGE_NOT_LOW";
                break;
            case JobParameters.STOP_REASON_BACKGROUND_RESTRICTION:
                reason = "STOP : REASON_BACKGROUND_RESTRICTION";
                break;
            case JobParameters.STOP_REASON_QUOTA:
                reason = "STOP : REASON_QUOTA";
                break;
            case JobParameters.STOP_REASON_APP_STANDBY:
                reason = "STOP : REASON_APP_STANDBY";
                break;
            case JobParameters.STOP_REASON_USER:
                reason = "STOP : REASON_USER";
                break;
            case JobParameters.STOP_REASON_SYSTEM_PROCESSING:
                reason = "STOP : REASON_SYSTEM_PROCESSING";
                break;
            case JobParameters.STOP_REASON_ESTIMATED_APP_LAUNCH_TIME_CHANGED:
                reason = "STOP : REASON_ESTIMATED_APP_LAUNCH_TIME_CHANGED";
                break;

            default:
                break;
        }

        return reason;
    }

    /**
     * Job実行
     *
     * @param context Context
     */
    public static void enqueueWorkStart(@NonNull final Context context, @NonNull final Intent intent) {
        // When the SDK is disabled, the intent is only logged and nothing is scheduled.
        if (SdkStatus.isDisabled(context)) {
            PLog.logger.log(context, "AppboxJobService enqueueWorkStart " + intent.getAction() + " " + intent.getExtras());
            return;
        }

        // The main job ID comes from the appbox_job_id metadata. A value that does not parse falls
        // back to 9000. Integer.parseInt also throws NumberFormatException for null, so a null
        // value takes the same fallback.
        int jobId;
        try {
            // noinspection ConstantConditions
            jobId = Integer.parseInt(AppboxUtils.getMetaDataValue(context, "appbox_job_id"));
        } catch (NumberFormatException ex) {
            PLog.d("[AppboxJobService] JobID value is invalied. Using Default JobID 9000.");
            jobId = 9000;
        }

        // CHECK_CONDITION の場合はサブジョブIDを使う
        int subJobId = getSubJobId(context);
        // Only CHECK_CONDITION intents swap in the sub job ID. For example, with metadata 9000 and
        // 9001, a CHECK_CONDITION intent is enqueued as job 9001 and any other action as 9000.
        if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.action.CHECK_CONDITION")) {
            jobId = subJobId;
        }
        PLog.d("[AppboxJobService] enqueueWork JobID: " + jobId);

        JobInfo.Builder builder =
                new JobInfo.Builder(jobId, new ComponentName(context, AppboxJobService.class));

        // setOverrideDeadline(0) makes the job due immediately. It is set only when
        // isJobDeadlineSupported returns false.
        if (!AppboxUtils.isJobDeadlineSupported()) {
            builder.setOverrideDeadline(0);
        }

        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Stays RESULT_FAILURE when JobScheduler is unsupported, so the case is logged as FAILURE.
        int result = JobScheduler.RESULT_FAILURE;
        // JobScheduler.enqueue appends the work item to an existing job with the same ID instead
        // of replacing it, so several intents can queue under one job.
        if (AppboxUtils.isJobSchedulerSupported()) {
            result = jobScheduler.enqueue(builder.build(), new JobWorkItem(intent));
        }

        // Only RESULT_SUCCESS is logged as SUCCESS; every other result code, including the
        // unsupported case, is logged as FAILURE.
        PLog.logger.log(
                context,
                intent,
                (result == JobScheduler.RESULT_SUCCESS) ? "SUCCESS" : "FAILURE"
        );

        return;
    }

    /**
     * Reads the sub job ID from the RES_APPBOX_SUB_JOB_ID metadata and keeps 9001 when the value
     * is null or not an integer. For example, "abc" gives 9001 and "9500" gives 9500.
     */
    public static int getSubJobId(@NonNull final Context context) {
        int jobId = DEFAULT_APPBOX_SUB_JOB_ID;
        try {
            // noinspection ConstantConditions
            jobId = Integer.parseInt(
                    AppboxUtils.getMetaDataValue(context, AppboxJobService.RES_APPBOX_SUB_JOB_ID)
            );
        } catch (NumberFormatException ex) {
            PLog.d("[AppboxJobService] SubJobID value is invalied. Using Default JobID 9001.");
        }
        return jobId;
    }

}
