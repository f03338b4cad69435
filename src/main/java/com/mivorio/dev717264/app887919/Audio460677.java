/*
 * Provides AudioActivity with this screen's title and track array resource ids and its playlist
 * folder. Playlist state, load intents and manager status are forwarded to static
 * Audio460677_PlaylistManager methods. This class stores nothing, so every answer is computed on
 * each call. The four factory hooks build callbacks tied to this instance and one AudioItem. Those
 * callbacks write the trackInfo fields and switch dialogs on this activity.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460677: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460677 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460677_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460677_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460677_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460677_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460677_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        // A relative path whose first segment is this screen's class name, so it is distinct from
        // the other screens' folders.
        return "Audio460677/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460677_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The current playlist is read and set only through static manager calls.
        return Audio460677_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460677_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        // The prefix comes from getExtraPrefix on this manager, which serves the same hook as
        // getPrefix or getActionPrefix on the other screens.
        return Audio460677_PlaylistManager.getExtraPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        // On this manager the intent factory is named newLoadIntent. It takes the filename and
        // returns the Intent for that load.
        return Audio460677_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Loading maps to isLoadingOrExpanding, while isManagerExpanding calls isExpanding
        // separately.
        return Audio460677_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460677_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460677_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460677_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        return new Audio460677_StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460677_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new Audio460677_TrackInfoDefaultsTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460677_TrackInfoErrorTask(this);
    }
}
