/*
 * Configures the shared AudioActivity screen for one playlist. Overrides return fixed R ids, a
 * folder path and a class, or forward to static methods of Audio460653_PlaylistManager, passing
 * this activity where the call takes one. The current playlist goes through getLoadedPlaylist and
 * setLoadedPlaylist. The four factories return a new callback on each call, bound to this activity
 * and, where given, the item.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460653: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460653 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460653_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460653_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460653_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460653_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460653_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        // The path is fixed per screen; the folder name carries this screen's number, so these
        // screens never return the same path.
        return "Audio460653/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460653_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // This static call takes no reference to this activity, so the result does not depend on
        // which instance asks.
        return Audio460653_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460653_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460653_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460653_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Loading is answered by isLoadingOrExpanding and saving by isSavingOrExpanding, each
        // given this activity.
        return Audio460653_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460653_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460653_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460653_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        return new Audio460653_AudioLoadCallback(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460653_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        // Returns a new ResetTrackRunnable for this item each time.
        return new ResetTrackRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460653_TrackInfoErrorRunnable(this);
    }
}
