/*
 * Configures AudioActivity for one playlist screen by returning the string and array resource ids
 * for its title and its track files, titles, descriptions and types, the folder path
 * Audio460625/playlist_1 and the Audio460625_PlaylistManager class. The class declares no fields,
 * so every playlist question becomes a static call on that manager class, with this activity
 * passed where the call takes an argument: the current playlist, the action prefix, the load
 * intent for a file name, the busy flags and the status. Four per-screen callbacks built here
 * handle track info results; each is bound to this activity, and all but the error task are also
 * bound to the AudioItem concerned.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460625: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460625 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460625_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460625_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460625_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460625_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460625_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audio460625/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460625_PlaylistManager.class;
    }

    /**
     * Playlist reads and writes go to the manager's getLoadedPlaylist and setLoadedPlaylist.
     */
    @Override
    protected Playlist getManagerPlaylist() {
        return Audio460625_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460625_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460625_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460625_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio460625_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460625_PlaylistManager.isExpanding(this);
    }

    /**
     * Saving is answered by isSavingOrExpanding, while loading and expanding use isLoading and
     * isExpanding.
     */
    @Override
    protected boolean isManagerSaving() {
        return Audio460625_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460625_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        return new Audio460625_StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460625_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new Audio460625_TrackInfoDefaultsTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460625_TrackInfoErrorTask(this);
    }
}
