/*
 * Supplies the 460802 title, track arrays and asset folder to AudioActivity. Its manager hooks go
 * to Audio460802_PlaylistManager, whose shared slot holds the list between the manager's work and
 * the activity's broadcast handling. Each track-info hook returns a new callback bound to this
 * activity and to the chosen item, so a result is always shown against the item it was requested
 * for.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460802: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460802 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460802_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460802_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460802_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460802_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460802_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audio460802/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460802_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // Read after PLAYLIST_LOADED or PLAYLIST_EXPANDED. A null result leaves the shown list as
        // it is.
        return Audio460802_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460802_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460802_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460802_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Counts an expansion as loading too. While either runs, onCreate starts no load, and it
        // restarts only the refresh indicator if an expansion is running.
        return Audio460802_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460802_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        // Counts an expansion as saving, so onStop does not start a save while the manager is
        // still building a list it was asked to save itself.
        return Audio460802_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460802_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        return new Audio460802_TrackInfoLoadListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460802_TrackInfoReadyListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        // Posted by onPrepareDialog when a bundled track's asset cannot be opened.
        return new TrackInfoResetTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460802_TrackInfoErrorTask(this);
    }
}
