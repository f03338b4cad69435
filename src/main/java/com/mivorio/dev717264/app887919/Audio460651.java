/*
 * Configures the shared AudioActivity screen for one playlist. Overrides return fixed R ids, a
 * folder path and a class, or forward to static methods of Audio460651_PlaylistManager, passing
 * this activity where the call takes one. No state is kept in this class, so every query goes to
 * the manager at call time. The four factories return a new callback on each call, bound to this
 * activity and, where given, the item.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460651: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460651 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460651_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460651_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460651_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460651_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460651_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        // The path is fixed per screen; the folder name carries this screen's number, so these
        // screens never return the same path.
        return "Audio460651/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460651_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio460651_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460651_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        // The prefix comes from getPrefsPrefix, and nothing here alters it.
        return Audio460651_PlaylistManager.getPrefsPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460651_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        // Each status check passes this activity and is asked again on every call, so nothing is
        // cached.
        return Audio460651_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460651_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio460651_PlaylistManager.isSaving(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460651_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        return new Audio460651_StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        // Each request gets a new listener, so each result is tied to the item it was asked for.
        return new Audio460651_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        return new Audio460651_TrackInfoDefaultsTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460651_TrackInfoErrorTask(this);
    }
}
