/*
 * Handles a finished-download broadcast and, when the id matches the one stored in Prefs and the
 * download succeeded, opens the downloaded file with the package installer. The context from
 * onReceive is kept in a field so that installApk can start the install activity.
 */
package com.brilera.fireplace.broadcast;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.brilera.fireplace.prefs.Prefs;

/**
 * Receiver check downloadManager whether completed.
 */
public class downloadReceiver extends BroadcastReceiver {

    Context context ;

    public downloadReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // installApk relies on this field, so it may only run after this assignment.
        this.context = context ;

        // A missing extra reads as 0, which matches only if Prefs also returns 0.
        long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        if ( Prefs.getDownloadId(context) == reference){
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(Prefs.getDownloadId(context));
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor c = dm.query(query);
            // If no row matches, nothing is installed, but the cursor is still closed below.
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                    String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    // The local filename is a plain path, so a file scheme is prefixed to build
                    // the URI.
                    Uri uri = Uri.parse("file://" + uriString);
                    installApk(uri);
                }
            }
            c.close();
        }
    }

    private void installApk(Uri apkUri) {
        Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(apkUri, "application/vnd.android.package-archive");

        // Required because the activity is started from a receiver's context rather than from an
        // activity.
        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(promptInstall);
    }
}
