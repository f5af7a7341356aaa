/*
 * Downloads an APK through the system DownloadManager into the app's external Downloads directory
 * and shows a non-cancelable progress dialog. It polls the download every 100 ms on a Timer
 * thread. On success it stops polling and opens the package installer for the file; on failure it
 * shows a toast and stops. downloadAPK must run before checkState, since it sets downloadManager
 * and downloadId, and cancel() is the one place that stops both the timer and the dialog.
 */
package com.calvinex.guangzi.common;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadHelper {
    private Activity mContext;
    private ProgressDialog dialog;
    private DownloadManager downloadManager;
    private long downloadId;
    private Timer timer;

    public DownloadHelper(Activity activity) {
        this.mContext = activity;
    }

    public void downloadAPK(String url, String fileName) {

        File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),"");
        if (file.exists()){
            file.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle("");
        request.setDescription("");
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, fileName);
        downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id is the key for both the status query and getUriForDownloadedFile.
        downloadId = downloadManager.enqueue(request);
        showDialog();
        startTimer();
    }


    private void showDialog() {
        dialog = new ProgressDialog(mContext);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle("");
        dialog.setMax(100);
        // Because the dialog can't be cancelled, only cancel() dismisses it.
        dialog.setCancelable(false);
        dialog.show();
    }


    private void startTimer() {
        timer = new Timer();
        // The first check runs immediately, with a delay of 0, and then every 100 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkState();
            }
        },0,100);
    }


    public void checkState() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        if (c != null && c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // Paused, pending and any other status do nothing, so polling simply carries on.
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    break;
                case DownloadManager.STATUS_RUNNING:
                    //正在下载
                    int total = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int downloaded = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    // For example, 2,500,000 of 10,000,000 bytes gives 25. Before the size is
                    // known, total can be -1, which gives a negative value that updateProgress
                    // ignores.
                    int progress = (int)((float)downloaded / total * 100);
                    updateProgress(progress);
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    //完成
                    cancel();
                    installAPK();
                    break;
                case DownloadManager.STATUS_FAILED:
                    //失败
                    if(mContext != null && !mContext.isFinishing()){
                        // runs on the timer thread, so the toast must go to the UI thread
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext,"",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    cancel();
                    break;
            }

        }
        // The cursor is closed whether or not a row was found.
        if (c != null) {
            c.close();
        }
    }

    private void updateProgress(int progress) {
        Log.e("update",""+progress);

        if(dialog != null && progress > 0 ){
            // Adding the difference to the current value makes the bar land exactly on the new
            // percentage.
            dialog.incrementProgressBy(progress - dialog.getProgress());
        }
    }

    private void installAPK(){
        Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the installer open the download URI, and NEW_TASK is set on the
            // intent before it is started.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.startActivity(intent);
        }

    }

    public void cancel(){
        // Fields are set to null after stopping, so calling this again does nothing.
        if(timer != null ){
            timer.cancel();
            timer = null;
        }
        if(dialog != null && dialog.isShowing()){
            dialog.cancel();
            dialog = null;
        }
    }
}
