/*
 * Configures the shared AudioActivity for one playlist screen by returning its own resource ids,
 * playlist folder and manager class. Playlist state and the loading, expanding and saving checks
 * are passed through to static methods of Audio460579_PlaylistManager, with this screen as the
 * argument where a call takes one. The four factory methods at the end build the track info
 * callbacks, each holding this screen and, for three of them, one item, so their results land in
 * this screen's fields and dialogs.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460579: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460579 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460579_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460579_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460579_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460579_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460579_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audio460579/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460579_PlaylistManager.class;
    }

    /**
     * No manager object is made; the playlist is read and written through static calls, so it is
     * not tied to one instance of this screen.
     */
    @Override
    protected Playlist getManagerPlaylist() {
        return Audio460579_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460579_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460579_PlaylistManager.getPreferencesName();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460579_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * Uses the manager's separate isLoading and isSaving, whereas some other screens call
     * isLoadingOrExpanding and isSavingOrExpanding.
     */
    @Override
    protected boolean isManagerLoading() {
        return Audio460579_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460579_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460579_PlaylistManager.isSaving(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460579_PlaylistManager.getStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        return new Audio460579_StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460579_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new Audio460579_TrackInfoDefaultsTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460579_TrackInfoErrorTask(this);
    }
}
