/*
 * Hooks screen 460737 into AudioActivity. Each getter returns one resource id, folder name or
 * class, and each manager method forwards to a static call on Audio460737_PlaylistManager. No
 * state is kept here, and AudioActivity decides when these hooks run. The four factories create
 * per-item callbacks for the stream lookup, the track lookup, the fallback view and the failure
 * toast.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460737: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460737 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460737_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460737_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460737_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460737_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460737_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audio460737/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460737_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The static getter means the playlist belongs to the manager class and is shared across
        // activity instances.
        return Audio460737_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460737_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        // This screen's prefix comes from getPrefix.
        return Audio460737_PlaylistManager.getPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460737_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Loading, expanding and saving each map to their own manager query here, not to combined
        // ones.
        return Audio460737_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460737_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460737_PlaylistManager.isSaving(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        // Status is read through readStatus with this activity as the Context.
        return Audio460737_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        // Each call creates a new listener that keeps this activity and the given item.
        return new Audio460737_StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460737_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new Audio460737_TrackInfoDefaultsTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460737_TrackInfoErrorTask(this);
    }
}
