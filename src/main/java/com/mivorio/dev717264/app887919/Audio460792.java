/*
 * Connects AudioActivity to screen 460792's resources and to Audio460792_PlaylistManager, whose
 * static methods answer every playlist hook. This activity is passed where the manager needs a
 * context. The four track-info hooks each build a new Audio460792_ callback on every call.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460792: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460792 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460792_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460792_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460792_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460792_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460792_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audio460792/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460792_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio460792_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Replaces the manager's current playlist through a static setter, so the value is not kept in
     * this activity.
     */
    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460792_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460792_PlaylistManager.getPrefix();
    }

    /**
     * The load Intent comes from the manager's loadIntent, given this activity and the filename.
     */
    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460792_PlaylistManager.loadIntent(this, filename);
    }

    /**
     * Loading, expanding and saving each map to a separate manager check: isLoading, isExpanding
     * and isSaving.
     */
    @Override
    protected boolean isManagerLoading() {
        return Audio460792_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460792_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460792_PlaylistManager.isSaving(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460792_PlaylistManager.readStatus(this);
    }

    /**
     * The stream listener and the track listener both implement TrackInfoTask.Listener, so a
     * lookup's result goes to whichever one the caller obtained.
     */
    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        return new Audio460792_StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460792_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new Audio460792_TrackInfoDefaultsTask(this, item);
    }

    /**
     * The error task is built from the activity alone.
     */
    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460792_TrackInfoErrorTask(this);
    }
}
