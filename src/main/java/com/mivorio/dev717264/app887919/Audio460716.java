/*
 * Configures AudioActivity for playlist screen 460716 through one-line overrides. The title, track
 * files, titles, descriptions and types come from fixed ids, and the folder is a fixed relative
 * path. Playlist, progress and status calls go to static methods of Audio460716_PlaylistManager.
 * The factories return AudioItemResultListener, AudioItemTrackInfoListener, AudioItemRunnable and
 * Audio460716_TrackInfoErrorRunnable, each built around this activity.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460716: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460716 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460716_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460716_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460716_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460716_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460716_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        // A path that includes this screen's name; the other screens each return their own folder.
        return "Audio460716/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // The manager is handed over as a Class object, and every other manager hook here is a
        // static call.
        return Audio460716_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The current playlist lives behind the manager's static accessors; this class keeps no
        // copy.
        return Audio460716_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460716_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        // This screen's manager names the prefix method getActionPrefix.
        return Audio460716_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460716_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Loading and saving map to ...OrExpanding checks; expanding alone maps to isExpanding.
        return Audio460716_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460716_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460716_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        // The status is fetched through readStatus on every call, not stored in this class.
        return Audio460716_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        // Each request gets a fresh listener carrying this activity and the item.
        return new AudioItemResultListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new AudioItemTrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new AudioItemRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        // The error Runnable takes only the activity, because it reports failure with a toast and
        // needs no item.
        return new Audio460716_TrackInfoErrorRunnable(this);
    }
}
