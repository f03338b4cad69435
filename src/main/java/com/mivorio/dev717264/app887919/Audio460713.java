/*
 * Configures AudioActivity for playlist screen 460713, answering each hook with one delegation.
 * Fixed ids name the title and track arrays, and the playlist folder is a fixed relative path.
 * Playlist, progress and status queries call static methods of Audio460713_PlaylistManager. The
 * four factories return Audio460713ResultListener, Audio460713TrackInfoListener,
 * Audio460713ClearTrackInfoTask and Audio460713ErrorToastTask, each constructed with this
 * activity.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460713: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460713 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460713_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460713_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460713_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460713_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460713_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        // The folder path names this screen, so it differs from every other screen's folder in the
        // package.
        return "Audio460713/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // The hooks hand back the manager's Class object and otherwise use only its static
        // methods; no manager instance is created here.
        return Audio460713_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // Reads and writes of the current playlist both go through the manager, so this activity
        // stores no playlist itself.
        return Audio460713_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460713_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        // For this screen the prefix is supplied by getPrefix.
        return Audio460713_PlaylistManager.getPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460713_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Loading and saving are answered by ...OrExpanding checks, while expanding alone is
        // answered by isExpanding.
        return Audio460713_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460713_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460713_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460713_PlaylistManager.getStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        // A new stream listener is made for every call and holds this activity and the item it was
        // asked about.
        return new Audio460713ResultListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460713TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        // The defaults and error hooks return Runnables; only the defaults one needs the item.
        return new Audio460713ClearTrackInfoTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460713ErrorToastTask(this);
    }
}
