/*
 * Binds AudioActivity to the 460756 resources and to Audio460756_PlaylistManager. Each override
 * returns a constant or forwards one static call, so the base class decides when they run. The
 * playlist is read and written through the manager's shared-playlist methods, and the four
 * factories return one new callback or runnable per call, each built with this activity and, where
 * given, the item.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460756: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460756 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460756_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460756_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460756_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460756_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460756_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        // A relative folder name returned unchanged on every call.
        return "Audio460756/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460756_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio460756_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460756_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        // The prefix comes from the manager's getKeyPrefix.
        return Audio460756_PlaylistManager.getKeyPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460756_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Loading and saving are each answered by their own single check, and expansion is asked
        // separately.
        return Audio460756_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460756_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460756_PlaylistManager.isSaving(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460756_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        // Each factory returns a new instance per call, built with this activity and, except the
        // error runnable, the given item.
        return new AudioTrackResultListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new AudioTrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new AudioTrackFallbackRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        // The error runnable is built with this activity only.
        return new AudioTrackErrorRunnable(this);
    }
}
