/*
 * Fills AudioActivity's hooks for one screen with resource ids, a playlist folder path and
 * Audio460571_PlaylistManager as the manager class. The playlist, action prefix, busy checks and
 * status are static calls on that manager, and the checks are passed this activity. The four
 * factories build the objects that handle fetched metadata, a stream result, the no-metadata case
 * and a failure.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460571: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460571 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460571_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460571_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460571_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460571_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460571_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audio460571/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460571_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // getCurrentPlaylist and setCurrentPlaylist are static calls on the manager class, and
        // this activity keeps no copy.
        return Audio460571_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460571_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460571_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460571_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Loading maps to isLoadingOrExpanding and saving to isSavingOrExpanding, while expanding
        // has its own isExpanding call.
        return Audio460571_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460571_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460571_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460571_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        // Builds Audio460571_TrackLoadCallback, which stores a failed lookup's uri in lastBadHtml
        // before showing the result.
        return new Audio460571_TrackLoadCallback(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460571_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        // Builds the runnable that fills only title and description and blanks artist, album, year
        // and shoutcast.
        return new Audio460571_ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460571_TrackInfoErrorRunnable(this);
    }
}
