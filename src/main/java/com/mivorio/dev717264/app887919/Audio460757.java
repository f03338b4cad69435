/*
 * Binds AudioActivity to the 460757 resources and to Audio460757_PlaylistManager. Every override
 * returns a constant or forwards one static call, and the base class decides the order. The
 * playlist and its prefix come from static manager methods, and the four factories hand back new
 * callbacks or runnables bound to this activity for the lookup result, success, fallback and
 * failure paths.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460757: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460757 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460757_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460757_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460757_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460757_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460757_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audio460757/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460757_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio460757_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460757_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        // The prefix comes from the manager's getPackagePrefix.
        return Audio460757_PlaylistManager.getPackagePrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460757_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Loading is answered by isLoadingOrExpanding, while isManagerExpanding asks isExpanding
        // alone.
        return Audio460757_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460757_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        // Saving also uses a combined saving-or-expanding check.
        return Audio460757_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460757_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        return new TrackMetadataCallback(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        // Audio460757_TrackInfoCallback fills the fields itself, while the stream callback comes
        // from a separate class.
        return new Audio460757_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new Audio460757_ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        // The error runnable takes no item, since it only removes dialog 3 and shows a toast.
        return new Audio460757_TrackInfoErrorRunnable(this);
    }
}
