/*
 * Connects AudioActivity's hooks to this screen's title and track array resources, its playlist
 * folder and the static methods of Audio460676_PlaylistManager. No state is kept here, and every
 * playlist, intent and status question goes to the manager on each call. The four factory hooks
 * create callbacks that capture this instance and one AudioItem. Those callbacks fill the
 * activity's trackInfo fields and open or close its dialogs.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460676: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460676 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460676_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460676_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460676_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460676_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460676_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        // A relative path whose first segment is this screen's class name, so it is distinct from
        // the other screens' folders.
        return "Audio460676/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460676_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The current playlist is reached only through static manager calls, not through a field
        // of this activity.
        return Audio460676_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460676_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460676_PlaylistManager.getPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        // On this manager the intent factory is named buildLoadIntent. It still takes the filename
        // and returns the Intent the hook expects.
        return Audio460676_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Loading maps to isLoadingOrExpanding, and expanding is also checked on its own through
        // isExpanding.
        return Audio460676_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460676_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460676_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        // Status comes from getStatus, the method this manager offers for the hook that the other
        // screens serve with readStatus.
        return Audio460676_PlaylistManager.getStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        return new Audio460676_StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460676_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new Audio460676_TrackInfoDefaultsTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460676_TrackInfoErrorTask(this);
    }
}
