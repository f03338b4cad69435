/*
 * Runs one parameterised test per launcher entry, building the list from activity_000_classes in
 * the values XML files. Entries that are not Audio plus six digits are skipped, as are screens
 * whose own resource file lists a feed type. Each run opens the screen from the launcher tile and
 * checks that the row count equals its _track_files array. It then taps row 0 and checks the
 * AudioService state, the now-playing text and the playlist id. Screens built on AudioActivity
 * also get a track-info check that needs a registered title tag.
 */
package com.mivorio.dev717264.app887919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mivorio.dev717264.app887919.AudioService.PlaybackState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Every screen entry of the launcher (activity_000_classes) opens from its tile, shows its tracks,
 * and a tap on the first row plays it through the bound AudioService; a screen on AudioActivity
 * also shows that track's info.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /** The AudioNNNNNN entries of activity_000_classes, read from the resource files. */
    @Parameters(name = "{0}")
    public static List<Object[]> entries() throws Exception {
        List<Object[]> entries = new ArrayList<>();
        // The path is relative to the working directory, so the parameters load only when the
        // tests run from the module folder.
        for (File xml : new File("src/main/res/values").listFiles()) {
            NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("string-array");
            for (int i = 0; i < arrays.getLength(); i++) {
                Element array = (Element) arrays.item(i);
                if (!array.getAttribute("name").equals("activity_000_classes"))
                    continue;
                NodeList items = array.getElementsByTagName("item");
                for (int k = 0; k < items.getLength(); k++) {
                    String name = items.item(k).getTextContent().trim();
                    // Expandable playlists (a feed among the tracks) are PlaylistManagerTest's.
                    if (name.matches("Audio\\d{6}") && !new String(Files.readAllBytes(new File(xml.getParentFile(),
                            name.toLowerCase() + ".xml").toPath())).contains("<item>feed</item>"))
                        entries.add(new Object[] { name });
                }
            }
        }
        return entries;
    }

    private final String entry;

    public ScreensTest(String entry) {
        this.entry = entry;
    }

    @Test
    public void opensFromTheLauncherShowsItsTracksAndPlaysTheFirst() throws Exception {
        Phone phone = new Phone();
        Activity screen = phone.open(phone.launcher(), entry);
        Resources res = screen.getResources();
        // Resources are looked up by name built from the entry, such as Audio460555_track_files
        // and Audio460555_track_titles.
        int files = res.getIdentifier(entry + "_track_files", "array", screen.getPackageName());

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // One row per file entry: the adapter must show every track in the array and nothing else.
        assertEquals(res.getStringArray(files).length, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The click reaches the service asynchronously, so deliver() runs before the service state
        // is read.
        phone.deliver();
        assertTrue(phone.audio.isPlaying());
        assertEquals(PlaybackState.Playing, phone.audio.getState());
        String title = res.getStringArray(res.getIdentifier(entry + "_track_titles", "array", screen.getPackageName()))[0];
        assertEquals(title, phone.audio.getNowPlayingText());
        // The playing playlist's id is the screen's class name, tying playback back to the screen
        // that started it.
        assertEquals(screen.getClass().getName(), phone.audio.getPlaylist().id);

        if (screen instanceof AudioActivity) {
            // A screen on AudioActivity shows a bundled track's info through its own tags listener.
            // Robolectric reads no tags from the file: the track's title tag is registered here.
            AudioActivity audioScreen = (AudioActivity) screen;
            // The tag is keyed by the asset path, playlist folder plus the first file name, which
            // must match the source the screen's task opens.
            ShadowMediaMetadataRetriever.addMetadata(phone.asset(audioScreen.getPlaylistFolder() + "/" + res.getStringArray(files)[0]),
                    MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            phone.contextMenu(list.findViewHolderForAdapterPosition(0).itemView, R.string.audio_context_menu_track_info);
            // The info task runs off the main thread; waiting on it and then idling the looper
            // lets its result reach the dialog.
            audioScreen.trackInfoTask.get(20, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
            assertTrue(audioScreen.showingTrackInfo);
            assertEquals(title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        }
    }
}
