/*
 * Runs Google Drive backup and restore of the app database from one screen. The button listeners
 * set syncMode and then either request a Drive sync at once or connect the shared apiClient;
 * onConnected here requests the same sync. From there a chain of ResultCallback objects, each
 * holding this fragment and reading or replacing its apiClient, driveFile, metadata and syncMode
 * fields, ends in a backup or restore task. The instance is retained, so those fields and running
 * work survive rotation. Preferences hold a pending and a confirmed synced time, and a local
 * broadcast receiver turns completion events into the shown time, dialogs or notifications.
 */
package com.torviren.quavero.backup;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.SummaryActivity;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.triggers.NotificationData;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.NetworkUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BackupRestoreFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    static final String TAG = "BackupRestoreFragment";

    /**
     * Epoch milliseconds of the last backup confirmed by a successful Drive completion event; -1,
     * the default every reader uses, means none.
     */
    static final String KEY_SYNCED_TIME = "synced_time";

    /**
     * Modified time of the Drive file, recorded by MetadataCallback and waiting to be copied into
     * KEY_SYNCED_TIME by saveSyncedTime.
     */
    static final String KEY_TEMP_SYNCED_TIME = "temp_synced_time";

    /**
     * Built once in onStart and disconnected in onDestroyView unless the activity is changing
     * configuration; every callback uses this same client.
     */
    GoogleApiClient apiClient;

    /**
     * Application context set in onActivityCreated; it stays null until then, and the click
     * listeners and MetadataCallback read it.
     */
    Context appContext;

    /**
     * The Drive file the current run works on. The query, metadata and create-file steps replace
     * it, and later steps read it to open the file or fetch its metadata.
     */
    DriveFile driveFile;

    Metadata metadata;

    /**
     * MODE_READ_ONLY means restore and MODE_WRITE_ONLY means backup; the click listeners set it
     * before each run, and every step branches on it or passes it to open.
     */
    int syncMode = DriveFile.MODE_READ_ONLY;

    /**
     * Kept so onDestroyView can cancel the backup task when the screen is left for good.
     */
    AsyncTask<Void, Long, Boolean> saveTask;

    AsyncTask<Void, Long, Boolean> loadTask;

    /**
     * The callback objects are created once per fragment and reused for every run, so any state
     * kept in one, such as DownloadContentsCallback's retry flag, is shared across runs.
     */
    ResultCallback<Status> statusCallback = new SyncStatusCallback(this);

    ResultCallback<DriveApi.MetadataBufferResult> queryCallback = new QueryResultCallback(this);

    ResultCallback<DriveResource.MetadataResult> metadataCallback = new MetadataCallback(this);

    ResultCallback<DriveApi.DriveContentsResult> newContentsCallback = new ContentsCallback(this);

    ResultCallback<DriveFolder.DriveFileResult> createFileCallback = new CreateFileCallback(this);

    ResultCallback<DriveApi.DriveContentsResult> downloadContentsCallback = new DownloadContentsCallback(this);

    ResultCallback<Status> connectionStatusCallback = new BackupResultCallback(this);

    /**
     * Passed to open only for restore downloads, to move the progress bar.
     */
    DriveFile.DownloadProgressListener progressListener = new DriveProgressListener(this);

    /**
     * BroadcastReceiver class to handle events methods
     */

    public BroadcastReceiver syncReceiver = new SyncReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered once per fragment instance; the filter admits the completion event from
        // MyDriveEventService and the back-restore event.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver,
            createIntentFilter());
        // Retention keeps apiClient, driveFile and the callbacks when the activity is recreated,
        // which the guards in onStart and onDestroyView rely on.
        setRetainInstance(true);

        AnalyticsTracker.logEvent(getActivity(),
                getString(R.string.screen_backup_restore));

    }


    private IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("back-restore-event");
        intentFilter.addAction("drive-completion-event");
        return intentFilter;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Built only once, because the retained instance keeps the client across restarts. This
        // fragment is passed as both listeners.
        if (apiClient == null) {

            apiClient = new GoogleApiClient.Builder(
                    getActivity())
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener(
                            (GoogleApiClient.OnConnectionFailedListener) this)
                    .build();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_db_backup_retore, container, false);
        // Both listeners get this fragment and drive the flow through its fields.
        v.findViewById(R.id.backup).setOnClickListener(new BackupClickListener(this));
        v.findViewById(R.id.restore).setOnClickListener(new RestoreClickListener(this));

        return v;
    }

    /**
     * Returns the network state; when offline it also shows the Wi-Fi dialog, so callers just
     * stop.
     */
    final boolean checkConnection() {
        boolean connected = NetworkUtils.isConnected(getActivity().getApplicationContext());
        if (!connected) {
            NetworkUtils.showWifiDialog(getActivity());
        }
        return connected;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setFocusableInTouchMode(true);
        // A missing preference reads as -1 and only positive times are shown, so the report text
        // stays as the layout sets it until a backup is confirmed.
        long syncedTime = getPreferences(getActivity().getApplicationContext()).getLong(KEY_SYNCED_TIME,
                -1);
        if (syncedTime > 0) {
            showSyncedTime(view, syncedTime);
        }
    }

    void showSyncedTime(View view, long syncedTime) {
        Date date = new Date(syncedTime);
        // Locale.US keeps English day and month names on every device; the text reads as weekday,
        // month, day, year, then 12-hour time with AM or PM.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM d, yyyy h:mm a", Locale.US);
        String dateText = formatter.format(date);
        TextView report = (TextView) view.findViewById(R.id.report);
        report.setText(dateText);
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // This runs on every view teardown, but configuration changes of this retained fragment
        // keep the client and in-flight tasks running.
        if (!getActivity().isChangingConfigurations()) {
            if (apiClient != null) {
                apiClient.disconnect();
            }
            if (saveTask != null) {
                saveTask.cancel(true);
            }
            if (loadTask != null) {
                loadTask.cancel(true);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.label_backup_restore);
        // The application context is used rather than the activity, so callbacks holding it do not
        // keep a destroyed activity alive.
        appContext = getActivity().getApplicationContext();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the resolution started in onConnectionFailed; other codes are
        // ignored.
        switch (requestCode) {
            case 1:
                // Called after user is authorized.
                if (resultCode == Activity.RESULT_OK) {
                    // Retries the connection once the user has resolved the problem; success lands
                    // in onConnected, which restarts the chain with the current syncMode.
                    apiClient.connect();
                } else {
                    // Any other result cancels the run, so the progress dialog from the click is
                    // removed.
                    dismissProgress();
                }
                break;
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // request a Drive sync, then query for the backup file
        showProgress(syncMode);
        Drive.DriveApi.requestSync(apiClient).setResultCallback(statusCallback);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Called whenever the API client fails to connect.
        Log.i(TAG, "GoogleApiClient connection failed: " + result.toString());
        // When result.hasResolution() is false, only the error dialog is shown and no resolution is tried.
        // Otherwise the resolution uses request code 1, which onActivityResult handles.
        if (!result.hasResolution()) {
            // show the localized error dialog.
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), getActivity(), 0).show();
            // No resolution will follow, so the progress dialog started by the click is removed
            // here.
            dismissProgress();
            return;
        }
        try {
            // The resolution activity returns to BackupRestoreActivity, which passes the result to
            // this fragment's onActivityResult.
            result.startResolutionForResult(getActivity(), 1);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Exception while starting resolution activity", e);
            dismissProgress();
        }
    }

    /**
     * Promotes the pending time to confirmed with a synchronous commit; if no pending time exists,
     * -1 is written, which the display code ignores.
     */
    final void saveSyncedTime(Context context) {
        SharedPreferences prefs = getPreferences(context);
        long time = prefs.getLong(KEY_TEMP_SYNCED_TIME, -1);
        prefs.edit().putLong(KEY_SYNCED_TIME, time).commit();
    }

    /**
     * True only when both times exist and match. For example, both set to 1000 gives true, while a
     * confirmed 1000 with a pending 2000 from a newer metadata read gives false.
     */
    final boolean isSynced(Context context) {
        SharedPreferences prefs = getPreferences(context);
        long syncedTime = prefs.getLong(KEY_SYNCED_TIME, -1);
        long tempSyncedTime = prefs.getLong(KEY_TEMP_SYNCED_TIME, -1);
        return (syncedTime != -1 && tempSyncedTime != -1 && syncedTime
                == tempSyncedTime);
    }

    final long getSyncedTime(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getLong(KEY_SYNCED_TIME, -1);
    }

    /**
     * Default shared preferences, so each caller sees the same store whichever context it passes.
     */
    SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns false whenever the check fails. A problem accepted by isUserRecoverableError gets
     * the library dialog (request code 9000); any other problem, or a null dialog, falls through
     * to the app's error dialog.
     */
    final boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(),
                        9000);
                if (dialog != null) {
                    dialog.show();
                    return false;
                }
            }
            Log.i(TAG, "This device is not supported.");
            showErrorDialog(R.string.play_services_error, R.string.play_services_error_msg);
            return false;
        }
        return true;
    }


    /**
     * Keeps at most one result dialog on screen by dismissing any previous one first. State loss
     * is allowed so this works after the activity has saved its state.
     */
    private void dismissDialog() {
        ResultDialogFragment prevFrag = ResultDialogFragment.findByTag(getFragmentManager());
        if (prevFrag != null) {
            prevFrag.dismissAllowingStateLoss();
        }
    }

    void showErrorDialog(int title, int msg) {
        showDialog(title, msg, false);
    }

    /**
     * Only with retry is this fragment set as the dialog's target, under request code 2.
     */
    void showDialog(int title, int msg, boolean retry) {
        dismissDialog();
        ResultDialogFragment fragment = ResultDialogFragment.newInstance(title, msg);
        if (retry) {
            fragment.setTargetFragment(this, 2);
        }
        fragment.showDialog(getFragmentManager());
    }

    /**
     * Reuses a progress dialog that is already showing and only changes its text, so repeated
     * calls along the chain never stack dialogs. Any value other than the two modes, such as -1,
     * shows the accessing-Drive label.
     */
    public void showProgress(int syncMode) {
        FragmentManager manager = getFragmentManager();
        ProgressDialogFragment fragment = ProgressDialogFragment.findByTag(manager);
        if (fragment == null) {
            ProgressDialogFragment progressDialogFragment;
            switch (syncMode) {
                case DriveFile.MODE_READ_ONLY:
                    progressDialogFragment = ProgressDialogFragment.newInstance(R.string
                            .label_downloading);
                    break;
                case DriveFile.MODE_WRITE_ONLY:
                    progressDialogFragment = ProgressDialogFragment.newInstance(R.string
                            .label_copying_data);
                    break;
                default:
                    // connecting to Google Drive
                    progressDialogFragment = ProgressDialogFragment.newInstance(R.string
                            .label_accessing_google_drive);
                    break;
            }
            progressDialogFragment.showDialog(manager);
        } else {
            // The dialog is already showing, so only update its message.
            switch (syncMode) {
                case DriveFile.MODE_READ_ONLY:
                    fragment.setMessage(getString(R.string.label_downloading));
                    break;
                case DriveFile.MODE_WRITE_ONLY:
                    fragment.setMessage(getString(R.string.label_copying_data));
                    break;
                default:
                    // connecting to Google Drive
                    fragment.setMessage(getString(R.string.label_accessing_google_drive));
                    break;
            }
        }
    }

    /**
     * Does nothing when no progress dialog is found, so every failure path can call it
     * unconditionally.
     */
    final void dismissProgress() {
        ProgressDialogFragment fragment = ProgressDialogFragment.findByTag(getFragmentManager());
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
    }


    /**
     * Builds an auto-cancelling notification with default sound, vibration and lights. It has a
     * tap action only when stackBuilder is non-null, and posting with an id already shown replaces
     * that notification.
     */
    public static void showNotification(int id, Context context, NotificationData notificationData,
                                        TaskStackBuilder stackBuilder) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(notificationData.title)
                .setTicker(notificationData.text)
                .setContentText(notificationData.text)
                .setSmallIcon(R.drawable.ic_notif_small)
                .setAutoCancel(true);
        if (stackBuilder != null) {
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
        }
        Notification notif = mBuilder.build();
        notif.defaults = Notification.DEFAULT_ALL;
        mNotificationManager.notify(id, notif);
    }

    /**
     * Tapping opens SummaryActivity through a task stack; the id comes from hashing TAG, the same
     * argument SyncReceiver passes for its notifications.
     */
    public static void showRestoreNotification(Context context) {
        Intent resultIntent = new Intent(context, SummaryActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder
                .create(context);
        stackBuilder.addNextIntent(resultIntent);

        NotificationData notificationData = new NotificationData(null, "Data restore",
                "Restore successfully from Drive", null, null);
        showNotification(MiscUtils.hashOf(new Object[]{TAG}), context, notificationData, stackBuilder);
    }
}
