/*
 * Audio460798 screen: supplies AudioActivity with its title, track arrays, playlist folder and
 * Audio460798_PlaylistManager hooks, plus its track-info callbacks. All playlist access, load
 * intents and busy checks go to that manager's static methods, so the current playlist is set and
 * read there rather than in this activity. The callback factories create a new object on every
 * call, bound to this activity and, where given, the item.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460798: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460798 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460798_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460798_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460798_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460798_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460798_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audio460798/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460798_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio460798_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460798_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        // The prefix comes from the manager's getKeyPrefix rather than a literal.
        return Audio460798_PlaylistManager.getKeyPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460798_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Forwards to plain isLoading and isSaving, not the combined loading-or-expanding checks.
        return Audio460798_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460798_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460798_PlaylistManager.isSaving(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460798_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        return new Audio460798_TrackMetadataListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460798_TrackInfoReadyListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        // EmptyTrackInfoRunnable has no screen prefix in its name, but it is still built with this
        // activity and the item.
        return new EmptyTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460798_TrackInfoFailureRunnable(this);
    }
}
