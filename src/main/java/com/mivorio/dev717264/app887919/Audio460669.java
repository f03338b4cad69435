/*
 * Adapts AudioActivity to screen 460669. Title and track data come from this screen's resource
 * ids, and the playlist folder is a fixed relative path. Playlist state, prefix, load intent and
 * busy flags all come from static methods of Audio460669_PlaylistManager. The factory hooks return
 * new objects on each request, and each keeps a reference to this activity.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460669: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460669 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460669_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460669_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460669_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460669_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460669_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audio460669/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460669_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // No activity is passed, so the result is the same whichever instance of this screen asks.
        return Audio460669_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460669_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460669_PlaylistManager.getPrefsPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        // The filename is passed through unchanged together with this activity.
        return Audio460669_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio460669_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460669_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        // Loading, expanding and saving are three separate manager calls here, each given this
        // activity.
        return Audio460669_PlaylistManager.isSaving(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460669_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        return new Audio460669_StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460669_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        // The defaults task fills dialog 2 from the item alone, while the error task only closes
        // dialog 3 and shows a toast.
        return new Audio460669_TrackInfoDefaultsTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460669_TrackInfoErrorTask(this);
    }
}
