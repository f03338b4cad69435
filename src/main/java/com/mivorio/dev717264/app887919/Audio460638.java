/*
 * Configures one AudioActivity screen by answering the base class's hooks through constants and
 * static calls on Audio460638_PlaylistManager, and holds no state of its own. The constants are a
 * title id, four track array ids and a fixed playlist folder. The manager supplies the current
 * playlist, the action prefix, the load intent, the busy flags and the status. The four factories
 * return track-info callbacks bound to this activity.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460638: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460638 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460638_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460638_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460638_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460638_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460638_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audio460638/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460638_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The playlist lives in static state on the manager class, so every instance of this
        // screen shares it.
        return Audio460638_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460638_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        // The prefix comes from the manager, so it always matches whatever that class returns.
        return Audio460638_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460638_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Loading is answered by isLoadingOrExpanding rather than a plain isLoading, while
        // isManagerExpanding below still asks isExpanding alone.
        return Audio460638_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460638_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        // Saving is answered in the same combined way, through isSavingOrExpanding.
        return Audio460638_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        // The status is read through the manager with this activity as the Context.
        return Audio460638_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        // Each factory makes a new callback tied to this activity and, where given, the item.
        return new Audio460638_StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460638_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new Audio460638_TrackInfoDefaultsTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460638_TrackInfoErrorTask(this);
    }
}
