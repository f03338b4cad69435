/*
 * Audio460799 screen: gives AudioActivity its title, track arrays, playlist folder and
 * Audio460799_PlaylistManager hooks, plus factories for its track-info callbacks. Playlist reads
 * and writes, load intents and busy checks all go to static methods on that manager, so the
 * current playlist lives there and not in this activity. Each factory call builds a new callback
 * bound to this activity and, where one is given, to the item.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460799: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460799 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460799_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460799_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460799_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460799_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460799_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audio460799/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460799_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio460799_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460799_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        // The prefix is taken from the manager's getPrefix rather than written here.
        return Audio460799_PlaylistManager.getPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460799_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Forwards to isLoadingOrExpanding; isManagerSaving likewise forwards to
        // isSavingOrExpanding.
        return Audio460799_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460799_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460799_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460799_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        return new Audio460799_TrackInfoLoadListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460799_TrackInfoReadyListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        // The defaults task is named ShowTrackInfoTask on this screen but fills the same role as
        // the other screens' defaults tasks.
        return new Audio460799_ShowTrackInfoTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460799_TrackInfoErrorTask(this);
    }
}
