/*
 * Gives AudioActivity the settings of screen 460790: its title and track array resources, its
 * playlist folder, and pass-through calls to Audio460790_PlaylistManager's static methods. Its
 * track-info factories return AudioItemCallback, AudioInfoDialogListener, AudioDialogRunnable and
 * Audio460790_TrackInfoErrorRunnable, each created new on every call and bound to this activity.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460790: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460790 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460790_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460790_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460790_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460790_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460790_track_types;
    }

    /**
     * A fixed relative folder named after the screen, ending in playlist_1.
     */
    @Override
    protected String getPlaylistFolder() {
        return "Audio460790/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460790_PlaylistManager.class;
    }

    /**
     * The current playlist is read and replaced through static manager methods.
     */
    @Override
    protected Playlist getManagerPlaylist() {
        return Audio460790_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460790_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * The prefix comes from getPrefix on this screen's manager.
     */
    @Override
    protected String getManagerPrefix() {
        return Audio460790_PlaylistManager.getPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460790_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * Loading uses the manager's plain isLoading check, while saving uses isSavingOrExpanding.
     */
    @Override
    protected boolean isManagerLoading() {
        return Audio460790_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460790_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460790_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * Status is fetched with getStatus, the name this manager uses where others here use
     * readStatus.
     */
    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460790_PlaylistManager.getStatus(this);
    }

    /**
     * The three item factories hand the requested AudioItem to the new object along with this
     * activity, while the error factory passes only the activity.
     */
    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        return new AudioItemCallback(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new AudioInfoDialogListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new AudioDialogRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460790_TrackInfoErrorRunnable(this);
    }
}
