/*
 * Shows the download progress of one song from a shared list and starts or resumes that download.
 * `create` stores the list and index in static fields, which `onCreateDialog` reads to pick the
 * song. It then either shows the progress of a running task or builds a new download task.
 * Progress arrives as `MusicDownloadProcessEvent` posts on the EventBus, and
 * `onMusicDownloadEvent` forwards only those for the selected song to `updateProcess`. The dialog
 * is registered on the bus from `onCreate` until `onDestroyView`, so events only reach it in that
 * window.
 */
package app.jamendo;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ToolsApplication;
import app.audio.playing.AudioService;
import app.audio.song.Song;
import app.radio.lanlevan.R;
import app.util.IconUtil;
import app.util.LogUtil;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.liulishuo.okdownload.DownloadTask;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MusicDownloadingDialog extends DialogFragment {
    /**
     * Static, so every `create` call replaces the list and index that any instance's
     * `onCreateDialog` and event filter will read.
     */
    public static List<Song> songs;
    public static int position;

    private MaterialDialog materialDialog;
    private ProgressBar connectingProgressBar;
    private NumberProgressBar numberProgressBar;
    private TextView downloadTip;
    private ImageView downloadIcon;

    private DownloadTask downloadTask;
    private Song downloadingSong;

    /**
     * Set only when a -2 (failed) progress value is shown.
     */
    private boolean downloadFailed;

    @NonNull
    public static MusicDownloadingDialog create() {
        // With a null song the list stays empty, so `onCreateDialog` finds index 0 out of range,
        // keeps the bare title and starts no download.
        return create((Song) null);
    }

    @NonNull
    public static MusicDownloadingDialog create(@Nullable Song song) {
        List<Song> songs = new ArrayList<>();
        if (song != null) {
            songs.add(song);
        }
        return create(songs, 0);
    }

    @NonNull
    public static MusicDownloadingDialog create(List<Song> songs, int position) {
        MusicDownloadingDialog.songs = songs;
        MusicDownloadingDialog.position = position;
        MusicDownloadingDialog dialog = new MusicDownloadingDialog();
        // Arguments stay empty because the song data travels through the static fields instead.
        dialog.setArguments(new Bundle());
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.log("download song onCreate:");
        // Registers before the dialog is built, so the progress event posted by `downloadSong`
        // inside `onCreateDialog` already reaches this instance.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        LogUtil.log("download song onDestroyView:");
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = "Downloading: ";
        // Checking the range first keeps the default title when the index is past the end, for
        // example index 0 on an empty list.
        if (songs != null && position < songs.size()) {
            downloadingSong = songs.get(position);
            title = "Downloading: " + downloadingSong.name;
        }
        // `cancelable(false)` and `canceledOnTouchOutside(false)` mean the buttons are the only
        // way to close the dialog. Play starts `AudioService` if it is not running (without
        // calling `playTrack`), or else plays the list from the stored index. Delete stops the
        // task, drops the song from the persisted queue, deletes its file and posts a queue
        // update. Cancel just dismisses and leaves the download running.
        materialDialog = new MaterialDialog.Builder(getActivity()).title(title).customView(R.layout.music_downloading, false).positiveText(R.string.action_play).negativeText(R.string.delete).neutralText(android.R.string.cancel).cancelable(false).canceledOnTouchOutside(false).onPositive((dialog, which) -> {
            AudioService service = AudioService.sInstance;
            if (service == null) {
                getActivity().startService(new Intent(getActivity(), AudioService.class));
            } else {
                service.playTrack(songs, position);
            }
        }).onNegative((dialog, which) -> {
            LogUtil.log("download delete");
            JamendoUtil.stopTask(downloadingSong);
            ToolsApplication.appPref.downloadingQueue.remove(downloadingSong);
            JamendoUtil.deleteDownloadedSong(downloadingSong);
            EventBus.getDefault().post(new DownloadQueueUpdateEvent(downloadingSong));
        }).onNeutral((dialog, which) -> {
            LogUtil.log("download cancel");
            dialog.dismiss();
        }).build();
        connectingProgressBar = (ProgressBar) materialDialog.findViewById(R.id.connecting_progress_bar);
        downloadIcon = (ImageView) materialDialog.findViewById(R.id.download_icon);
        downloadTip = (TextView) materialDialog.findViewById(R.id.download_tip);
        numberProgressBar = (NumberProgressBar) materialDialog.findViewById(R.id.number_progress_bar);
        // Progress values are percentages, so the bar runs from 0 to 100.
        numberProgressBar.setMax(100);
        if (songs != null && (position < songs.size())) {
            // A queued song is resumed only if its stored copy exists, has not failed (process is
            // not -2) and still has a live task in `downloadTaskMap`; then only its last progress
            // is shown. Otherwise the stored copy is downloaded again, and a null copy makes
            // `downloadSong` return without doing anything.
            if (ToolsApplication.appPref.downloadingQueue.contains(downloadingSong)) {
                Song queuedSong = ToolsApplication.appPref.getDownloadingTrack(downloadingSong);
                if (queuedSong != null && queuedSong.process != -2 && JamendoUtil.downloadTaskMap.containsKey(downloadingSong)) {
                    updateProcess(queuedSong.process);
                } else {
                    downloadSong(queuedSong);
                }
            } else {
                downloadSong(downloadingSong);
            }
        }
        return materialDialog;
    }

    private void downloadSong(Song song) {
        if (song == null) {
            return;
        }
        LogUtil.log("download song:" + song.downloadUrl);
        // The file is named after the song's `idStr` in the music directory. Callbacks run on the
        // UI thread at most every 30 ms. `setPassIfAlreadyCompleted(false)` makes the task
        // download again even when a completed file already exists.
        downloadTask = new DownloadTask.Builder(song.downloadUrl, JamendoUtil.getMusicDownloadDir()).setFilename(song.idStr).setAutoCallbackToUIThread(true).setMinIntervalMillisCallbackProcess(30).setPassIfAlreadyCompleted(false).build();
        downloadTask.enqueue(new MusicDownloadListener(song));
        // -1 marks the song as connecting until the listener reports real progress.
        song.process = -1;
        // Registers the task under the song so a later `onCreateDialog` can find it through
        // `downloadTaskMap` and show progress instead of starting over.
        JamendoUtil.addTask(song, downloadTask);
        if (!ToolsApplication.appPref.downloadingQueue.contains(song)) {
            // New downloads go to the head of the queue; a song already queued keeps its place and
            // no queue event is sent.
            ToolsApplication.appPref.downloadingQueue.add(0, song);
            EventBus.getDefault().post(new DownloadQueueUpdateEvent(song));
        }
        // Posts the -1 state so this dialog (through `onMusicDownloadEvent`) and any other
        // subscriber show "Connecting..." at once.
        EventBus.getDefault().post(new MusicDownloadProcessEvent(song, song.process));
    }

    private String downloadSongHttp(Song song) {
        File file = ToolsApplication.getInstance().getFileStreamPath(song.idStr);
        LogUtil.log("download song:" + song.downloadUrl);
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(song.downloadUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = urlConnection.getInputStream();
                int contentLength = urlConnection.getContentLength();
                LogUtil.log("download song total:" + contentLength);
                if (!file.exists()) {
                    file.createNewFile();
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int nRead = 0;
                int total = 0;
                while ((nRead = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, nRead);
                    total += nRead;
                    LogUtil.log("download song total:" + contentLength + " downloaded:" + total);
                }
                byte[] audio = bytes.toByteArray();
                bytes.close();
                in.close();
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(audio);
                fos.flush();
                fos.close();
                return null;
            } else {
                LogUtil.log("download song wrong response code:" + urlConnection.getResponseCode());
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private boolean isDownloadingSong(Song song) {
        if (songs != null && (position < songs.size())) {
            // Uses `Song.equals`, so a song from an event matches when it is equal to the selected
            // one, not only when it is the same object.
            return songs.get(position).equals(song);
        }
        return false;
    }

    // process: 0-100 percent, -1 connecting, -2 failed
    private void updateProcess(int process) {
        // Negative states are drawn as an empty bar. For example, -1 gives bar 0 with
        // "Connecting...", 45 gives bar 45 with "Downloading...", and 0 gives bar 0 but leaves the
        // text as it was, since no branch matches 0.
        numberProgressBar.setProgress(process < 0 ? 0 : process);
        if (process == 100) {
            downloadTip.setText("Complete");
            materialDialog.getActionButton(DialogAction.POSITIVE).setText(R.string.action_play);
            downloadIcon.setImageDrawable(IconUtil.icon(ToolsApplication.getInstance(), GoogleMaterial.Icon.gmd_check, ToolsApplication.appPref.accentColor, 60));
            // Hides the spinner and shows the check icon in its place.
            connectingProgressBar.setVisibility(View.GONE);
            downloadIcon.setVisibility(View.VISIBLE);
        } else if (process > 0) {
            downloadTip.setText("Downloading...");
        } else if (process == -1) {
            downloadTip.setText("Connecting...");
        } else if (process == -2) {
            LogUtil.log("download song Fail:");
            downloadFailed = true;
            downloadTip.setText("Download failed, please check your internet, and try later");
            materialDialog.getActionButton(DialogAction.POSITIVE).setText(R.string.action_play);
            downloadIcon.setImageDrawable(IconUtil.icon(ToolsApplication.getInstance(), GoogleMaterial.Icon.gmd_error, ToolsApplication.appPref.accentColor, 60));
            // Swaps the spinner for the error icon in the same way as on completion.
            connectingProgressBar.setVisibility(View.GONE);
            downloadIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * `MAIN` delivers on the UI thread, which the view updates in `updateProcess` require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicDownloadEvent(MusicDownloadProcessEvent event) {
        LogUtil.log("download song onMusicDownloadEvent:");
        // Other songs' progress is ignored, so several downloads can post events without changing
        // this dialog.
        if (isDownloadingSong(event.song)) {
            updateProcess(event.process);
        }
    }
}
