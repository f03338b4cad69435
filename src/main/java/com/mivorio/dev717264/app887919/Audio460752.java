/*
 * Binds the shared AudioActivity behaviour to one fixed set of resources and to
 * Audio460752_PlaylistManager. Each override returns one constant or delegates one static call, so
 * the base class decides when and in what order they run. The four factory methods give it a new
 * listener or runnable per call for the lookup result, the success, the fallback and the failure
 * paths, each bound to this activity.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460752: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460752 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460752_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460752_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460752_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460752_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460752_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audio460752/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460752_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The playlist comes from a static method on the manager class, not from a field of this
        // activity, and setManagerPlaylist writes it back the same way.
        return Audio460752_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460752_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460752_PlaylistManager.getPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460752_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Loading is answered by isLoadingOrExpanding, while isManagerExpanding asks isExpanding
        // alone.
        return Audio460752_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460752_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        // Saving is likewise answered by a combined saving-or-expanding check.
        return Audio460752_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460752_PlaylistManager.loadStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        // The stream listener only records an empty result and hands off to showTrackInfo, while
        // the track listener fills the fields itself.
        return new Audio460752_StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460752_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new Audio460752_TrackInfoDefaultsTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        // The error task takes no item, because it only removes dialog 3 and shows a toast.
        return new Audio460752_TrackInfoErrorTask(this);
    }
}
