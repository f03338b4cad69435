/*
 * Configures the shared AudioActivity playlist screen for the 460566 track set. The overrides
 * return its resource ids and playlist folder, or forward to Audio460566_PlaylistManager through
 * getCurrentPlaylist, getPrefix, isLoading, isExpanding, isSaving and readStatus. Because the
 * playlist is held through the manager's static accessors, all instances of this screen share it.
 * The create methods return a new listener or runnable per request, bound to this activity and,
 * where needed, to the item.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460566: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460566 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460566_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460566_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460566_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460566_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460566_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        // Named after this screen, so its playlist files stay apart from those of the other Audio
        // screens.
        return "Audio460566/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460566_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // Read through a static manager method, so every instance of this screen works on the same
        // playlist.
        return Audio460566_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460566_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460566_PlaylistManager.getPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460566_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio460566_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460566_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460566_PlaylistManager.isSaving(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460566_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        // A new listener per call keeps each lookup tied to the item that started it.
        return new Audio460566_StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460566_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new Audio460566_TrackInfoDefaultsTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460566_TrackInfoErrorTask(this);
    }
}
