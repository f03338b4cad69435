/*
 * Fills in the per-screen hooks of AudioActivity: resource ids for the title and track arrays and
 * a playlist folder. It also forwards calls to static methods of Audio460595_PlaylistManager for
 * the playlist, action prefix, load intent and busy state. The base class drives the flow and asks
 * these hooks. Each track-info lookup gets a new listener or runnable from the factory methods,
 * bound to this activity and, except for the error task, to the item.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460595: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460595 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460595_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460595_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460595_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460595_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460595_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audio460595/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460595_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio460595_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460595_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460595_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460595_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Loading is answered by isLoadingOrExpanding rather than isLoading, while
        // isManagerExpanding below asks isExpanding alone.
        return Audio460595_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460595_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        // Saving likewise goes through isSavingOrExpanding.
        return Audio460595_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        // This manager's status method is getStatus, and its result is returned unchanged.
        return Audio460595_PlaylistManager.getStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        // Each call returns a new listener tied to the given item, so a failure records only that
        // item's uri.
        return new Audio460595_StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460595_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new Audio460595_TrackInfoDefaultsTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460595_TrackInfoErrorTask(this);
    }
}
