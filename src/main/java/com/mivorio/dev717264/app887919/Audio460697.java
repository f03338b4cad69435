/*
 * Configures AudioActivity for screen 460697 by supplying resource ids for the title and the four
 * track arrays, a playlist folder, and calls into the static Audio460697_PlaylistManager. The
 * playlist overrides read and replace the manager's current playlist, and the loading, expanding
 * and saving queries each pass this activity to the manager. Track-info handling is delegated to
 * helper classes built on demand, and these classes use genre, comment and uri fields rather than
 * year and Shoutcast.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460697: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460697 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460697_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460697_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460697_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460697_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460697_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        // Same folder pattern as the other screens: the class name, then playlist_1.
        return "Audio460697/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460697_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // Both playlist accessors call static manager methods that take no activity argument.
        return Audio460697_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460697_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460697_PlaylistManager.getPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        // Here the manager method is createLoadIntent; the filename is passed through unchanged
        // with this activity.
        return Audio460697_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio460697_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460697_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460697_PlaylistManager.isSaving(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460697_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        // Each call creates a new listener tied to the given item, so overlapping lookups do not
        // share an item.
        return new Audio460697_StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460697_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        // Only the defaults task takes the item, since it copies the item's title and uri; the
        // error task needs just the activity.
        return new Audio460697_TrackInfoDefaultsTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460697_TrackInfoErrorTask(this);
    }
}
