/*
 * Gives AudioActivity the 460806 title, its four track arrays and its asset folder. The list,
 * prefix, load intent and status hooks call Audio460806_PlaylistManager under that manager's own
 * method names. Each track-info request gets a fresh callback that holds this activity and, for
 * the item-based ones, the item chosen in the context menu.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460806: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460806 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460806_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460806_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460806_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460806_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460806_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audio460806/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460806_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // Read after PLAYLIST_LOADED or PLAYLIST_EXPANDED. A null result leaves the shown list
        // unchanged.
        return Audio460806_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460806_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        // Sent as PLAYLIST_MANAGER_PREFIX in the download-and-play intent that AudioActivity
        // builds for a cached track.
        return Audio460806_PlaylistManager.keyPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460806_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Counts an expansion as loading, so onCreate does not request its own load while the
        // manager is still expanding.
        return Audio460806_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460806_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        // Counts an expansion as saving, so onStop skips its save while the manager is still
        // building a list it will save itself.
        return Audio460806_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460806_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        return new Audio460806_StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460806_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new Audio460806_TrackInfoDefaultsTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460806_TrackInfoErrorTask(this);
    }
}
