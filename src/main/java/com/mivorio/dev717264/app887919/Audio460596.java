/*
 * Binds AudioActivity to this screen's resources and to Audio460596_PlaylistManager. Every
 * override is a one-line return of a constant resource id or folder, or a forward to a static
 * manager method. The base class's order of calls therefore decides when the playlist is loaded,
 * checked or saved. The four factory methods return new track-info callbacks holding this activity
 * and, apart from the error task, the item.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;

/**
 * Audio playlist screen 460596: AudioActivity with its own title, tracks, PlaylistManager and
 * track-info callbacks.
 */
public class Audio460596 extends AudioActivity {

    @Override
    protected int getTitleId() {
        return R.string.Audio460596_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio460596_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio460596_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio460596_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio460596_track_types;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audio460596/playlist_1";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio460596_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The playlist is read and written through the manager's static getPlaylist and
        // setPlaylist, not kept in this activity.
        return Audio460596_PlaylistManager.getPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio460596_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio460596_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio460596_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio460596_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio460596_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        // Saving is answered by isSavingOrExpanding, while loading uses the plain isLoading.
        return Audio460596_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio460596_PlaylistManager.readStatus(this);
    }

    @Override
    protected TrackInfoTask.Listener createStreamInfoListener(AudioItem item) {
        // A fresh stream listener per item; it records that item's uri in lastBadHtml when the
        // result is TrackMetadata.empty().
        return new Audio460596_StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoTask.Listener createTrackInfoListener(AudioItem item) {
        return new Audio460596_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoDefaultsTask(AudioItem item) {
        // The defaults task fills title and url from the item and blanks artist, album, genre and
        // comment.
        return new Audio460596_TrackInfoDefaultsTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorTask() {
        return new Audio460596_TrackInfoErrorTask(this);
    }
}
