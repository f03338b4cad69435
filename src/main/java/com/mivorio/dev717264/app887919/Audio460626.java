/*
 * Shows one fixed playlist of audio tracks, built from resource arrays, and drives a playback
 * service and a cache service that it binds in onStart and unbinds in onStop. The list arrives
 * through a playlist manager service. onCreate either builds the list directly or asks for the
 * saved copy; PLAYLIST_NOT_LOADED triggers an expansion, and the finished list is handed back
 * through the manager's static shared-playlist slot. Playback broadcasts update the control bar
 * only while the service holds the same playlist as the one shown. Repeat and shuffle modes are
 * persisted in shared preferences and override whatever a loaded playlist carries. The context
 * menu chains settings and storage permission requests before a track is set as a ringtone,
 * notification or alarm sound.
 */
package com.mivorio.dev717264.app887919;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles its own control-bar clicks and also serves as both the context-menu listener and the
 * item-click listener for the PlaylistAdapter it creates in refreshList, so row events come back
 * to onCreateItemContextMenu and onItemClick.
 */
public class Audio460626 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    static private boolean startupFlag = true;
    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
     * the key "none".
     */
    static private MivorioActivity.AdGate licenseGate = new MivorioActivity.AdGate();

    /**
     * Builds share text in the form title (artist, year, album), keeping only the non-empty parts.
     * Remote items get their uri appended, and the result is always wrapped in the listening_to
     * resource string. Items without a title fall back to their uri. A null item gives
     * listening_to with an empty argument.
     */
    private String getNowPlayingText(AudioItem currentItem)
    {
        String item = "";
        if (currentItem != null)
        {
            String title = currentItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = currentItem.artist;
                String year = currentItem.year;
                String album = currentItem.album;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }
                // The parentheses are added only when at least one detail exists. For example,
                // title "Song" with an empty artist, year "1999" and album "Best" gives "Song
                // (1999, Best)"; with only artist "A" it gives "Song (A)".
                if (hasArtist || hasYear || hasAlbum)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                    }
                    title += ")";
                }
                // For remote items the uri goes after the composed title, separated by a space, so
                // a shared message also carries the link to the stream or file.
                if (currentItem.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += currentItem.uri;
                }
                item = title;
            }
            else
            {
                // With no title, the raw uri becomes the text. If the uri is empty too, item stays
                // "" and the format string receives an empty argument.
                String uri = currentItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    item = currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, item);
    }

    /**
     * -1 means not resolved yet; onCreate fills it from AppTheme, and the share actions use it to
     * look up the app name for their fallback text.
     */
    int themeId = -1;
    /**
     * Last accent colour applied to the control bar background; it is only replaced when
     * applyColors receives something other than -1.
     */
    private int controlsColor;
    /**
     * The pending fields hold the ringtone request across the settings dialog, the system settings
     * screen and the runtime permission prompt. Types 1, 2 and 3 stand for ringtone, notification
     * and alarm; -1 in either field means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Kept and reused by showToast, so a new mode message replaces the one already on screen
     * instead of queueing behind it.
     */
    private Toast infoToast = null;
    /**
     * Mirror of the title text last set through setTitleText. It is compared with the no_track
     * string to decide whether a stopped player should blank the title, and it is saved in the
     * instance state.
     */
    private String statusText;
    /**
     * Both colours are recomputed by applyThemeColors during onCreate and applyColors. The
     * update*Indicator methods read them to colour the repeat and shuffle icons.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Colours the control bar. A value of -1 means derive the content colour from the text colour
     * of the toolbar theme attribute. If that attribute is absent, activeColor keeps its previous
     * value. The inactive colour is a secondary shade computed from the active one. The play,
     * pause, previous and next icons and the three text views take the active colour; the shuffle
     * and repeat indicators take the inactive colour.
     */
    private void applyThemeColors(int themeContentColor)
    {
        if (themeContentColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                themeContentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = themeContentColor;
            }
        }
        else
        {
            activeColor = themeContentColor;
        }
        // The inactive colour starts equal to the active one, so without a toolbar theme both
        // indicators look the same as the other controls.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Each view is looked up and null-checked on its own because the control bar comes from a
        // ViewStub, and any of these ids may be missing from that layout.
        ImageView iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null)
        {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null)
        {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null)
        {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null)
        {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The inactive colour is only a baseline here; updateShuffleIndicator and
        // updateRepeatIndicator recolour these icons from the current mode afterwards.
        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null)
        {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null)
        {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Set in playbackConnection.onServiceConnected and cleared on disconnect and in onStop;
     * playTrack binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when the cache service connects and cleared when the connection is lost.
     */
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called, before any connection callback. onStart checks it so a
     * second start does not bind again while the first bind is still pending; onStop unbinds when
     * either flag is set.
     */
    private boolean bindRequested = false;
    /**
     * Taken from the binder's serviceRef when the service connects and set to null in onDestroy.
     * Nearly every use is null-checked because clicks and broadcasts can arrive before the
     * connection completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Only cleared when the cache service connection is lost.
     */
    private PlaylistLoader cacheObserver;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Process-local broadcast manager; all three receivers are registered with it in onStart and
     * removed in onStop.
     */
    private LocalBroadcastManager localBroadcasts;

    /**
     * These flags gate both which context menu entries are added and whether the matching
     * selection is acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true the share item is forced into the action bar with an icon; when false it is
     * removed from the menu.
     */
    private boolean shareActionVisible = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list on screen. It is replaced when the manager broadcasts a loaded or expanded
     * playlist, and it is swapped for the service's own instance when both describe the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Refresh menu item whose action view is expanded to act as a spinner; it is null before the
     * menu exists or when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh action stays in the options menu; it is true when the playlist can be
     * expanded, and it survives recreation through the saved state.
     */
    private boolean refreshNeeded;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * spinner once refreshItem is available.
     */
    private boolean refreshSpinning;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager
     * service. onRestart and onStop only reload or save the playlist when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are ready; it is cleared
     * after one attempt.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Visibility of the elapsed time on the next blink tick; the blink runnable flips it after
     * each change.
     */
    private boolean blinkVisible = false;

    /**
     * Maps the repeat mode to an icon and colour. OFF shows the plain repeat icon in the inactive
     * colour, ONE_TRACK shows the repeat-one icon in the active colour, and ALL_TRACKS shows the
     * plain icon; the filter applied after the switch finally sets the active colour. Any other
     * value returns early with the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color;
            // The repeat and shuffle modes come from preferences through getRepeatMode and
            // getShuffleMode, so the switch only sees persisted constants.
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon and the inactive colour. SHUFFLE only recolours, keeping
     * whatever drawable is already in place. Any other value resets to the inactive look and
     * returns.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Resolves the repeat mode with the saved preference first, then the shown playlist, then the
     * service, and OFF last. loadRepeatMode returns OFF whenever preferences exist, so the later
     * fallbacks only apply when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Named preferences file shared by the repeat and shuffle keys. It is separate from the
     * activity-private getPreferences file that stores the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, which setRepeatMode writes. Enum.valueOf throws IllegalArgumentException
     * if the stored text is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                                                               Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Reads PLAYLIST_MODE, which setShuffleMode writes. The default is SEQUENTIAL, and valueOf
     * throws for any text that is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * First step when the app may not write system settings. The request is stored, a confirmation
     * is shown, and OK opens the system write-settings screen for this package with request code
     * 50. onActivityResult then resumes with requestSaveWithPermission. Cancel, back or any other
     * button clears the pending request.
     */
    private void requestSettingsPermission(final int type, final int track)
    {
        pendingPermissionType = type;
        pendingTrackIndex = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dialog, int buttonId)
                              {
                                  // showConfirmDialog gives the same listener to OK and Cancel, so
                                  // the button id decides the branch.
                                  switch (buttonId)
                                  {
                                      case DialogInterface.BUTTON_NEGATIVE:
                                          pendingPermissionType = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                      case DialogInterface.BUTTON_POSITIVE:
                                          // ACTION_MANAGE_WRITE_SETTINGS needs the package uri so
                                          // the system opens this app's own toggle.
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                          startActivityForResult(intent, 50);
                                          break;
                                      default:
                                          pendingPermissionType = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                  // Dismissing with back or a tap outside counts as a refusal.
                                  pendingPermissionType = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    /**
     * Second step: needs external storage write permission before setting a sound. If the
     * permission is granted, the sound is set at once and the pending state is cleared. Otherwise
     * it either explains first (when Android asks for a rationale) or requests directly. The type
     * doubles as the request code, so onRequestPermissionsResult can map 1, 2 or 3 back to the
     * ringtone kind.
     */
    private void requestSaveWithPermission(final int type, final int track)
    {
        pendingPermissionType = type;
        pendingTrackIndex = track;

        // The pending fields stay set across the asynchronous permission prompt, because
        // onRequestPermissionsResult reads pendingTrackIndex.
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(DialogInterface dialog, int buttonId)
                                      {
                                          switch (buttonId)
                                          {
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  pendingPermissionType = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // The request code is pendingPermissionType, which
                                                  // equals the type stored just above as long as no
                                                  // other request replaced it.
                                                  ActivityCompat.requestPermissions(Audio460626.this,
                                                                                    new String[]
                                                                                            {
                                                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                                            },
                                                                                    pendingPermissionType);
                                                  break;
                                              default:
                                                  pendingPermissionType = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public void onCancel(DialogInterface dialog)
                                      {
                                          pendingPermissionType = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
            }
            else
            {
                // No rationale is needed, so the system prompt is shown directly, with the type as
                // the request code.
                ActivityCompat.requestPermissions(this,
                                                  new String[]
                                                      {
                                                          Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                      },
                                                  type);
            }
        }
        else
        {
            // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Other
            // values do nothing but still clear the pending state.
            switch (type)
            {
                case 1:
                    startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Accent -1 keeps the current control bar background. The text value goes to applyThemeColors,
     * where -1 also means "derive from the toolbar theme".
     */
    @Override
    protected final void applyColors(int accent, int text)
    {
        if (accent != -1)
        {
            controlsColor = accent;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(text);
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so writing is assumed to be allowed;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasCellularPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a phone. Only a device that reports
        // PHONE_TYPE_NONE counts as having no cellular radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Encodes the action in the group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the track position in the item id, and onContextItemSelected decodes both. An
     * out-of-range position produces an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        // isValidIndex guards getItem so a stale row position from the adapter cannot reach past
        // the end of the playlist.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
            contextMenu.setHeaderTitle(audioItem.title);
            // Track info is only offered when the item exists; without one, a generic header is
            // used and the sound and share entries may still be added.
            contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is hidden on devices without telephony, matching the check
        // startSetRingtone makes again later.
        if (ringtoneMenuEnabled && hasCellularPhone())
        {
            contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
            contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Scrolls back to the index saveListPosition stored in the activity-private preferences, using
     * 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
        {
            return;
        }
        // The stored index may exceed the new list size if the playlist shrank; scrollToPosition
        // receives it unchanged.
        int listIndex = prefs.getInt("listIndex", 0);

        if (layoutManager != null)
        {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, and also the playback state and current track when a
     * playlist exists. It is called from onPause and before a manual refresh.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }
        // findFirstCompletelyVisibleItemPosition returns -1 when no row fits entirely, for example
        // in an empty list or when one row is taller than the view; that case becomes 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
        {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
        {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
        {
            return;
        }
        editor.putInt("listIndex", listIndex);
        if (playlist != null)
        {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are on disk before onPause returns.
        editor.commit();
    }

    /**
     * If the refresh item exists, its action view is expanded now and no further request is
     * pending. Otherwise refreshSpinning records the request so onCreateOptionsMenu can repeat
     * this call once the item exists.
     */
    private void startRefreshSpinner()
    {
        boolean startSpinner = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startSpinner = false;
        }
        refreshSpinning = startSpinner;
    }

    /**
     * Also clears any pending spinner request, so a later onCreateOptionsMenu will not restart a
     * spinner after the work has finished.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Class names come from a resource array, so the set can change without touching code.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Lower-cases the activity type and adds a suffix, giving "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays. An empty
     * playlist carrying the name, modes and owner is placed in the manager's static slot first,
     * and the service reads it from there. The service saves the result to the JSON file
     * afterwards and broadcasts PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and either one
     * stops the spinner started here.
     */
    private void expandPlaylist()
    {
        // Expand the track resources into a playlist.
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460626.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Audio460626_PlaylistManager.class);

        // The saved repeat and shuffle modes go into the new playlist, so a refresh keeps the
        // user's choices.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio460626/playlist_68";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        // This must happen before startService. The manager picks the playlist up from the static
        // slot rather than from the intent.
        Audio460626_PlaylistManager.setSharedPlaylist(pe.build());

        // Only resource ids travel in the intent; the manager resolves the file, title,
        // description and type arrays itself.
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460626_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460626_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460626_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460626_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460626_playlist.json");
        // Asks the manager to write the expanded list to Audio460626_playlist.json, which is the
        // file loadPlaylist reads next time.
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner keeps running until the PLAYLIST_EXPANDED or ERROR broadcast reaches
        // PlaylistManagerReceiver.
        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved JSON playlist. maxAgeMillis is passed on as the
     * MAX_AGE_MILLISECS extra, and onCreate passes 0 when it is restoring track info state. The
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460626.PlaylistManager.action.LOAD",
                                   null, this, Audio460626_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460626_playlist.json");
        // How the age limit is applied is left to the manager service.
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or an absent card returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals((Environment.getExternalStorageState()));
    }

    /**
     * Turns a RingtoneManager type into its user-facing label for the error toasts.
     */
    private String getTypeLabel(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager constants are accepted. The callers in this class
                // pass exactly those, so reaching this line means a new caller passed something
                // else.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Request codes 1 to 3 come from requestSaveWithPermission and map to ringtone, notification
     * and alarm; other codes go to the superclass. An empty grantResults array, which Android
     * sends when a prompt is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // pendingTrackIndex is read here, before the reset below clears it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, so a later prompt
        // cannot reuse a stale track index.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. The result
     * code is ignored; canWriteSettings is checked again instead, because that screen returns no
     * useful result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both pending values must still be set. A cancelled or already finished request
                // leaves -1 and is dropped.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    requestSaveWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands one track to SetRingtoneService after checking, in order: storage is mounted, a
     * playlist exists, the position is valid, the item is not a live stream, and the device has a
     * phone when the type is a ringtone. Each failure shows a toast and stops. The result comes
     * back as a local broadcast to SetRingtoneReceiver.
     */
    private void startSetRingtone(int position, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            // Let the background service try to set the ringtone.
            AudioItem item = null;
            // An invalid position leaves item null, which leads to the "could not get selected
            // item" toast below.
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null)
            {
                // A live stream has no fixed file to store, so it is refused with the type label
                // in the message.
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                   Toast.LENGTH_LONG).show();
                    return;
                }
                // The same telephony check that hides the ringtone menu entry; it is repeated here
                // because this method is also reached from permission callbacks.
                if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this,
                                   R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();
                    return;
                }
                // The item, the playlist folder and the type are all passed in the intent; the
                // service needs the folder to find asset tracks.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getTypeLabel(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the five playback broadcasts registered in onStart. Every broadcast is ignored
     * unless the service is holding the playlist shown here, so events from another list never
     * move this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The isPlayingThisPlaylist check comes before the action is read, because every
            // branch below changes shared controls.
            String action = intent.getAction();
            // Are we playing the list that is showing?
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            // The STATE extra must name a PlaybackState constant; valueOf throws for null or for
            // any other text.
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // The state string is turned into the enum that drives the switch below.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState)
                {
                    // Preparing: the title shows the new track, the pause button appears, blinking
                    // stops, and the progress and time reset to zero before the duration is known.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast arriving after a
                        // restart looks the view up again before resetting it.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked only when it does not already read no_track, so the
                        // placeholder stays visible instead of flashing to empty.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing: refreshPlaybackUi sets the duration and restarts the one-second
                        // progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused: the elapsed time starts blinking. stopTitleBlink ends it when
                    // playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track state, so the whole list is redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra drives both the bar and the label; it is ignored while the
                // seek bar view is not looked up.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String label = TimeFormatter.format(position);
                    setElapsedTimeText(label);
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no_track placeholder.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    // While the player is stopped, new text is suppressed unless the title already
                    // shows no_track, which keeps the same behaviour as the Stopped branch above.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTitleText(text);
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action))
            {
                // Errors replace the title text, and stay there until playback state changes the
                // title again.
                String msg = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * Receives the outcome of SetRingtoneService; it is registered in onStart for RINGTONE_SET and
     * ERROR and removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Installs a freshly loaded playlist in the service while keeping the track the service is on.
     * When the service already holds a different instance, it must be the same playlist by
     * identity, or the service keeps its own list. The current position is carried over by index
     * when it still points at the playing item; otherwise it is found by item and then by uri. The
     * service's player state is copied too.
     */
    private void syncServicePlaylist(Playlist loaded)
    {
        if (audioService != null && loaded != null)
        {
            Playlist prev = audioService.getPlaylist();
            if (prev != null)
            {
                Playlist.prepare();
                // When the service's list matches the shown one, the index search is skipped and
                // only the player state is copied.
                if (!prev.matches(playlist))
                {
                    if (!prev.isSamePlaylist(loaded))
                    {
                        // The service is playing some other playlist, so it is left untouched.
                        return;
                    }
                    // Restore position within the current playlist
                    int index = prev.getCurrentIndex();
                    // The old index is trusted only if it still points at the item being played.
                    // For example, if index 3 now holds a different track after a reshuffle, the
                    // item is searched for in the loaded list instead.
                    if (index == -1 || !AudioItem.areSame(prev.getItem(index),
                                                              audioService.getCurrentItem()))
                    {
                        // Look for the current item in the loaded playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // Lookup by item first, then by uri, so a track whose other metadata
                            // changed in the saved file is still found.
                            index = loaded.indexOf(item);
                            if (index == -1)
                            {
                                // -1 from both lookups leaves the loaded list's own current index
                                // in place, because of the validity check below.
                                index = loaded.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index))
                    {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's state, so row indicators match what is
                // actually playing.
                loaded.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or held this same one; in both cases the
            // loaded list becomes the service's list.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reacts to the manager service's results for this activity's playlist. The action names carry
     * this activity's prefix, so other playlists' managers do not reach it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares against the list shown
                // until now. It is true when a service exists and holds either no playlist or this
                // same one; with no service it is false.
                boolean playingThisPlaylist = !(audioService == null ||
                                                (audioService.getPlaylist() != null &&
                                                 !audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before the swap, so the saved preferences overwrite whatever
                // the loaded file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the result through its static slot rather than through the
                // broadcast.
                Playlist loaded = Audio460626_PlaylistManager.getSharedPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the list redraws, so the rows see the service's
                    // current index and state.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list straight back; savePlaylist also puts this instance into the
                    // shared slot for the SAVE action.
                    savePlaylist();

                    // Re-installs the list in the service when this screen owned the playback, so
                    // the service uses the new instance and not the old one.
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    // Are we playing the list that is showing?
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy, so the playlist is rebuilt from the resource arrays;
                // PLAYLIST_EXPANDED follows.
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, except there is no save here, because the expand
                // request already asked the manager to save.
                boolean playingThisPlaylist = !(audioService == null ||
                                                (audioService.getPlaylist() != null &&
                                                 !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio460626_PlaylistManager.getSharedPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist came back, so a failed expansion does
                // not leave it running.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev717264.app887919.Audio460626.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus constant; valueOf throws for any other
                // text.
                String statusName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // Only a failed expansion needs handling, since that is the one case that
                    // leaves the spinner running.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so onSaveInstanceState and the
     * no_track comparisons always see the latest text.
     */
    private void setTitleText(String message)
    {
        // Set before the view lookup so the state change never depends on the layout.
        statusText = message;
        if (titleText == null)
        {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if (titleText != null)
        {
            titleText.setText(message);
        }
    }

    /**
     * Dispatches control-bar taps by view id. Play, pause and stop go to the service only when it
     * is connected; previous and next fall back to moving the shown list's cursor.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play installs the shown list in the service first, so the play action starts this
            // playlist even if the service held another one.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Without a playlist the index sent is 0. getCurrentIndex can also return -1, and
                // that value is passed through unchanged.
                int index = 0;
                if (playlist != null)
                {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getString(R.string.Audio460626_activity_title);
            }
            return;
        }
        else if (id == R.id.pause)
        {
            // Pause and stop are sent as service intents using action names the service provides,
            // not by direct calls.
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        else if (id == R.id.prev)
        {
            // When this list is playing, the service moves to the previous track and broadcasts
            // the change. Otherwise only the cursor of the shown list moves and nothing starts
            // playing.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(),
                                           null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // Next follows the same split as previous, using AdvanceReason.MANUAL for the
                // local cursor move.
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                                           null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle is a two-state toggle: SEQUENTIAL turns it on, and any other mode turns it
            // off.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast with each new
            // state.
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * "Playing" here means the service holds the same playlist, whatever its state, so a paused or
     * stopped service still counts.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Starts playback of trackNum in the shown list. The cursor moves first. The service is told
     * to play only when the adapter has an item at that position and the service is connected;
     * otherwise only the cursor changes. If the binding is not established, it binds with the play
     * intent, and onServiceConnected then refreshes the UI.
     */
    private void playTrack(int trackNum)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackNum);
        }
        // The item comes from the adapter, not from the playlist, so an index the adapter does not
        // hold stops here.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackNum) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackNum);
            startService(intent);
            // Drops the cached title view so the next setTitleText looks it up again.
            titleText = null;
            // serviceBound can be false with audioService still set after onStop, so playTrack
            // binds again itself.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml. onPrepareDialog uses it to choose
     * between running StreamInfoTask and showing the info without stream metadata.
     */
    private boolean hasNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Vertical scroll offset of the info dialog; it is saved on recreation and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The metadata task in flight, cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * The item whose info is being fetched. It is set before showDialog(ID_STREAM_INFO_DIALOG) and
     * read in onPrepareDialog. It is parcelled into the saved state so the fetch starts again
     * after recreation.
     */
    private AudioItem gettingInfoItem;
    /**
     * Root of the inflated info layout, kept so onPrepareDialog and onSaveInstanceState can reach
     * its child views.
     */
    private View trackInfoView;

    /**
     * Task callbacks can arrive off the main thread, so the work is posted to mainHandler. The
     * runnable removes the progress dialog, fills the info fields and shows the info dialog, and
     * onPrepareDialog copies the fields into views.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        infoTask = null;
        gettingInfoItem = null;
        // No handler means the info never shows; mainHandler is final and set at construction, so
        // this holds whenever the object exists.
        Handler handler = mainHandler;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(ID_STREAM_INFO_DIALOG);
                    String metaData = "";
                    // Reference comparison: only metadata that is neither null nor the object
                    // TrackMetadata.empty() returns fills the extra lines.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        // The song title reported by the stream, when present, goes under the item
                        // title after a blank line.
                        infoTitle = metadata.getSongTitle().length() > 0 ?
                                    item.title + newLine + newLine + metadata.getSongTitle() : item.title;
                        // One line each for online or offline status (status != 0 means online),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        metaData = getString(metadata.status != 0 ? R.string.metadata_status_online :
                                             R.string.metadata_status_offline)
                                    + newLine +
                                    getString(R.string.metadata_current_listeners,
                                              metadata.currentListeners,
                                              metadata.uniqueListeners) + newLine +
                                    getString(R.string.metadata_peak_listeners,
                                              metadata.peakListeners) + newLine +
                                    getString(R.string.metadata_max_listeners,
                                              metadata.maxListeners) + newLine +
                                    getString(R.string.metadata_bitrate,
                                              metadata.bitrate);
                    }
                    else
                    {
                        infoTitle = item.title;
                    }
                    infoShoutcast = metaData;
                    // Artist, album and year are cleared so onPrepareDialog hides those rows for
                    // this item.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True while the info dialog is open. It is cleared by OK or cancel, saved across recreation,
     * and makes onCreate load the saved playlist with a zero age limit.
     */
    boolean showingTrackInfo;

    /**
     * Ids for the managed showDialog/removeDialog API; onCreateDialog and onPrepareDialog switch
     * on them.
     */
    private static final int ID_TRACK_INFO_DIALOG = 2;
    private static final int ID_STREAM_INFO_DIALOG = 3;

    /**
     * Read and written from different threads, hence volatile; it is also kept in the saved state
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Values waiting to be shown in the info dialog. onPrepareDialog copies them into views, and
     * they survive recreation through the saved state.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * The managed dialog API calls this once per id until removeDialog drops the cached dialog.
     * The info dialog keeps its inflated view in trackInfoView; the stream-info dialog is an
     * indeterminate progress dialog whose cancel also cancels the task.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case ID_TRACK_INFO_DIALOG:
            {
                // Inflated without a parent because it becomes the dialog's content view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case ID_STREAM_INFO_DIALOG:
            {
                // Shown while metadata loads; onPrepareDialog starts the matching task each time
                // the dialog is shown.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling removes the dialog, so the next showDialog builds a fresh one
                        // and onPrepareDialog runs again.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingInfoItem = null;
                            removeDialog(ID_STREAM_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the info fields into the views. For
     * the stream-info dialog it starts the metadata task for gettingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case ID_TRACK_INFO_DIALOG:
            {
                // Skipped when the dialog is being restored without an active info request.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty title shows the track_has_no_title text rather than a blank
                        // line.
                        if (infoTitle != null && infoTitle.length() > 0)
                        {
                            textView.setText(infoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    {
                        // Each section shows or hides its heading, divider and text together based
                        // on whether the value is non-empty; album, year, shoutcast and
                        // description repeat the same pattern.
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (infoArtist != null && infoArtist.length() > 0)
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(infoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0)
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(infoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (infoYear != null && infoYear.length() > 0)
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(infoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null && infoShoutcast.length() > 0)
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(infoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0)
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(infoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the new text is laid out;
                                // before that, the view has no content height to scroll into.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case ID_STREAM_INFO_DIALOG:
            {
                // Copied into a final local so the listeners below keep the item even after
                // gettingInfoItem is cleared.
                final AudioItem item = gettingInfoItem;
                if (item != null)
                {
                    // Live streams take their own path: StreamInfoTask reads the stream uri,
                    // unless hasNewHtml rejects it, in which case the info shows at once without
                    // metadata.
                    if (item.type.isLiveStream())
                    {
                        if (hasNewHtml(item.uri))
                        {
                            gettingInfoItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }
                            });
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                        }
                        else
                        {
                            // showTrackInfo removes this progress dialog itself, through its
                            // posted runnable.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                        break;
                    }

                    // From here on, the item is a file. Assets and remote items share one listener
                    // that copies artist, album and year into the info dialog.
                    gettingInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata)
                        {
                            // The metadata fields are read on the callback thread; only final
                            // copies go into the main-thread runnable.
                            final String artist = metadata.artist;
                            final String album = metadata.album;
                            final String year = metadata.year;
                            infoTask = null;
                            gettingInfoItem = null;
                            // Without a handler the progress dialog stays until the user cancels
                            // it.
                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(ID_STREAM_INFO_DIALOG);
                                        infoTitle = item.title;
                                        infoArtist = artist;
                                        infoAlbum = album;
                                        infoYear = year;
                                        infoShoutcast = "";
                                        infoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(ID_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened as file descriptors from the APK's assets; anything
                    // else goes to RemoteInfoTask with its uri.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try
                        {
                            String location = item.uri;
                            // Without a playlist, the folder falls back to the same name the
                            // playlist is built with, so assets resolve to folder/uri.
                            String folder = playlist != null ? playlist.folder : "Audio460626/playlist_68";
                            if (folder != null && !"".equals(folder))
                            {
                                location = folder + "/" + location;
                            }
                            // AssetManager.openFd fails for compressed assets and missing files;
                            // both cases land in the catch below.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(location) });
                        }
                        catch(IOException e)
                        {
                            // On failure the dialog still opens, showing only the title and
                            // description.
                            e.printStackTrace();
                            infoTask = null;
                            gettingInfoItem = null;
                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(ID_STREAM_INFO_DIALOG);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // RemoteInfoTask receives the uri and reports back through the shared
                        // listener.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
                else if (mainHandler != null)
                {
                    // No item to fetch, as can happen after recreation, so the progress dialog is
                    // just removed.
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(ID_STREAM_INFO_DIALOG);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Whether ads show is decided by the shared static gate.
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return licenseGate.isAllowed(this, "none");
    }

    /**
     * Reloads the banner in the content ad layout after the superclass refresh.
     */
    @Override
    public final void reloadAds()
    {
        super.reloadAds();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio460626_activity_title);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Created on the thread that builds the activity, the main thread, so every runnable posted
     * here touches views safely.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Both buttons share one click listener, so callers switch on the button id; back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Empty or null messages are skipped. The single Toast is created lazily and then reused, so
     * quick taps on the mode buttons update one toast instead of stacking several.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (infoToast == null)
            {
                infoToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (infoToast != null)
            {
                infoToast.setText(message);
                infoToast.show();
            }
        }
    }

    /**
     * Screen rotation at creation time, recorded in onCreate.
     */
    int lastRotation = -1;

    /**
     * Runs when the playback service binds. It stores the service, refreshes the controls, resumes
     * blinking if this list is paused, reconciles which playlist instance both sides use, and then
     * runs any pending auto-play once. Last, it recolours the indicators from the saved modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;
            // The service instance is taken from the binder's serviceRef; the cast assumes the
            // binder came from AudioService.
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Resumes the paused blink that a recreated activity would otherwise lose.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // When the service already has a non-empty copy of this playlist, the activity adopts
            // that instance. When the service has none or an empty one, it gets the shown list. A
            // different non-empty playlist is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    // Adopting the service's instance means the rows show the service's cursor and
                    // state, and later local changes reach the service directly.
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else
                {
                    // The service had nothing to play, so the shown list becomes its playlist
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0)
                {
                    // A launch-time track only plays when the service is stopped, or paused on a
                    // different list, so active playback is not interrupted. The request is
                    // cleared either way, so it runs at most once.
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // A pending auto-play starts the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only clears the flag; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    /**
     * When the cache service binds, it switches to the shared cache file, merges this activity's
     * own cache file into it, then starts CacheSyncTask to reconcile the playlist with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            // The order matters: switch to the target file first, then merge the old per-activity
            // file into it.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460626_cache.dat");
            // A new task is created on every connection; onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio460626.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // The observer is dropped together with the connection.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Track index requested by the launching intent; -1 means none. It is consumed once by
     * onServiceConnected or refreshList, whichever finds both the playlist and the service ready.
     */
    private int autoPlayTrack = -1;

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick toggles the elapsed time between visible and invisible. It does nothing
            // until elapsedText has been looked up.
            if (elapsedText != null)
            {
                elapsedText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Returning to a stopped activity refreshes an expandable playlist. EXPANDED status rebuilds
     * it from resources; SAVED reloads the file with the same one-day age limit onCreate uses.
     * Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Fixed playlists built in onCreate need no reload.
        if (!playlistExpandable)
        {
            return;
        }

        AdManager.refresh();
        // The status is read from the manager's stored record.
        PlaylistStatus status = Audio460626_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        {
            loadPlaylist(86400000L);
        }
    }

    /**
     * Puts the current playlist into the manager's shared slot and asks the manager to write it to
     * the JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460626.PlaylistManager.action.SAVE",
                                   null, this, Audio460626_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460626_playlist.json");
        // The slot must be filled before startService, because the SAVE action reads the playlist
        // from there.
        Audio460626_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the shown playlist to the list view, creating the adapter on first use and swapping
     * its playlist after that, then restores the scroll position. It also runs pending auto-play,
     * because the playlist may become ready after the service has connected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The activity is passed as the context, as the context-menu listener and as the click
        // listener, using the interfaces the class implements.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460626);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position is restored after the adapter has data, so the saved index has rows
        // to scroll to.
        restoreListPosition();
        // This mirrors onServiceConnected: when both the playlist and the service are present, a
        // pending auto-play runs here once.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                int trackNum = autoPlayTrack;
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(currentPlaylist);
                // Play using the loaded playlist when the current playlist is stopped
                // or paused and is a different list
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(trackNum);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                int trackNum = 0;
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(currentPlaylist);
                // Play using the loaded playlist when the current playlist is stopped
                // or paused and is a different list
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(trackNum);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Stops the paused blink and leaves the elapsed time visible; while elapsedText is unknown,
     * the timer keeps running.
     */
    private void stopTitleBlink()
    {
        if (blinkTimer != null && elapsedText != null)
        {
            blinkTimer.stop();
            elapsedText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The argument means "is playing". The pause button replaces play only when it is true and the
     * service holds this list; otherwise play shows. For example, a service playing another
     * playlist shows the play button here.
     */
    private void updatePlayPauseButtons(boolean hideProgress)
    {
        // The argument is recomputed into the value that actually decides visibility.
        if (hideProgress && isPlayingThisPlaylist())
        {
            hideProgress = true;
        }
        else
        {
            hideProgress = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (hideProgress)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (hideProgress)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the view lazily because onStop and the ViewStub can leave the cached reference
     * unset.
     */
    private void setElapsedTimeText(String text)
    {
        if (elapsedText == null)
        {
            elapsedText = (TextView)findViewById(R.id.time_current);
        }
        if (elapsedText != null)
        {
            elapsedText.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalText == null)
        {
            totalText = (TextView)findViewById(R.id.time_total);
        }
        if (totalText != null)
        {
            totalText.setText(text);
        }
    }

    /**
     * Cached views, looked up lazily; onStop drops titleText and seekBar so they are found again
     * after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView elapsedText;
    private TextView totalText;
    private TextView titleText;
    private SeekBar seekBar;

    // Update time and progress bar while track is playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int audioPosition;
            // Without a service or seek bar the loop ends and does not reschedule itself.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    audioPosition = audioService.getCurrentPosition();
                    // -1 means the position is unavailable; the label then reads 0:00.
                    if (audioPosition != -1)
                    {
                        seekBar.setProgress(audioPosition);
                        String label = TimeFormatter.format(audioPosition);
                        setElapsedTimeText(label);
                    }
                    else
                    {
                        seekBar.setProgress(audioPosition);
                        String label = "0:00";
                        setElapsedTimeText(label);
                    }
                    // The runnable reposts itself every second only while playing, so a pause or
                    // stop ends the loop until refreshPlaybackUi posts it again.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Re-reads everything from the service. When the service holds this list and is prepared, it
     * sets the duration, position, times and title and starts the progress loop. When it is not
     * prepared, the bar resets. Without this list in the service, the controls are reset and
     * disabled and the title shows no_track.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop sets the cached reference to
        // null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                // Duration and position are only meaningful after preparation; before that, the
                // bar just resets.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only filled when nothing meaningful is shown, so an error
                    // message set by the ERROR broadcast stays visible.
                    if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int audioPosition = audioService.getCurrentPosition();
                    if (audioPosition != -1)
                    {
                        seekBar.setProgress(audioPosition);
                        String label = TimeFormatter.format(audioPosition);
                        setElapsedTimeText(label);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setElapsedTimeText("0:00");
                    }

                    // A -1 duration, meaning unknown (as for a live stream), shows 0:00 as the
                    // total.
                    audioPosition = audioService.getDuration();
                    if (audioPosition != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(audioPosition));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh; it reads audioService at event
                // time, not at install time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // A user drag seeks only when this playlist is in the service, but the
                        // elapsed label follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                // User is seeking the track
                                audioService.seekTo(progress);
                            }
                            String label = TimeFormatter.format(progress);
                            setElapsedTimeText(label);
                        }
                    }
                });

                // Called after the listener is installed, so the buttons match the service's
                // actual playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The bar is disabled so a drag cannot seek a list the service is not playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setElapsedTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Background pass that matches cache records against the files on disk and against the
     * player's current track. It returns true if any record changed, and onPostExecute then
     * redraws the list. It reads activity fields from the worker thread and checks isCancelled on
     * each iteration, because onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Boolean>
    {
        /**
         * Set by the cache connection just before execute.
         */
        Audio460626 activity;

        @Override
        protected final Boolean doInBackground(Object... objects)
        {
            // Both a playlist and a bound cache service are needed; otherwise the result is false
            // and nothing is redrawn.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean changed = false;
                // With offline playback disabled, no file check is done, so every record marked
                // downloaded is treated as missing and reset.
                boolean offlinePlayback = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, each item is compared against
                    // AudioItem.empty(), which marks no row as the current track.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            // isCurrentTrack also controls the status stamping at the end of this
                            // iteration.
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Downloaded records are checked against the disk: a record whose
                                // file is gone, or whose file name is empty, loses its downloaded
                                // flag.
                                if (cacheItem.downloaded)
                                {
                                    // Check that the cached file still exists
                                    boolean fileExists = false;
                                    if (offlinePlayback)
                                    {
                                        if (activity.cacheService != null)
                                        {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            {
                                                String targetPath = activity.cacheService.getItemPath(cacheItem.fileName);
                                                File audioFile = new File(targetPath);
                                                if (audioFile.exists())
                                                {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // A DOWNLOADED state without the flag is repaired: the flag is
                                    // set when the file exists, and the state is reset to NONE
                                    // otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Check that the cached file still exists
                                        boolean localFile = false;
                                        if (offlinePlayback)
                                        {
                                            if (activity.cacheService != null)
                                            {
                                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                                {
                                                    String targetPath = activity.cacheService.getItemPath(cacheItem.fileName);
                                                    File audioFile = new File(targetPath);
                                                    if (audioFile.exists())
                                                    {
                                                        localFile = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (localFile)
                                        {
                                            activity.cacheService.setItemDownloaded(uri, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // Queued items are queued again only when auto-download is on and
                                // the item is downloadable and not a live stream. PLAYING or
                                // STREAMING records that are not the current track are reset to
                                // STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // Stale playing marks, left on rows the player has moved away
                                    // from, are cleared.
                                    if (!playingThisPlaylist || !isCurrentTrack)
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Mark the current track with the player's state
                            if (playingThisPlaylist && isCurrentTrack)
                            {
                                // The current track is stamped STREAMING or PLAYING while the
                                // player runs, and PAUSED when paused; a stopped player leaves the
                                // record as it is.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service only the disk checks run, since there is no
                    // current track to stamp.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // Check that the cached file still exists
                                    boolean fileExists = false;
                                    if (offlinePlayback)
                                    {
                                        if (activity.cacheService != null)
                                        {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            {
                                                String targetPath = activity.cacheService.getItemPath(cacheItem.fileName);
                                                File audioFile = new File(targetPath);
                                                if (audioFile.exists())
                                                {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    // An intact download is skipped entirely and does not count as
                                    // a change.
                                    if (fileExists)
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                }
                                else
                                {
                                    // Records that are neither flagged nor in the DOWNLOADED state
                                    // are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    // Check that the cached file still exists
                                    boolean fileExists = false;
                                    if (offlinePlayback)
                                    {
                                        if (activity.cacheService != null)
                                        {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            {
                                                String targetPath = activity.cacheService.getItemPath(cacheItem.fileName);
                                                File audioFile = new File(targetPath);
                                                if (audioFile.exists())
                                                {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (fileExists)
                                    {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Every cached item reaching this point counts as changed,
                                // including one whose download flag was just confirmed.
                                changed = true;
                            }
                        }
                    }
                }
                // The result only reports that something changed; onPostExecute redraws the whole
                // list rather than single rows.
                return changed;
            }
            // A playlist without a cache service ends here and reports no change.
            if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return false;
        }

        /**
         * Redraws only when the pass finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Boolean changed)
        {
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * The running sync task; onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheTask;

    /**
     * Sets up the screen: inflates the control bar, wires its buttons, creates the list, restores
     * the track info and menu state, reads the launch auto-play track, then either waits for a
     * busy playlist manager, asks it to load the saved playlist, or builds a fixed playlist
     * directly. Services and receivers are attached later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set up first because onStart registers all receivers with this manager.
        localBroadcasts = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460626_activity_title);

        // setInflatedId(View.NO_ID) keeps the id of the inflated layout's root instead of giving it
        // the stub's id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is wired only when the stub's layout contains it.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The list view is used without a null check, so the content layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme id is resolved once and reused by the share fallbacks.
        if (themeId == -1)
        {
            themeId = AppTheme.getThemeId(this);
        }

        boolean showingFromRestore;
        // A recreated activity restores the info dialog fields, the spinner and refresh flags, and
        // the title. A saved info request also counts as showing, so the playlist loads with a
        // zero age limit below.
        if (savedInstanceState != null)
        {
            showingFromRestore = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingFromRestore;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetch in progress marks the restore as showing info, so the info flow can
            // run again.
            if (gettingInfoItem != null)
            {
                showingFromRestore = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title text is restored before the playlist loads, so the screen does not flash
            // no_track.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }
            // The spinner request is restored and honoured once onCreateOptionsMenu runs.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingFromRestore = false;
        }

        Intent intent = getIntent();
        // The auto-play track is only read on a fresh launch, so a rotation does not restart
        // playback.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is off by default; only the launch track can trigger
        // auto-play here.
        autoPlayPending = false;

        // Don't spawn a playlist manager if one is already busy
        if (Audio460626_PlaylistManager.isLoadingOrExpanding(this))
        {
            // A manager that is already busy will broadcast its result to the receivers registered
            // in onStart. On a fresh start the expandable flag is computed here, because it was
            // not saved in any state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio460626_track_types,
                                                           R.array.Audio460626_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion in progress shows the spinner, and PLAYLIST_EXPANDED or ERROR stops it.
            if (Audio460626_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }
        else
        {
            // No manager is busy, so expandable playlists are loaded from the saved file.
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio460626_track_types,
                                                       R.array.Audio460626_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Maximum age of the saved playlist: one day
                loadPlaylist(!showingTrackInfo && !showingFromRestore ?
                             86400000L : 0L);
            }
            else
            {
                // A fixed playlist needs no manager: it is built synchronously from the same four
                // resource arrays and shown at once.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Audio460626/playlist_68";
                Playlist.PlaylistExpander expander = pe.addTracks(this,
                        R.array.Audio460626_track_files,
                        R.array.Audio460626_track_titles,
                        R.array.Audio460626_track_descriptions,
                        R.array.Audio460626_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad banner is requested for the content ad layout.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // The current rotation is stored in lastRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 derives the control colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Inflates the list menu, forces or removes the share action, and keeps the refresh item only
     * when the playlist can be refreshed. A spinner requested before the menu existed starts here.
     * The final result comes from the superclass's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon.
        if (shareActionVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // refreshItem is stored here, so startRefreshSpinner can now expand it instead of only
        // recording the request.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass can still add or change items after the steps above.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels the metadata task and forgets the item being fetched. audioService is set to null so
     * late callbacks see no service, and the blink timer stops before the superclass finishes.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingInfoItem = null;
        // Setting audioService to null makes every later handler take its no-service branch.
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Saves the info dialog state, the spinner and refresh flags, and the title under the same
     * keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item being fetched is stored as a Parcelable so onCreate can resume the request.
        if (gettingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is open; otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // All info fields are saved even when null, so a restore never shows values from an older
        // dialog.
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the list position, playback state and current track each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Records that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Binds both services once, registers the three local receivers if they are not already
     * registered, and refreshes the controls. The refresh at the end covers the case where the
     * service was bound earlier and state changed while the activity was stopped.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The guard prevents a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step, so onStop can unbind both under the
            // same flags.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when absent; onStop sets them to null, so they are
        // registered again on the next start.
        if (serviceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
            {
                localBroadcasts.registerReceiver(serviceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcasts.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460626.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460626.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460626.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcasts.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The controls are refreshed on every start, whether or not the service has connected yet.
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, drops the cached title and
     * seek bar views, and stops the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is writing or rebuilding, so this save does not
        // collide with the manager's own write.
        if (playlistExpandable)
        {
            if (!Audio460626_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Cancelling the task makes its loop stop at the next isCancelled check and suppresses its
        // redraw.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections are unbound together, matching the single bind step in onStart.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unregistering here pairs with the registration in onStart, so no broadcast reaches a
        // stopped activity.
        if (serviceReceiver != null)
        {
            localBroadcasts.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forget the UI references but don't release the service connections.
        titleText = null;
        seekBar = null;
        // A running spinner is collapsed so it is not left expanded after the stop.
        stopRefreshSpinner();
    }

    /**
     * Handles the options menu. Refresh saves the list position and expands the playlist again.
     * The repeat items need a playlist. Share builds text from the player, then from the playlist,
     * then from the app name. Stop sends the service's stop action. Anything not handled falls
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // The current-track item only shows a toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The list position is saved before the rebuild, so the expanded list reopens at the
            // same place.
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio460626_activity_title);
                break;
            // Menu mode changes pass no description, so no toast appears; the radio check shows
            // the state instead.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.share:
                handled = true;
                // A prepared service gives the live now-playing text, which is dropped when it
                // only reads no_track. A remote current item adds its uri.
                String path = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        path = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (path.length() > 0)
                        {
                            path += " ";
                        }
                        path += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a prepared service, the shown list's current item is described
                    // instead.
                    path = getNowPlayingText(playlist.getCurrentItem());
                }
                // Nothing to describe, so the message names the app.
                if (path.length() == 0)
                {
                    path = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, path);
                startActivity(shareIntent);
                break;
            // Shuffle items change the mode without marking the event handled.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is handled even without a service, in which case nothing is sent.
            case R.id.stop:
                handled = true;
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                break;
        }

        // Unhandled items, and those whose action needed a missing playlist, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio items that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the "shuffle on" item.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // OFF is the default check; only ONE_TRACK and ALL_TRACKS select a different item.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the repeat mode to the service and the shown playlist, updates the indicator,
     * persists REPEAT_MODE, and shows the description as a toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description)
    {
        // The service and the playlist are set separately, because they may be different
        // instances.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Persisting the mode makes getRepeatMode return it from now on, ahead of any playlist's
        // own mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Null or empty descriptions, as from the menu, show no toast.
        if (description != null && description.length() > 0)
        {
            showToast(description);
        }
    }

    /**
     * Applies the shuffle mode to the shown playlist and to the service's playlist, reshuffles
     * where needed, updates the indicator, persists PLAYLIST_MODE, and shows an optional toast.
     * Switching to SEQUENTIAL only changes the mode; no order is restored here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String description)
    {
        // The shown list is reshuffled as soon as shuffle is turned on.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        // The service's list may be the same instance or a different one; the order comparison
        // below decides whether it needs its own shuffle.
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // Reshuffle the service's copy unless it is the one already reshuffled above
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        // The indicator and preference use the requested mode, even when neither playlist exists.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0)
        {
            showToast(description);
        }
    }

    /**
     * Decodes a context menu choice: the item id is the track position and the group id is the
     * action. The groups cover info, sound setting, share, download actions, play, pause, stop,
     * rewind and delete. Every listed group returns true, even when its preconditions stop it from
     * acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // -1 marks an item not created by onCreateItemContextMenu, so it goes to the superclass.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        boolean playingThisPlaylist = false;
        switch (item.getGroupId())
        {
            // Group 6 stores the item and opens the progress dialog; onPrepareDialog starts the
            // fetch.
            case 6:
            {
                // Track info
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        gettingInfoItem = item2;
                        showDialog(ID_STREAM_INFO_DIALOG);
                    }
                }
                break;
            }
            // Sound setting first needs write-settings access, then storage permission; each
            // request path keeps the type and position pending.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    // Without write-settings access, the settings dialog goes first, and its
                    // activity result continues with requestSaveWithPermission.
                    if (canWriteSettings())
                    {
                        requestSaveWithPermission(1, position);
                    }
                    else
                    {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSaveWithPermission(2, position);
                    }
                    else
                    {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSaveWithPermission(3, position);
                    }
                    else
                    {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            // Group 4 shares the text for the selected row, not for the player's current track.
            case 4:
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String composedMessage = getNowPlayingText(audioItem);
                            // This fallback only applies if the formatted listening_to text comes
                            // out empty.
                            if (composedMessage.length() == 0)
                            {
                                composedMessage = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, composedMessage);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
            {
                // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable, non-live items can be downloaded and played.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise be matched to
                        // an earlier one and reuse its extras.
                        int pendingReqCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String msg = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
                                                       null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (pl != null)
                        {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", pl.id);
                        }
                        // The manager prefix and a PendingIntent for loading the saved playlist
                        // let the service find this playlist again when the download finishes and
                        // playback starts.
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460626_PlaylistManager.getActionPrefix());
                        if (msg != null && !msg.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", msg);
                        }
                        // The load intent targets the same JSON file the rest of this class reads
                        // and writes.
                        Intent loadIntent = Audio460626_PlaylistManager.createLoadIntent(this, "Audio460626_playlist.json");
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flags 0 keeps any matching PendingIntent as it is; the unique request
                        // code above makes each one new.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, pendingReqCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent carries the same uri and play PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                // The unbound path passes AUTOPLAY true, so the service plays
                                // through the PendingIntent when the download completes.
                                Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                                           getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            eventName();
                            getString(R.string.Audio460626_activity_title);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12:
            {
                // Download to cache
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // The same downloadable, non-live check as download-and-play.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Without a bound cache service, the DOWNLOAD intent runs with AUTOPLAY
                        // false; with one, the uri goes into its queue.
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // Cancel download
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Cancelling needs the bound cache service, because there is no intent
                        // fallback for it.
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen row through playTrack.
            case 14:
            case 15:
                playTrack(position);
                eventName();
                getString(R.string.Audio460626_activity_title);
                break;
            // Pause and stop apply only when the chosen row is the service's current track in this
            // same playlist.
            case 16:
                playingThisPlaylist = (audioService != null &&
                                       playlist != null &&
                                       playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                       playlist.isCurrentIndex(position));
                if (playingThisPlaylist)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Group 17 sends the stop action under the same condition as pause.
            case 17:
                playingThisPlaylist = (audioService != null &&
                                       playlist != null &&
                                       playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                       playlist.isCurrentIndex(position));
                if (playingThisPlaylist)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
            {
                // Rewind the track to its start
                if (audioService != null && playlist != null)
                {
                    // A row that is the current track of this list seeks the player to 0. In every
                    // case the cached size of that uri is reset when the cache service is bound,
                    // and the list is redrawn.
                    boolean playlistChanged = false;
                    playingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                           playlist.isCurrentIndex(position));
                    if (playingThisPlaylist)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        // The cached size is reset for the current track too, so its row stops
                        // showing old progress.
                        if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        playlistChanged = true;
                    }
                    else if (cacheService != null)
                    {
                        // A row that is not playing only has its cached size reset.
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        playlistChanged = true;
                    }
                    if (playlistChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
            {
                // Delete download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Deleting works without a bound cache service by sending a DELETE intent
                        // with the uri.
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Unknown groups are left to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
        // true tells the menu system the choice was consumed, even when no action could run.
        return true;
    }

    /**
     * Plays the tapped row immediately.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1 for a row being removed,
        // are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        eventName();
        getString(R.string.Audio460626_activity_title);
    }
}
