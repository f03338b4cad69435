/*
 * Binds AudioActivity to the resources and playlist manager of screen 460732. Each override
 * returns one resource id, folder name or class, or forwards to a static method of
 * Audio460732_PlaylistManager. This subclass keeps no state of its own; AudioActivity calls these
 * hooks and drives the flow. The last four methods create per-item objects for the stream lookup,
 * the track lookup, the fallback view and the failure toast.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460732: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460732 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460732_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460732_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460732_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460732_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460732_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        // Relative folder path for this screen's playlist, returned as a fixed string.
        return "Audio460732/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460732_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // Static call with no Context argument, so the playlist is held by the manager class and
        // shared by every instance of this activity.
        return Audio460732_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        // Writes that same class-level playlist that getManagerPlaylist reads back.
        Audio460732_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460732_PlaylistManager.getPreferencesName();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        // Only the intent is built here. Whatever sends or starts it lives outside this class.
        return Audio460732_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // The state checks and the status read pass this activity as the Context.
        return Audio460732_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        // Each of loading, expanding and saving maps to its own manager method on this screen.
        return Audio460732_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460732_PlaylistManager.isSaving(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460732_PlaylistManager.getStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        // Each factory call builds a fresh object bound to this activity and the given item;
        // nothing is cached.
        return new ShowTrackInfoResultListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new TrackInfoDialogListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new ShowBasicTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        // The error task takes no item, since it only closes dialog 3 and shows a toast.
        return new Audio460732_TrackInfoErrorRunnable(this);
    }
}
