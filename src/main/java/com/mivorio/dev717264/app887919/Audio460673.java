/*
 * Gives AudioActivity the settings for one playlist screen: resource ids for its title and track
 * arrays, a playlist folder, and playlist state, intent and status calls forwarded to static
 * methods of Audio460673_PlaylistManager. AudioActivity calls these hooks, and this class keeps no
 * fields of its own. The last four hooks create callbacks bound to this instance and one
 * AudioItem. Those callbacks write into this activity's trackInfo fields and show or remove its
 * dialogs.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460673: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460673 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460673_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460673_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460673_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460673_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460673_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        // A relative path whose first segment is this screen's class name, so it differs from
        // every other screen's folder.
        return "Audio460673/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460673_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The current playlist is read and set only through static manager calls, never stored in
        // this activity.
        return Audio460673_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460673_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460673_PlaylistManager.getPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460673_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Loading maps to isLoading here, while the other screens in this package map it to
        // isLoadingOrExpanding.
        return Audio460673_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460673_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        // Saving maps to isSavingOrExpanding, not to a separate saving-only check.
        return Audio460673_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460673_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        // Each call makes a new listener that holds this activity and the given item.
        return new Audio460673_StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460673_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new Audio460673_TrackInfoDefaultsTask(this, item);
    }

    /**
     * The error task needs no item, because it only removes dialog 3 and shows a toast.
     */
    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460673_TrackInfoErrorTask(this);
    }
}
