/*
 * Configures AudioActivity for one playlist screen by answering each of its hooks with a single
 * delegation. Title and track arrays are fixed ids, and the playlist folder is a fixed relative
 * path. Playlist state, loading, saving and status queries go to static methods of
 * Audio460704_PlaylistManager, called with this activity. The last four methods build the
 * listeners and Runnables that receive or replace a track-info lookup, each bound to this activity
 * so it can write its track-info fields and show its dialogs.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460704: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460704 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460704_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460704_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460704_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460704_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460704_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audio460704/playlist_1";
    }

    /**
     * The manager is returned as a Class object, not an instance, while the hooks below call its
     * static methods directly.
     */
    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460704_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The current playlist is read and written through static manager methods, not through a
        // field of this activity.
        return Audio460704_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460704_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460704_PlaylistManager.getPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460704_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // The loading and saving checks call the manager's ...OrExpanding methods, while the
        // expanding check calls isExpanding on its own.
        return Audio460704_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460704_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460704_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460704_PlaylistManager.getStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        // Each call builds a new listener holding this activity and the given item; the stream and
        // track variants are separate classes with different handling.
        return new Audio460704_StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460704_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new Audio460704_TrackInfoDefaultsTask(this, item);
    }

    /**
     * Only the error task is built without an item, since it touches no per-item field.
     */
    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460704_TrackInfoErrorTask(this);
    }
}
