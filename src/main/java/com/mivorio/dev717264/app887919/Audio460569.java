/*
 * Fills AudioActivity's hooks for one screen with resource ids, a playlist folder path and
 * Audio460569_PlaylistManager as the manager class. The playlist, prefix, busy checks and status
 * are all static calls on that manager, each passed this activity where it takes an argument. The
 * four factories build the objects that handle fetched metadata, a stream result, the no-metadata
 * case and a failure.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460569: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460569 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460569_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460569_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460569_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460569_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460569_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audio460569/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460569_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // getCurrentPlaylist and setCurrentPlaylist are static calls on the manager class, and
        // this activity keeps no copy.
        return Audio460569_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460569_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460569_PlaylistManager.getPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460569_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Loading maps to the manager's isLoading and saving to isSavingOrExpanding, while
        // expanding has its own isExpanding call.
        return Audio460569_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460569_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460569_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460569_PlaylistManager.getStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        // Returns TrackResultListener, the only factory here that does not build an
        // Audio460569-prefixed class.
        return new TrackResultListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        // Builds the listener that copies artist, album and year from fetched metadata and always
        // blanks genre.
        return new Audio460569_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        // Builds the runnable that shows only title and description, with artist, album, year and
        // genre blank.
        return new Audio460569_ShowTrackInfoTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460569_TrackInfoErrorTask(this);
    }
}
