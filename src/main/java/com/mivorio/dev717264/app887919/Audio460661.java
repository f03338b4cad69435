/*
 * Fills in AudioActivity's hooks for screen 460661. Resource hooks return ids for the title and
 * for the files, titles, descriptions and types arrays. Playlist hooks forward to static methods
 * of Audio460661_PlaylistManager. The four factory hooks build a new listener or runnable on each
 * request, and each one holds this activity so its callback can write the track-info fields and
 * open or close dialogs.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460661: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460661 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460661_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460661_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460661_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460661_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460661_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audio460661/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460661_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The current playlist is held on the manager side and reached through static calls that
        // take no activity, so getting and setting it does not go through this instance.
        return Audio460661_PlaylistManager.getLastPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460661_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460661_PlaylistManager.getPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460661_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // The three busy checks and readManagerStatus pass this activity to the manager as their
        // only argument.
        return Audio460661_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460661_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460661_PlaylistManager.isSaving(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460661_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        // The stream listener records a failed lookup and then hands off to showTrackInfo, while
        // the track-info listener fills dialog 2 itself.
        return new Audio460661_TrackLoadListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460661_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new Audio460661_ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460661_TrackInfoErrorRunnable(this);
    }
}
