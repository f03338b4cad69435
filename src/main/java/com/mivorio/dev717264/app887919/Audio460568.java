/*
 * Fills AudioActivity's hooks for one screen with string and array resource ids, a playlist folder
 * path and a playlist manager class. Every playlist and status query is a static call on
 * Audio460568_PlaylistManager, and this instance holds none of that state. The last four methods
 * each build a listener or runnable bound to this activity and, where given, one AudioItem. Those
 * objects update the track info fields and dialogs 2 and 3.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460568: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460568 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460568_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460568_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460568_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460568_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460568_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audio460568/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460568_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The playlist is read and set through static calls on the manager class, and this
        // activity keeps no copy of it.
        return Audio460568_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460568_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460568_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460568_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Loading maps to the manager's isBusy and saving maps to isSavingOrExpanding, and each
        // receives this activity.
        return Audio460568_PlaylistManager.isBusy(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460568_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460568_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460568_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        // Builds the listener that stores a failed lookup's uri in lastBadHtml before showing the
        // result.
        return new Audio460568_StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460568_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        // Builds the runnable used when no metadata was fetched, so only title and description get
        // values.
        return new Audio460568_TrackInfoDefaultsTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460568_TrackInfoErrorTask(this);
    }
}
