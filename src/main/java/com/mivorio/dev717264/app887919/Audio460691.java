/*
 * Binds the shared AudioActivity hooks to playlist 460691. It supplies resource ids for the title
 * and the four track arrays, a relative playlist folder, and wrappers over static methods of
 * Audio460691_PlaylistManager. The playlist is read and written through the manager's static
 * getter and setter. Loading maps to isLoadingOrExpanding and saving to isSavingOrExpanding. The
 * four factories at the end each build a new callback bound to this activity and, where given, one
 * AudioItem. The default-info runnable is TrackInfoRunnable, a class without the Audio460691
 * prefix.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460691: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460691 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460691_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460691_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460691_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460691_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460691_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        // The path is relative and always points to playlist_1 inside the Audio460691 folder.
        return "Audio460691/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460691_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio460691_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460691_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460691_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        // Passes this activity as the context and forwards filename as given.
        return Audio460691_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio460691_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460691_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460691_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        // Each call asks the manager again, and no status is kept here.
        return Audio460691_PlaylistManager.readStatus(this);
    }

    /**
     * The stream and track callbacks are separate types: Audio460691_TrackLoadCallback and
     * Audio460691_TrackInfoCallback.
     */
    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        return new Audio460691_TrackLoadCallback(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460691_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460691_TrackInfoFailureRunnable(this);
    }
}
