/*
 * Configures AudioActivity for playlist screen 460719 with one-line overrides. The title and track
 * arrays are fixed ids, and the playlist folder is a fixed relative path. Playlist access,
 * progress checks and status reads call static methods of Audio460719_PlaylistManager. The four
 * factories create this screen's listeners and Runnables, which share the activity's track-info
 * fields and dialogs 2 and 3.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460719: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460719 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460719_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460719_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460719_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460719_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460719_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        // This folder path carries the screen's name, so it is distinct from the other screens'
        // folders.
        return "Audio460719/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // A Class object is returned here, while every other manager hook calls the manager's
        // static methods.
        return Audio460719_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The current playlist is reached only through the manager, so getter and setter never
        // touch a field of this class.
        return Audio460719_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460719_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        // Here the prefix is provided by getPrefsName.
        return Audio460719_PlaylistManager.getPrefsName();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460719_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Loading and saving delegate to ...OrExpanding methods; isManagerExpanding is the only
        // hook that checks expanding alone.
        return Audio460719_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460719_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460719_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        // The status is read through readStatus each time it is asked for.
        return Audio460719_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        // Every call builds a new listener that holds this activity and the chosen item.
        return new Audio460719_StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460719_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new Audio460719_TrackInfoDefaultsTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        // The error task gets no item, as its only work is closing dialog 3 and showing a toast.
        return new Audio460719_TrackInfoErrorTask(this);
    }
}
