/*
 * Supplies every per-screen value that AudioActivity asks for, so the shared playlist screen runs
 * with the 460801 title, track arrays and asset folder. The manager hooks forward to the static
 * calls of Audio460801_PlaylistManager, which holds the list in a static slot between the
 * manager's work and the activity's broadcast handling. Each track-info hook builds a new callback
 * for each request. The callback is bound to this activity and, where one is given, to the chosen
 * item.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460801: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460801 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460801_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460801_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460801_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460801_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460801_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        // Used as the list's name when it is built or expanded. It is also the folder for opening
        // a bundled track's asset when no list is loaded yet.
        return "Audio460801/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460801_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The static slot that the PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers read the
        // finished list from.
        return Audio460801_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        // AudioActivity writes here right before starting SAVE or EXPAND, because the manager
        // takes the list from this slot and not from the intent.
        Audio460801_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460801_PlaylistManager.getPreferencesName();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460801_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Asks about loading only. While it is true, onCreate waits for the manager's broadcast
        // instead of starting a load of its own.
        return Audio460801_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460801_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460801_PlaylistManager.isSaving(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460801_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        return new Audio460801_StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460801_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new Audio460801_TrackInfoDefaultsTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460801_TrackInfoErrorTask(this);
    }
}
