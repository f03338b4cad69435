/*
 * Supplies screen 460663's answers to AudioActivity: string and array resource ids, the playlist
 * folder, and manager access through static calls on Audio460663_PlaylistManager. That manager
 * names some of its methods differently, such as getCurrentPlaylist, getActionPrefix and
 * buildLoadIntent. Each factory hook returns a new object bound to this activity and, where one is
 * given, to a single item.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460663: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460663 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460663_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460663_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460663_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460663_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460663_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        // A relative folder named after the screen; it differs from the other screens only in its
        // first segment.
        return "Audio460663/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460663_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // These are static accessors with no activity argument, so the current playlist is held by
        // the manager rather than by this instance.
        return Audio460663_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460663_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460663_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460663_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio460663_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460663_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        // Each busy check passes this activity to the manager method of the same name.
        return Audio460663_PlaylistManager.isSaving(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460663_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        return new Audio460663_StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        // Unlike the stream listener, this one never touches lastBadHtml and fills the dialog
        // fields directly.
        return new Audio460663_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new Audio460663_TrackInfoDefaultsTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460663_TrackInfoErrorTask(this);
    }
}
