/*
 * Runs a foreground service that keeps a WebSocketThread connection open, follows one output and
 * the zone that contains it, and mirrors that zone into a media notification, a MediaSession and
 * the main activity. An ACTION_START_FOREGROUND_SERVICE intent creates the session, posts a
 * placeholder notification through startForeground and then starts the connection thread.
 * handleZonesChanged and switchToOutput read the zones array, pick the zone that holds outputId,
 * and push its state to the activity and to buildNotification. Playback, volume, browse and timer
 * calls each build a SocketMessageOut and send it, and most of them then arm the 750 ms
 * CommandTimeoutTask through startCommandTimeout. State is shared through public fields and the
 * statics instance, serviceRunning and imageCache, and releaseResources tears all of it down
 * before handleDisconnected stops the service.
 */
package com.torlalor.itroxs;

import app.roon.UiHelpers;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.MediaMetadata;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.FragmentActivity;

import app.roon.AppLog;
import app.roon.NowPlayingFragment;
import app.roon.QueueFragment;
import app.roon.CommandTimeoutTask;
import app.roon.VolumeUpdateTask;
import app.roon.WebSocketThread;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Locale;

public final class RoonExtService extends Service {
    /**
     * Set true by the first handled start intent and false again in releaseResources. A later
     * start intent while it is true still reads test_connection into testConnection, then leaves
     * the running session and connection as they are.
     */
    public static boolean serviceRunning;
    /**
     * The running service, set in the start branch and cleared in releaseResources; the activity
     * side and handleDisconnected read it to find the live service.
     */
    public static RoonExtService instance;
    /**
     * Maps image keys to bitmaps. requestQueueImages stores a null value for a key as soon as it
     * asks for that key, so containsKey means requested, and getCachedImage gives null for both
     * unknown and still-pending keys.
     */
    public static HashMap<String, Bitmap> imageCache = new HashMap<>();
    /**
     * Last volume sent with set_volumes. In absolute mode it is in the output's own units, clamped
     * to its limits; in relative mode it is 1.0 for one step up or -1.0 for one step down.
     */
    public float targetVolume;
    /**
     * Handler and task for the pending VolumeUpdateTask posted by scheduleVolumeCheck; both fields
     * are null when no check is pending.
     */
    public Handler checkHandler;
    public Runnable checkTask;
    /**
     * A non-null commandHandler means a CommandTimeoutTask is armed. commandStartTime records when
     * it was armed, for the elapsed-time log in cancelPendingCommand.
     */
    public Handler commandHandler;
    public Runnable commandTask;
    public long commandStartTime;
    /**
     * Timer handler and task pair, cleared together by cancelTimerTask.
     */
    public Handler timerHandler;
    public Runnable timerTask;
    /**
     * imageKey is the key of the last get_image request tagged notification, and fetchedImage is
     * reset to null each time such a request is sent. handleZonesChanged adopts fetchedImage as
     * album art only when imageKey matches the new zone's image key and fetchedImage is non-null.
     */
    public Bitmap fetchedImage;
    public String imageKey;
    /**
     * Reconnect handler and task; releaseResources removes the pending task and clears both.
     */
    public Handler reconnectHandler;
    public Runnable reconnectTask;
    /**
     * Output the service follows; zone is always looked up as the zone containing this output,
     * never by zone id.
     */
    public String outputId;
    /**
     * Zone that contained outputId at the last update, or null before the first match.
     */
    public RoonObj.Zone zone;
    public RoonObj.Zone[] zones;
    /**
     * Queue of the current zone; switchToOutput resets it to null so the previous zone's queue is
     * not kept.
     */
    public RoonObj.QueueItem[] queue;
    public int maxQueueItems;
    /**
     * Passed to the WebSocketThread constructor in the start branch.
     */
    public boolean testConnection = false;
    /**
     * Shown by handleDisconnected as "reason (code)". A zero code together with an empty reason
     * suppresses the error dialog for a requested connection.
     */
    public int disconnectCode = 0;
    public String disconnectReason = "";
    /**
     * True only when the output's volume type is number or db with min different from max and a
     * positive step. Otherwise any value sent is a relative step of plus or minus one.
     */
    public boolean absoluteVolume = false;
    /**
     * Non-null only while the current output has volume control. setVolume and adjustVolume do
     * nothing while it is null.
     */
    public VolumeProvider volumeProvider = null;
    public MediaSession mediaSession = null;
    /**
     * Rebuilt on each buildNotification call while a media session exists; its compact-view slots
     * are set on the full notification path.
     */
    public Notification.MediaStyle _media_style = null;
    public boolean hasPlayed = false;
    /**
     * Fallback cover decoded from the emptyalbum drawable in the start branch. buildNotification
     * reads its width and height whenever albumArt is null, so it must be set before any full
     * notification is built.
     */
    public Bitmap defaultArt = null;
    public Bitmap albumArt = null;
    public String albumArtKey = null;
    /**
     * Read and cleared under lock in releaseResources and requestImage. Other senders copy it into
     * a local first and then send through that copy.
     */
    public WebSocketThread connection = null;
    public int connectionAttempts = 0;
    public boolean restoring = false;
    /**
     * Compared with 1280 to enable the keep-alive check and the end-of-track alarm. Its starting
     * value of 0 leaves both off.
     */
    public int apiVersion = 0;
    /**
     * Set by every local volume change. While it is true, targetVolume is the reference value, and
     * buildNotification and handleZonesChanged do not overwrite the provider or activity volume
     * with the server's value.
     */
    public boolean volumeOverridden = false;
    public boolean queueRequested = false;
    /**
     * Monitor that guards connection in releaseResources and requestImage.
     */
    public final Object lock = new Object();

    /**
     * Builds the notification for id 13956. With a zone and a session, it also pushes metadata,
     * playback state and volume into the session, posts the notification and returns it. Otherwise
     * it registers the channel and returns a placeholder titled connecting, which the start branch
     * hands to startForeground.
     */
    public final Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        AppLog.log("RoonExtService", ">>>>>>>> updateNotification");
        AppLog.log("RoonExtService", ">>>>>>>> getNotificationBuilder");
        if (this.mediaSession != null) {
            this._media_style = new Notification.MediaStyle().setMediaSession(this.mediaSession.getSessionToken());
        }
        // On O and later the builder is tied to a channel that is created only in the placeholder
        // branch at the bottom. The start branch reaches that branch first because it clears zone
        // before calling here.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "com.torlalor.itroxs.channel_id.1") : new Notification.Builder(this);
        builder.setOngoing(true);
        builder.setTicker(getString(R.string.app_name));
        builder.setSound(null);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setSmallIcon(R.drawable.notify);
        if (this._media_style != null) {
            builder.setStyle(this._media_style);
        }
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.setAction("android.intent.action.MAIN");
        launchIntent.addCategory("android.intent.category.LAUNCHER");
        // All intents here use request code 0, and the broadcast intents stay distinct
        // PendingIntents only because their actions differ.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        if (this.zone == null) {
            AppLog.log("RoonExtService", ">>>>>>>> _zone == null");
        }
        if (this.zone != null && this.mediaSession != null) {
            AppLog.log("RoonExtService", "updateNotification...");
            Bitmap coverArt = this.albumArt;
            if (coverArt == null) {
                coverArt = this.defaultArt;
            }
            // Size comes from whichever bitmap was chosen, so the radio overlay below scales with
            // the actual art.
            int width = coverArt.getWidth();
            int height = coverArt.getHeight();
            AppLog.log("RoonExtService", "bmAlbumArt: w = " + width + ", h = " + height);
            RoonObj.Output out = findOutput(this.zone, this.outputId);
            SharedPreferences prefs = getSharedPreferences("AppData", MODE_PRIVATE);
            // The small icon comes from a per-output preference stored under outputId + "_icon". A
            // resource id that is not above 0 keeps the default notify icon.
            String iconName = prefs.getString(this.outputId + "_icon", "");
            int res_id = UiHelpers.zoneIconResource(iconName);
            if (res_id > 0) {
                builder.setSmallIcon(res_id);
            }
            String stationName = null;
            if (this.zone.now_playing != null) {
                String artistName = this.zone.now_playing.two_line.line2;
                // A trailing "[RP ...]" tag marks a radio station
                if (artistName != null && !artistName.isEmpty()) {
                    // idx1 > 0 requires some text before the tag. Example: "Artist [RP Main]"
                    // gives idx1 = 7, stationName "RP Main", and artistName "Artist " with its
                    // trailing space kept.
                    int idx1 = artistName.indexOf("[RP ");
                    if (idx1 > 0) {
                        int idx2 = artistName.indexOf("]", idx1);
                        if (idx2 > 0) {
                            stationName = artistName.substring(idx1, idx2 + 1);
                            stationName = stationName.replace("[", "").replace("]", "");
                            artistName = artistName.substring(0, idx1);
                        }
                    }
                }
                builder.setContentTitle(this.zone.now_playing.two_line.line1);
                builder.setContentText(artistName);
            } else {
                builder.setContentTitle(getString(R.string.nothing_playing));
            }
            // Subtext names the output when it is found and the zone otherwise. Before R it also
            // carries the station; from R on, the station is drawn into the art instead and no
            // subtext is set.
            String subtext = out != null ? out.display_name : this.zone.display_name;
            if (stationName != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.rp_overlay);
                    // The overlay is two fifths of the art's size. For 256x256 art it becomes
                    // 102x102 and is drawn into the rectangle 14,149 to 116,251, that is 14 px
                    // from the left and 5 px above the bottom.
                    Bitmap bmRadio = Bitmap.createScaledBitmap(bitmap1, ((width * 2) / 5), ((height * 2) / 5), true);
                    AppLog.log("RoonExtService", "bmRadio: w = " + bmRadio.getWidth() + ", h = " + bmRadio.getHeight());
                    // Drawing into a fresh bitmap leaves albumArt itself unchanged, so repeated
                    // calls never stack overlays.
                    Bitmap result = Bitmap.createBitmap(coverArt.getWidth(), coverArt.getHeight(), coverArt.getConfig());
                    Canvas canvas = new Canvas(result);
                    canvas.drawBitmap(coverArt, new Matrix(), null);
                    canvas.drawBitmap(bmRadio, new Rect(0, 0, bmRadio.getWidth(), bmRadio.getHeight()), new Rect(14, (result.getHeight() - bmRadio.getHeight()) - 5, 14 + bmRadio.getWidth(), result.getHeight() - 5), null);
                    coverArt = result;
                } else {
                    subtext = String.format(getString(R.string.subtext_radio), subtext, stationName);
                }
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                builder.setSubText(subtext);
            }
            MediaMetadata.Builder mb;
            if (this.zone.now_playing != null) {
                String artistName2 = this.zone.now_playing.three_line.line2;
                AppLog.log("RoonExtService", "now_playing.length = " + this.zone.now_playing.length);
                // Duration is converted from seconds to milliseconds, so a length of 240 gives
                // 240000.
                mb = new MediaMetadata.Builder().putLong(MediaMetadata.METADATA_KEY_DURATION, this.zone.now_playing.length * 1000L).putText(MediaMetadata.METADATA_KEY_TITLE, this.zone.now_playing.three_line.line1).putText(MediaMetadata.METADATA_KEY_ARTIST, artistName2).putText(MediaMetadata.METADATA_KEY_ALBUM, this.zone.now_playing.three_line.line3).putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, coverArt);
            } else {
                // With nothing playing, only a duration of -1 is set and no title, artist or art
                // is given to the session.
                mb = new MediaMetadata.Builder().putLong(MediaMetadata.METADATA_KEY_DURATION, -1L);
            }
            MediaMetadata mediaMetadata = mb.build();
            this.mediaSession.setMetadata(mediaMetadata);
            // zone.state is dereferenced directly, so a zone reaching this point must carry a
            // non-null state.
            boolean isPlaying = this.zone.state.equals("playing") || this.zone.state.equals("loading");
            if (isPlaying) {
                // hasPlayed latches to true once the zone is seen playing or loading, and only a
                // missing now_playing resets it. A zone that stops after playing therefore reports
                // PAUSED (2) instead of STOPPED (1), and the session stays active.
                this.hasPlayed = true;
            }
            PlaybackState state;
            if (this.zone.now_playing != null) {
                long length = this.zone.now_playing.length;
                long seek_position = this.zone.now_playing.seek_position;
                AppLog.log("RoonExtService", "seek_position = " + seek_position + "/" + length);
                // The position is extrapolated only while the state is playing. Whole seconds
                // since zone.timestamp are added and the sum is capped at the track length.
                // Example: seek 100 with the timestamp 12 s old and length 105 gives 112, which is
                // capped to 105.
                if (this.zone.timestamp > 0 && this.zone.state.equals("playing")) {
                    long now = System.currentTimeMillis();
                    long elapsed = (now - this.zone.timestamp) / 1000;
                    if (elapsed > 0) {
                        seek_position += elapsed;
                    }
                    if (seek_position > this.zone.now_playing.length) {
                        seek_position = this.zone.now_playing.length;
                    }
                }
                // The position is passed in milliseconds while the zone reports seconds.
                int playback_state = isPlaying ? PlaybackState.STATE_PLAYING
                        : this.hasPlayed ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_STOPPED;
                state = new PlaybackState.Builder().setState(playback_state, 1000L * seek_position, 1.0f).build();
                if (isPlaying) {
                    if (this.apiVersion >= 1280) {
                        // Both values are in seconds. The alarm is requested with a delay of
                        // (remaining - 10) * 1000 ms, so remaining 15 gives 5000 ms, and under 15
                        // no alarm is set.
                        long remaining = length - seek_position;
                        if (remaining >= 15) {
                            // Check the connection shortly before the track ends
                            AlarmToDo.scheduleAlarm(this, (remaining - 10L) * 1000L, "ACTION_CHECK_CONNECTION_EOF", null, true);
                        }
                    }
                } else {
                    // Any state other than playing or loading drops a pending end-of-track check.
                    AlarmToDo.cancelAlarm(this, "ACTION_CHECK_CONNECTION_EOF");
                }
            } else {
                // With no track, the latch is reset, so the next track reports STOPPED until it is
                // seen playing.
                this.hasPlayed = false;
                state = new PlaybackState.Builder().setState(PlaybackState.STATE_NONE, -1L, 1.0f).build();
            }
            this.mediaSession.setPlaybackState(state);
            // The session is active only while hasPlayed is latched, so it stays inactive until the
            // zone has played once.
            this.mediaSession.setActive(this.hasPlayed);
            builder.setLargeIcon(coverArt);
            // Cancel and Cycle always take action slots 0 and 1. Prev, play/pause and next follow
            // as slots 2 to 4 only when a track exists, which is what the compact-view indices
            // rely on.
            Intent intent = new Intent(this, ActionReceiver.class);
            intent.setAction("ACTION_CANCEL");
            PendingIntent pendingIntent_cancel = PendingIntent.getBroadcast(this, 0, intent, 134217728);
            Notification.Action action = new Notification.Action(R.drawable.ic_clear_black, "Cancel", pendingIntent_cancel);
            builder.addAction(action);
            Intent intent2 = new Intent(this, ActionReceiver.class);
            intent2.setAction("ACTION_CYCLE");
            PendingIntent pendingIntent_cycle = PendingIntent.getBroadcast(this, 0, intent2, 134217728);
            Notification.Action action2 = new Notification.Action(R.drawable.ic_loop_black, "Cycle", pendingIntent_cycle);
            builder.addAction(action2);
            if (this.zone.now_playing != null) {
                Intent intent3 = new Intent(this, ActionReceiver.class);
                intent3.setAction("ACTION_PREV");
                PendingIntent pendingIntent_prev = PendingIntent.getBroadcast(this, 0, intent3, 134217728);
                Notification.Action action_prev;
                // A disallowed skip keeps the same broadcast and only switches to the disabled
                // icon.
                if (this.zone.is_previous_allowed) {
                    action_prev = new Notification.Action(R.drawable.ic_skip_previous_black, "Prev", pendingIntent_prev);
                } else {
                    action_prev = new Notification.Action(R.drawable.ic_skip_previous_black_disabled, "Prev", pendingIntent_prev);
                }
                builder.addAction(action_prev);
                Intent intent4 = new Intent(this, ActionReceiver.class);
                Notification.Action action_play_pause;
                // The middle button shows the opposite of the current state: pause while playing
                // or loading, play otherwise.
                if (isPlaying) {
                    intent4.setAction("ACTION_PAUSE");
                    PendingIntent pendingIntent_pause = PendingIntent.getBroadcast(this, 0, intent4, 134217728);
                    action_play_pause = new Notification.Action(R.drawable.ic_pause_black, "Pause", pendingIntent_pause);
                } else {
                    intent4.setAction("ACTION_PLAY");
                    PendingIntent pendingIntent_play = PendingIntent.getBroadcast(this, 0, intent4, 134217728);
                    action_play_pause = new Notification.Action(R.drawable.ic_play_arrow_black, "Play", pendingIntent_play);
                }
                builder.addAction(action_play_pause);
                Intent intent5 = new Intent(this, ActionReceiver.class);
                intent5.setAction("ACTION_NEXT");
                PendingIntent pendingIntent_next = PendingIntent.getBroadcast(this, 0, intent5, 134217728);
                Notification.Action action_next;
                if (this.zone.is_next_allowed) {
                    action_next = new Notification.Action(R.drawable.ic_skip_next_black, "Next", pendingIntent_next);
                } else {
                    action_next = new Notification.Action(R.drawable.ic_skip_next_black_disabled, "Next", pendingIntent_next);
                }
                builder.addAction(action_next);
                // Prev, play/pause and next in the compact view
                int[] notificationSlots = {2, 3, 4};
                // _media_style is non-null here because mediaSession was non-null when the style
                // was built at the top.
                this._media_style.setShowActionsInCompactView(notificationSlots);
            }
            Notification notification = builder.build();
            // startForeground and releaseResources use the same id 13956, so this replaces the
            // foreground notification in place.
            nm.notify(13956, notification);
            // The provider is synced from the server's volume only when no local change is pending
            // and the output uses absolute volume. The index is (value - min) / step, so value -30
            // with min -80 and step 0.5 gives 100.
            if (this.volumeProvider != null && !this.volumeOverridden && out != null && out.volume != null && this.absoluteVolume) {
                AppLog.log("RoonExtService", "set volume -> " + out.volume.value);
                if (out.volume.step > 0.0f) {
                    this.volumeProvider.setCurrentVolume((int) ((out.volume.value - out.volume.min) / out.volume.step));
                }
            }
            return notification;
        }
        // Placeholder path: only a Cancel action, and a title that says connecting.
        Intent intent6 = new Intent(this, ActionReceiver.class);
        intent6.setAction("ACTION_CANCEL");
        PendingIntent pendingIntent_cancel2 = PendingIntent.getBroadcast(this, 0, intent6, 134217728);
        Notification.Action action3 = new Notification.Action(R.drawable.ic_clear_black, "Cancel", pendingIntent_cancel2);
        builder.addAction(action3);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.torlalor.itroxs.channel_id.1", "It'roXs Notification",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("It'roXs Notification");
            // The channel has no sound, matching setSound(null) on the builder.
            channel.setSound(null, null);
            nm.createNotificationChannel(channel);
        }
        builder.setContentTitle(getString(R.string.connecting));
        return builder.build();
    }

    /**
     * Handles a new zones array. It finds the zone holding outputId, compares its art and track
     * with the previous zone, stores it, refreshes the activity, rebuilds the notification and
     * requests new art if needed. Nothing happens when no zone holds the output, and this.zone
     * must already be set because it is read before the new zone replaces it.
     */
    public final void handleZonesChanged() {
        RoonObj.Zone newZone = findZone(this.zones, this.outputId);
        if (newZone != null) {
            // Missing art counts as an empty key, so going from no art to some art, or back,
            // counts as an art change.
            String curImg = this.zone.now_playing != null && this.zone.now_playing.image_key != null ? this.zone.now_playing.image_key : "";
            String newImg = newZone.now_playing != null && newZone.now_playing.image_key != null ? newZone.now_playing.image_key : "";
            boolean albumArtChanged = !curImg.equals(newImg);
            boolean nowPlayingChanged = albumArtChanged;
            // With unchanged art, the track counts as changed when its length or its one-line
            // title differs. A track appearing or disappearing always counts as a change.
            if (!albumArtChanged && this.zone.now_playing != null && newZone.now_playing != null) {
                boolean trackChanged = this.zone.now_playing.length != newZone.now_playing.length || !this.zone.now_playing.one_line.line1.equals(newZone.now_playing.one_line.line1);
                nowPlayingChanged = trackChanged;
            } else if (this.zone.now_playing == null && newZone.now_playing != null) {
                nowPlayingChanged = true;
            } else if (this.zone.now_playing != null && newZone.now_playing == null) {
                nowPlayingChanged = true;
            }
            AppLog.log("RoonExtService", "onZonesChanged: updating: nowPlayingChanged = " + nowPlayingChanged);
            this.zone = newZone;
            AppLog.log("RoonExtService", "onZonesChanged: updating: zone = " + new Gson().toJson(newZone));
            // Clearing the art here makes buildNotification fall back to defaultArt.
            if (this.zone.now_playing == null) {
                this.albumArt = null;
                this.albumArtKey = null;
            }
            // If the image requested for this exact key has already arrived, it becomes the album
            // art at once; otherwise the previous albumArt stays until something replaces it.
            if (albumArtChanged && this.zone.now_playing != null && this.zone.now_playing.image_key != null && this.zone.now_playing.image_key.equals(this.imageKey) && this.fetchedImage != null) {
                this.albumArt = this.fetchedImage;
                this.albumArtKey = this.imageKey;
            }
            MainActivity activity = MainActivity.instance;
            if (activity != null) {
                // The queue view is refreshed only when the track changed, not on every zone
                // update.
                if (nowPlayingChanged) {
                    QueueFragment fragment = activity.getQueueFragment();
                    if (fragment != null) {
                        fragment.updateQueue(false);
                    }
                }
                boolean isPlaying = false;
                boolean autoRadio = false;
                boolean shuffle = false;
                String loop = null;
                if (this.zone.settings != null) {
                    autoRadio = this.zone.settings.auto_radio;
                    shuffle = this.zone.settings.shuffle;
                    loop = this.zone.settings.loop;
                }
                if (this.zone.now_playing != null) {
                    MainActivity.instance.setNowPlaying(this.zone.now_playing.three_line.line1, this.zone.now_playing.three_line.line2, this.zone.now_playing.three_line.line3);
                    if (this.zone.state.equals("playing") || this.zone.state.equals("loading")) {
                        isPlaying = true;
                    }
                    long pos = this.zone.now_playing.seek_position;
                    long remaining = this.zone.queue_time_remaining;
                    // Same extrapolation as in buildNotification, applied to both the position and
                    // the queue time left. Example: pos 30, remaining 300, 5 s elapsed gives 35
                    // and 295; remaining is floored at 0.
                    if (this.zone.timestamp > 0 && this.zone.state.equals("playing") && this.zone.now_playing.length > 0) {
                        long now = System.currentTimeMillis();
                        long elapsed = (now - this.zone.timestamp) / 1000;
                        if (elapsed > 0) {
                            pos += elapsed;
                            remaining -= elapsed;
                        }
                        if (pos > this.zone.now_playing.length) {
                            pos = this.zone.now_playing.length;
                        }
                        if (remaining < 0) {
                            remaining = 0;
                        }
                    }
                    if (albumArtChanged && this.zone.now_playing.image_key != null && this.zone.now_playing.image_key.equals(this.imageKey) && this.fetchedImage != null) {
                        MainActivity.instance.setAlbumArt(this.fetchedImage, this.imageKey, null);
                    }
                    MainActivity.instance.setTrackTime(pos, this.zone.now_playing.length, isPlaying, remaining);
                    MainActivity.instance.setPlayState(isPlaying, true, this.zone.is_next_allowed, this.zone.is_previous_allowed, shuffle, loop, autoRadio);
                } else {
                    MainActivity.instance.setAlbumArt(null, null, null);
                    MainActivity.instance.setNowPlaying("", "", "");
                    MainActivity.instance.setTrackTime(0L, 0L, false, 0L);
                    MainActivity.instance.setPlayState(false, false, this.zone.is_next_allowed, this.zone.is_previous_allowed, shuffle, loop, autoRadio);
                }
                // While a local volume change is pending, the activity keeps its own value rather
                // than the server's.
                if (!this.volumeOverridden) {
                    RoonObj.Output out = findOutput(this.zone, this.outputId);
                    if (out != null) {
                        MainActivity.instance.setVolume(out.volume);
                    } else {
                        MainActivity.instance.setVolume(null);
                    }
                }
            }
            // The notification is rebuilt before the image request, so it shows the art known at
            // this point.
            buildNotification();
            // A new get_image is sent only when the key differs from the last one requested, so
            // repeated updates with the same pending key send one request. Clearing fetchedImage
            // marks that this key is still awaited.
            if (albumArtChanged && this.connection != null && newZone.now_playing != null && newZone.now_playing.image_key != null && !newZone.now_playing.image_key.equals(this.imageKey)) {
                SocketMessageOut msg = new SocketMessageOut();
                msg.command = "get_image";
                msg.image_key = newZone.now_playing.image_key;
                msg.image_size = 256;
                msg.image_tag = "notification";
                this.connection.send(msg);
                this.imageKey = newZone.now_playing.image_key;
                this.fetchedImage = null;
            }
        }
    }

    /**
     * Undoes everything the start branch and later calls set up: alarms, pending handlers, the
     * connection, the media session and the notification, then clears serviceRunning and instance.
     * The handler, connection and session steps each check for null first, so a second call, such
     * as onDestroy after handleDisconnected, skips them.
     */
    public final void releaseResources() {
        AlarmToDo.cancelAlarm(this, "ACTION_CHECK_CONNECTION_EOF");
        AlarmToDo.cancelAlarm(this, "ACTION_CHECK_CONNECTION");
        cancelTimerTask();
        cancelPendingCommand();
        if (this.reconnectHandler != null) {
            this.reconnectHandler.removeCallbacks(this.reconnectTask);
            this.reconnectTask = null;
            this.reconnectHandler = null;
        }
        cancelCheckTask();
        // Detaching and closing happen under lock, the same monitor requestImage sends under, so
        // requestImage sees either the open connection or null.
        synchronized (this.lock) {
            if (this.connection != null) {
                this.connection.service = null;
                this.connection.close();
                this.connection = null;
            }
        }
        if (this.mediaSession != null) {
            // The session is handed back to local playback, blanked, made inactive and then
            // released, and the field is cleared so later code sees no session.
            this.mediaSession.setPlaybackToLocal(new AudioAttributes.Builder().build());
            this.mediaSession.setCallback(null);
            MediaMetadata metadata = new MediaMetadata.Builder().putLong(MediaMetadata.METADATA_KEY_DURATION, -1L).putText(MediaMetadata.METADATA_KEY_TITLE, null).putText(MediaMetadata.METADATA_KEY_ARTIST, null).putText(MediaMetadata.METADATA_KEY_ALBUM, null).build();
            this.mediaSession.setMetadata(metadata);
            PlaybackState state = new PlaybackState.Builder().setState(PlaybackState.STATE_NONE, -1L, 1.0f).build();
            this.mediaSession.setPlaybackState(state);
            this.mediaSession.setActive(false);
            this.mediaSession.release();
            this.mediaSession = null;
        }
        this.volumeProvider = null;
        this._media_style = null;
        this.hasPlayed = false;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(13956);
        serviceRunning = false;
        instance = null;
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.log("RoonExtService", "onStartCommand...");
        if (intent != null) {
            int tid = android.os.Process.myTid();
            String action = intent.getAction();
            AppLog.log("RoonExtService", "action = " + action + ", tid = " + tid);
            switch (action) {
                // Start: when not yet running, it marks the service running, creates the session
                // only when an output id is given, resets art and zone, goes foreground with the
                // placeholder notification and then starts the connection thread. startForeground
                // runs before the connection starts, while zone is null, so the channel is
                // registered first.
                case "ACTION_START_FOREGROUND_SERVICE": {
                    intent.getStringExtra("caller");
                    this.testConnection = intent.getBooleanExtra("test_connection", false);
                    String newOutputId = intent.getStringExtra("output_id");
                    if (serviceRunning) {
                        break;
                    }
                    long id = Thread.currentThread().getId();
                    AppLog.log("RoonExtService", "startService...");
                    AppLog.log("RoonExtService", "startService: threadId = " + id);
                    serviceRunning = true;
                    instance = this;
                    if (newOutputId != null) {
                        AppLog.log("RoonExtService", "startService: output_id = " + newOutputId);
                        // Without an output id no session is created, so buildNotification stays
                        // on its placeholder path.
                        this.mediaSession = new MediaSession(this, "tagItroXs");
                        this.mediaSession.setActive(false);
                        this.mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
                    }
                    this.hasPlayed = false;
                    this.defaultArt = BitmapFactory.decodeResource(getResources(), R.drawable.emptyalbum);
                    this.albumArt = null;
                    this.albumArtKey = null;
                    this.zone = null;
                    this.outputId = newOutputId;
                    startForeground(13956, buildNotification());
                    this.connection = new WebSocketThread(this, this, this.testConnection);
                    this.connection.start();
                    break;
                }
                // Keep-alive probe, sent only while running with api version 1280 or above, and
                // followed by the same 750 ms command timeout as other commands.
                case "ACTION_CHECK_CONNECTION": {
                    AppLog.log("RoonExtService", "checkConnection...");
                    if (!serviceRunning || this.apiVersion < 1280) {
                        break;
                    }
                    WebSocketThread conn = this.connection;
                    if (conn != null) {
                        SocketMessageOut msg = new SocketMessageOut();
                        msg.command = "keep_alive";
                        conn.send(msg);
                        startCommandTimeout();
                    }
                    break;
                }
                case "ACTION_STOP_FOREGROUND_SERVICE":
                    handleDisconnected();
                    break;
                default:
                    break;
            }
        }
        // The system does not restart the service with a null intent after a kill.
        return START_NOT_STICKY;
    }

    /**
     * Queues a 96 px image job for each queue item whose key is not yet in imageCache. part limits
     * the new requests per call: part 3 with five unseen keys requests the first three, and part 0
     * or below still requests one before returning.
     */
    public void requestQueueImages(int part) {
        this.queueRequested = true;
        if (this.queue != null) {
            for (int index = 0; index < this.queue.length; index++) {
                if (!imageCache.containsKey(this.queue[index].image_key)) {
                    AppLog.log("RoonExtService", "requestQueueImages: requesting queue image " + index + ": " + this.queue[index].image_key);
                    // The null marker goes in before the job is queued, so a later call skips this
                    // key while its image is pending.
                    imageCache.put(this.queue[index].image_key, null);
                    String key = this.queue[index].image_key;
                    Intent intent = new Intent(this, JobsService.class);
                    intent.putExtra("image_key", key);
                    intent.putExtra("image_size", 96);
                    intent.putExtra("image_tag", "queue_image");
                    intent.setAction("ACTION_REQUEST_IMAGE");
                    // Images are fetched through JobsService work rather than on this thread, each
                    // tagged queue_image.
                    JobIntentService.enqueueWork(this, JobsService.class, JobsService.JOB_ID, intent);
                    part--;
                    if (part <= 0) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Releases everything, resets the activity, reports the disconnect and then stops the service.
     * Because releaseResources runs first, every field it clears is already reset while the
     * activity is updated below.
     */
    public final void handleDisconnected() {
        releaseResources();
        MainActivity activity = MainActivity.instance;
        if (activity != null) {
            RoonExtService service = instance;
            if (service != null) {
                service.updateActivity();
            } else {
                // Clears every field the activity shows: output name, art, track text, time, play
                // state and volume.
                activity.setOutputDisplayName(null, null);
                activity.setAlbumArt(null, null, null);
                activity.setNowPlaying("", "", "");
                activity.setTrackTime(0L, 0L, false, 0L);
                activity.setPlayState(false, false, false, false, false, null, false);
                activity.setVolume(null);
            }
            MainActivity mainActivity = MainActivity.instance;
            int code = this.disconnectCode;
            String reason = this.disconnectReason;
            AppLog.log("MainActivity", "disconnected: code = " + code + ", reason = " + reason);
            // The error dialog appears only for a connection the activity asked for, at most once
            // per request since the flag is cleared, and only when a code or a reason exists.
            // Example: reason "closed" with code 42 shows "closed (42)".
            if (mainActivity.connectionRequested) {
                mainActivity.connectionRequested = false;
                if (code != 0 || reason != null && !reason.isEmpty()) {
                    String message = String.format(Locale.getDefault(), "%s (%d)", reason, code);
                    UiHelpers.showMessage(mainActivity, mainActivity.getString(R.string.connection_error), message);
                }
            }
            // An open please-wait dialog is closed here. During a connection test, the help text
            // switches to help_almost_done, the test button is hidden and connection_tested is
            // stored as true; otherwise the reason and code are shown as an error.
            NowPlayingFragment helpFragment = mainActivity.getNowPlayingFragment();
            if (helpFragment != null) {
                FragmentActivity fragmentActivity = helpFragment.getActivity();
                Dialog dialog = helpFragment.pleaseWaitDialog;
                if (dialog != null) {
                    dialog.cancel();
                    helpFragment.pleaseWaitDialog = null;
                    if (helpFragment.testInProgress) {
                        helpFragment.testConnectionButton.setVisibility(View.INVISIBLE);
                        helpFragment.helpText.setText(R.string.help_almost_done);
                        helpFragment.helpText.setVisibility(View.VISIBLE);
                        helpFragment.linkText.setText("");
                        helpFragment.linkText.setVisibility(View.INVISIBLE);
                        AppLog.getPrefs(fragmentActivity).edit().putBoolean("connection_tested", true).apply();
                    } else {
                        String message = String.format(Locale.getDefault(), "%s (%d)", reason, code);
                        UiHelpers.showMessage(fragmentActivity, helpFragment.getString(R.string.connection_error), message);
                    }
                }
            }
        }
        // stopForeground(true) also removes the notification, and stopSelf ends the service, which
        // leads to onDestroy and a second releaseResources call.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Moves to the zone that holds outputId. It stores the id as current_output_id and drops
     * restore_output_id, cancels pending tasks, asks for the zone and its queue, rebuilds volume
     * handling and the session callback, and finally requests the cover or clears it. A missing
     * zone or output ends the service through handleDisconnected.
     */
    public void switchToOutput(String outputId) {
        RoonObj.Zone newZone = findZone(this.zones, outputId);
        if (newZone == null) {
            handleDisconnected();
            return;
        }
        boolean hasVolumeControl = false;
        SharedPreferences.Editor editor = getSharedPreferences("AppData", MODE_PRIVATE).edit();
        editor.putString("current_output_id", outputId);
        editor.remove("restore_output_id");
        editor.apply();
        // Pending timer, command and volume-check tasks are cancelled before outputId changes, so
        // none of them runs against the new zone.
        cancelTimerTask();
        cancelPendingCommand();
        cancelCheckTask();
        this.outputId = outputId;
        this.zone = newZone;
        this.queue = null;
        if (this.connection != null) {
            // One message object is sent twice, first as get_zone and then as get_queue, both
            // carrying the new zone_id.
            SocketMessageOut msg = new SocketMessageOut();
            msg.command = "get_zone";
            msg.zone_id = newZone.zone_id;
            this.connection.send(msg);
            msg.command = "get_queue";
            this.connection.send(msg);
            startCommandTimeout();
        }
        RoonObj.Output output = findOutput(this.zone, this.outputId);
        if (output == null) {
            handleDisconnected();
            return;
        }
        MainActivity activity = MainActivity.instance;
        if (activity != null) {
            activity.setOutputDisplayName(output.display_name, this.outputId);
        }
        this.absoluteVolume = false;
        RoonObj.Volume volume = output.volume;
        // incremental gives control with relative steps; number or db gives absolute control only
        // with min different from max and a positive step; any other type, or no volume, gives no
        // control. Example: db with min -80, max 0 and step 1 is absolute.
        if (volume != null && volume.type != null) {
            if (!volume.type.equals("incremental")) {
                if (output.volume.type.equals("number") || output.volume.type.equals("db")) {
                    RoonObj.Volume vol = output.volume;
                    if (vol.min != vol.max && vol.step > 0.0) {
                        this.absoluteVolume = true;
                        hasVolumeControl = true;
                    }
                }
            } else {
                hasVolumeControl = true;
            }
        }
        AppLog.log("RoonExtService", "switchToOutput: _vol_absolute = " + this.absoluteVolume);
        if (!hasVolumeControl) {
            this.volumeProvider = null;
            // This path needs mediaSession, which the start branch creates only when an output id
            // was supplied.
            this.mediaSession.setPlaybackToLocal(new AudioAttributes.Builder().build());
        } else {
            RoonObj.Volume vol = output.volume;
            int maxVolume = 100;
            int currentVolume = 50;
            if (this.absoluteVolume) {
                float max = vol.max;
                float min = vol.min;
                float step = vol.step;
                // In absolute mode the provider's range counts steps. Example: min -80, max 0 and
                // step 0.5 give maxVolume 160, and value -20 gives currentVolume 120.
                maxVolume = (int) ((max - min) / step);
                currentVolume = (int) ((vol.value - min) / step);
            }
            // Relative volume is modelled as a 0..100 range centered at 50
            this.volumeProvider = new VolumeProvider(VolumeProvider.VOLUME_CONTROL_ABSOLUTE, maxVolume, currentVolume) {
                @Override
                public void onAdjustVolume(int direction) {
                    AppLog.log("RoonExtService", "onAdjustVolume: dir = " + direction);
                    super.onAdjustVolume(direction);
                    RoonExtService service = RoonExtService.this;
                    RoonObj.Output output = service.findOutput(service.zone, service.outputId);
                    if (output == null) {
                        return;
                    }
                    if (direction != 0) {
                        service.cancelPendingCommand();
                        service.cancelCheckTask();
                        if (!service.volumeOverridden) {
                            service.targetVolume = output.volume.value;
                        }
                        service.volumeOverridden = true;
                        RoonObj.Volume volume = output.volume;
                        if (service.absoluteVolume) {
                            if (direction > 0) {
                                service.targetVolume = service.targetVolume + volume.step;
                            } else {
                                service.targetVolume = service.targetVolume - volume.step;
                            }
                            // Clamping runs in order: min and max, then any hard limits lying
                            // inside them. Example: value 50, step 1, max 100, hard_limit_max 50:
                            // up gives 51, then 50.
                            service.targetVolume = Math.max(service.targetVolume, volume.min);
                            service.targetVolume = Math.min(service.targetVolume, volume.max);
                            if (volume.hard_limit_max < volume.max) {
                                service.targetVolume = Math.min(service.targetVolume, volume.hard_limit_max);
                            }
                            if (volume.hard_limit_min > volume.min) {
                                service.targetVolume = Math.max(service.targetVolume, volume.hard_limit_min);
                            }
                        } else {
                            // In relative mode the value is only a direction, so repeated presses
                            // each send the same plus or minus one.
                            service.targetVolume = direction > 0 ? 1.0f : -1.0f;
                        }
                        AppLog.log("RoonExtService", "new volume -> " + service.targetVolume);
                        WebSocketThread conn = service.connection;
                        if (conn != null) {
                            SocketMessageOut msg = new SocketMessageOut();
                            msg.command = "set_volumes";
                            RoonObj.SetVolume[] volumes = new RoonObj.SetVolume[1];
                            msg.set_volumes = volumes;
                            volumes[0] = new RoonObj.SetVolume();
                            volumes[0].output_id = output.output_id;
                            volumes[0].value = service.targetVolume;
                            volumes[0].absolute = service.absoluteVolume;
                            conn.send(msg);
                        }
                        if (service.absoluteVolume) {
                            if (volume.step > 0.0) {
                                setCurrentVolume((int) ((service.targetVolume - volume.min) / volume.step));
                            }
                            MainActivity activity = MainActivity.instance;
                            if (activity != null) {
                                activity.setVolumeLimits(service.targetVolume, volume.step, volume.min, volume.max);
                            }
                        }
                    } else {
                        service.startCommandTimeout();
                        service.scheduleVolumeCheck();
                    }
                }

                @Override
                public void onSetVolumeTo(int volumeIndex) {
                    AppLog.log("RoonExtService", "onSetVolumeTo: vol = " + volumeIndex);
                    super.onSetVolumeTo(volumeIndex);
                    RoonExtService service = RoonExtService.this;
                    RoonObj.Output output = service.findOutput(service.zone, service.outputId);
                    if (output != null) {
                        RoonObj.Volume volume = output.volume;
                        if (volume != null) {
                            float newVolume;
                            if (service.absoluteVolume && volume.step > 0.0) {
                                newVolume = volumeIndex * volume.step + volume.min;
                            } else {
                                if (service.absoluteVolume || volumeIndex == 50) {
                                    return;
                                }
                                newVolume = volumeIndex > 50 ? 1.0f : -1.0f;
                            }
                            service.setVolume(newVolume);
                        }
                    }
                }
            };
            this.mediaSession.setPlaybackToRemote(this.volumeProvider);
        }
        // Routes session transport controls and media buttons to the same play, pause, next and
        // previous methods the app uses.
        this.mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                AppLog.log("MediaSession.Callback", "onMediaButtonEvent...");
                KeyEvent keyEvent = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
                if (keyEvent != null) {
                    int action = keyEvent.getAction();
                    int keyCode = keyEvent.getKeyCode();
                    AppLog.log("MediaSession.Callback", "onMediaButtonEvent: action = " + action + ", keycode = " + keyCode);
                    // Keys are acted on only at ACTION_UP; PLAY_PAUSE and HEADSETHOOK toggle.
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE && action == KeyEvent.ACTION_UP) {
                        RoonExtService.this.pause();
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && action == KeyEvent.ACTION_UP) {
                        RoonExtService.this.play();
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT && action == KeyEvent.ACTION_UP) {
                        RoonExtService.this.next();
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS && action == KeyEvent.ACTION_UP) {
                        RoonExtService.this.previous();
                    } else if ((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK)
                            && action == KeyEvent.ACTION_UP) {
                        // The toggle decides from the stored zone state, so with no zone or any
                        // state other than playing or loading it sends play.
                        RoonObj.Zone current = RoonExtService.this.zone;
                        if (current != null && (current.state.equals("playing") || current.state.equals("loading"))) {
                            RoonExtService.this.pause();
                        } else {
                            RoonExtService.this.play();
                        }
                    }
                    // Every event that carries a key is reported as handled, even a key down or an
                    // unmapped key; only an intent without a key event gets default handling.
                    return true;
                }
                return super.onMediaButtonEvent(intent);
            }

            @Override
            public void onPause() {
                AppLog.log("MediaSession.Callback", "onPause...");
                RoonExtService.this.pause();
            }

            @Override
            public void onPlay() {
                AppLog.log("MediaSession.Callback", "onPlay...");
                RoonExtService.this.play();
            }

            @Override
            public void onSkipToNext() {
                AppLog.log("MediaSession.Callback", "onSkipToNext...");
                RoonExtService.this.next();
            }

            @Override
            public void onSkipToPrevious() {
                AppLog.log("MediaSession.Callback", "onSkipToPrevious...");
                RoonExtService.this.previous();
            }
        });
        // With a cover key, the image is requested and the method returns without rebuilding the
        // notification. Without one, the art is cleared and the notification and activity are
        // refreshed right away.
        WebSocketThread conn = this.connection;
        if (conn != null && this.zone.now_playing != null && this.zone.now_playing.image_key != null) {
            SocketMessageOut msg = new SocketMessageOut();
            msg.command = "get_image";
            msg.image_key = this.zone.now_playing.image_key;
            msg.image_size = 256;
            msg.image_tag = "notification";
            conn.send(msg);
            this.imageKey = this.zone.now_playing.image_key;
            this.fetchedImage = null;
            startCommandTimeout();
            return;
        }
        this.albumArt = null;
        this.albumArtKey = null;
        buildNotification();
        MainActivity mainActivity = MainActivity.instance;
        if (mainActivity != null) {
            mainActivity.setAlbumArt(null, null, null);
        }
    }

    /**
     * Returns null both for unknown keys and for keys that have been requested but not yet filled,
     * since requestQueueImages stores null as a marker.
     */
    public static Bitmap getCachedImage(String key) {
        if (imageCache.containsKey(key)) {
            return imageCache.get(key);
        }
        return null;
    }

    /**
     * Sets an absolute or relative target. In absolute mode the value is clamped to min and max,
     * then to the hard limits, and then an upward jump larger than one step past soft_limit is
     * held back. Example: soft_limit 60 and step 1, with current 20 a request for 80 becomes 60;
     * with current 70 it stays at 70.
     */
    public final void setVolume(float value) {
        if (this.connection != null && this.volumeProvider != null) {
            RoonObj.Output output = findOutput(this.zone, this.outputId);
            if (output != null && output.volume != null) {
                cancelPendingCommand();
                cancelCheckTask();
                RoonObj.Volume volume = output.volume;
                if (this.absoluteVolume) {
                    value = Math.min(Math.max(value, volume.min), volume.max);
                    if (volume.hard_limit_max < volume.max) {
                        value = Math.min(value, volume.hard_limit_max);
                    }
                    if (volume.hard_limit_min > volume.min) {
                        value = Math.max(value, volume.hard_limit_min);
                    }
                    // The pending local target is used when one exists, so several quick calls
                    // build on each other instead of on a stale server value.
                    float current = this.volumeOverridden ? this.targetVolume : volume.value;
                    // A single jump above the soft limit stops at the soft limit, or stays where
                    // it is when already above it
                    if (value > current && value > volume.soft_limit && value - current > volume.step) {
                        value = Math.max(volume.soft_limit, current);
                    }
                }
                // Relative values are sent unclamped, so a caller passing plus or minus one gets a
                // single step.
                this.targetVolume = value;
                this.volumeOverridden = true;
                SocketMessageOut msg = new SocketMessageOut();
                msg.command = "set_volumes";
                RoonObj.SetVolume[] volumes = new RoonObj.SetVolume[1];
                msg.set_volumes = volumes;
                volumes[0] = new RoonObj.SetVolume();
                volumes[0].output_id = this.outputId;
                volumes[0].value = value;
                volumes[0].absolute = this.absoluteVolume;
                this.connection.send(msg);
                if (this.absoluteVolume) {
                    VolumeProvider provider = this.volumeProvider;
                    // The provider index follows the same (value - min) / step mapping as in
                    // switchToOutput.
                    if (provider != null && volume.step > 0.0) {
                        provider.setCurrentVolume((int) ((this.targetVolume - volume.min) / volume.step));
                    }
                    MainActivity activity = MainActivity.instance;
                    if (activity != null) {
                        activity.setVolumeLimits(this.targetVolume, volume.step, volume.min, volume.max);
                    }
                }
                // Each call arms the timeout only if none is pending and always restarts the 2.5 s
                // volume check, so the check runs only after changes have paused for 2.5 s.
                startCommandTimeout();
                scheduleVolumeCheck();
            }
        }
    }

    /**
     * Same stepping as the provider's onAdjustVolume, but for calls from the app. Absolute mode
     * requires a positive step. A zero direction in absolute mode resends the current target
     * unchanged.
     */
    public final void adjustVolume(int direction) {
        if (this.connection != null && this.volumeProvider != null) {
            RoonObj.Output output = findOutput(this.zone, this.outputId);
            if (output != null) {
                RoonObj.Volume volume = output.volume;
                if (volume != null && (!this.absoluteVolume || volume.step > 0.0)) {
                    cancelPendingCommand();
                    cancelCheckTask();
                    if (!this.volumeOverridden) {
                        this.targetVolume = volume.value;
                    }
                    this.volumeOverridden = true;
                    if (this.absoluteVolume) {
                        if (direction > 0) {
                            this.targetVolume = this.targetVolume + volume.step;
                        } else if (direction < 0) {
                            this.targetVolume = this.targetVolume - volume.step;
                        }
                        // Clamping order matches onAdjustVolume: min and max first, then any hard
                        // limits lying inside them.
                        this.targetVolume = Math.max(this.targetVolume, volume.min);
                        this.targetVolume = Math.min(this.targetVolume, volume.max);
                        float clamped = this.targetVolume;
                        if (volume.hard_limit_max < volume.max) {
                            this.targetVolume = Math.min(clamped, volume.hard_limit_max);
                        }
                        if (volume.hard_limit_min > volume.min) {
                            this.targetVolume = Math.max(this.targetVolume, volume.hard_limit_min);
                        }
                    } else {
                        this.targetVolume = direction > 0 ? 1.0f : -1.0f;
                    }
                    SocketMessageOut msg = new SocketMessageOut();
                    msg.command = "set_volumes";
                    RoonObj.SetVolume[] volumes = new RoonObj.SetVolume[1];
                    msg.set_volumes = volumes;
                    volumes[0] = new RoonObj.SetVolume();
                    volumes[0].output_id = this.outputId;
                    volumes[0].value = this.targetVolume;
                    volumes[0].absolute = this.absoluteVolume;
                    this.connection.send(msg);
                    if (this.absoluteVolume) {
                        VolumeProvider provider = this.volumeProvider;
                        if (provider != null && volume.step > 0.0) {
                            provider.setCurrentVolume((int) ((this.targetVolume - volume.min) / volume.step));
                        }
                        MainActivity activity = MainActivity.instance;
                        if (activity != null) {
                            activity.setVolumeLimits(this.targetVolume, volume.step, volume.min, volume.max);
                        }
                    }
                    startCommandTimeout();
                    scheduleVolumeCheck();
                }
            }
        }
    }

    /**
     * Sent only with a connection, a zone and an output id; otherwise the request is dropped and
     * the caller gets no signal. tag travels with the message unchanged.
     */
    public void browse(RoonObj.BrowseOptionsBase browse_options, String tag) {
        WebSocketThread conn = this.connection;
        if (conn != null && this.zone != null && this.outputId != null) {
            SocketMessageOut msg = new SocketMessageOut();
            msg.command = "browse";
            msg.browse_options = browse_options;
            msg.tag = tag;
            conn.send(msg);
        }
    }

    /**
     * Same guard as browse, with the browse_and_load command.
     */
    public void browseAndLoad(RoonObj.BrowseOptionsBase browse_options, String tag) {
        WebSocketThread conn = this.connection;
        if (conn != null && this.zone != null && this.outputId != null) {
            SocketMessageOut msg = new SocketMessageOut();
            msg.command = "browse_and_load";
            msg.browse_options = browse_options;
            msg.tag = tag;
            conn.send(msg);
        }
    }

    public RoonObj.Output getCurrentOutput() {
        return findOutput(this.zone, this.outputId);
    }

    /**
     * Linear search by output id. A null zone, null outputs or null id gives null.
     */
    public final RoonObj.Output findOutput(RoonObj.Zone zone, String oid) {
        if (zone != null && zone.outputs != null && oid != null) {
            for (RoonObj.Output out : zone.outputs) {
                if (oid.equals(out.output_id)) {
                    return out;
                }
            }
        }
        return null;
    }

    /**
     * Keyed by output id. When an output appears in several zones, the first zone in array order
     * wins.
     */
    public HashMap<String, RoonObj.Output> getAllOutputs() {
        HashMap<String, RoonObj.Output> map = new HashMap<>();
        RoonObj.Zone[] allZones = this.zones;
        if (allZones != null) {
            for (RoonObj.Zone z : allZones) {
                if (z.outputs != null) {
                    for (RoonObj.Output out : z.outputs) {
                        if (!map.containsKey(out.output_id)) {
                            map.put(out.output_id, out);
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Hides the now-playing track from the queue: five items whose first is the current track give
     * four. A false result from queueDiffersFromNowPlaying guarantees a non-empty queue, so count
     * is at least 0; otherwise the queue is returned as is, possibly null.
     */
    public RoonObj.QueueItem[] getQueue() {
        if (!queueDiffersFromNowPlaying()) {
            // Drop the first item, it is the track now playing
            RoonObj.QueueItem[] items = this.queue;
            int count = items.length - 1;
            RoonObj.QueueItem[] result = new RoonObj.QueueItem[count];
            System.arraycopy(items, 1, result, 0, count);
            return result;
        }
        return this.queue;
    }

    /**
     * Returns the first zone whose outputs include oid, so the match is by output and never by
     * zone id.
     */
    public final RoonObj.Zone findZone(RoonObj.Zone[] zones, String oid) {
        if (zones != null && oid != null) {
            for (RoonObj.Zone zone : zones) {
                if (zone.outputs != null) {
                    for (RoonObj.Output out : zone.outputs) {
                        if (oid.equals(out.output_id)) {
                            return zone;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns milliseconds left, or 0. time is compared with System.currentTimeMillis using its
     * magnitude, so a negative value counts the same as a positive one. Fadeout moves now back 30
     * s: with time 60 s ahead the result is 60000, or 90000 with fadeout.
     */
    public long getSleepTimerRemaining() {
        RoonObj.Output output = findOutput(this.zone, this.outputId);
        if (output != null && output.sleep_timer != null && output.sleep_timer.time != 0L) {
            long now = System.currentTimeMillis();
            RoonObj.SleepTimer sleepTimer = output.sleep_timer;
            if (sleepTimer.fadeout) {
                now -= 30000L;
            }
            long time = sleepTimer.time;
            if (time < 0L) {
                time = -time;
            }
            if (time > now) {
                return time - now;
            }
        }
        return 0L;
    }

    /**
     * Transport commands address the zone by zone_id and each arms the command timeout; without a
     * connection or a zone they do nothing.
     */
    public void next() {
        WebSocketThread conn = this.connection;
        if (conn != null && this.zone != null) {
            SocketMessageOut msg = new SocketMessageOut();
            msg.command = "next";
            msg.zone_id = this.zone.zone_id;
            conn.send(msg);
            startCommandTimeout();
        }
    }

    /**
     * Same guard and timeout as next.
     */
    public void pause() {
        WebSocketThread conn = this.connection;
        if (conn != null && this.zone != null) {
            SocketMessageOut msg = new SocketMessageOut();
            msg.command = "pause";
            msg.zone_id = this.zone.zone_id;
            conn.send(msg);
            startCommandTimeout();
        }
    }

    /**
     * Same guard and timeout as next.
     */
    public void play() {
        WebSocketThread conn = this.connection;
        if (conn != null && this.zone != null) {
            SocketMessageOut msg = new SocketMessageOut();
            msg.command = "play";
            msg.zone_id = this.zone.zone_id;
            conn.send(msg);
            startCommandTimeout();
        }
    }

    /**
     * Same guard and timeout as next; the command name sent is prev.
     */
    public void previous() {
        WebSocketThread conn = this.connection;
        if (conn != null && this.zone != null) {
            SocketMessageOut msg = new SocketMessageOut();
            msg.command = "prev";
            msg.zone_id = this.zone.zone_id;
            conn.send(msg);
            startCommandTimeout();
        }
    }

    /**
     * Sends under lock so it cannot interleave with releaseResources closing the connection.
     * Unlike the other senders it needs no zone and arms no timeout.
     */
    public void requestImage(String image_key, int image_size, String image_tag) {
        synchronized (this.lock) {
            WebSocketThread conn = this.connection;
            if (conn != null) {
                SocketMessageOut msg = new SocketMessageOut();
                msg.command = "get_image";
                msg.image_key = image_key;
                msg.image_size = image_size;
                msg.image_tag = image_tag;
                conn.send(msg);
            }
        }
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public void onCreate() {
        AppLog.log("RoonExtService", "onCreate...");
        super.onCreate();
    }

    @Override // android.app.Service
    public void onDestroy() {
        AppLog.log("RoonExtService", "onDestroy...");
        releaseResources();
        super.onDestroy();
    }

    @Override // android.app.Service
    public void onTaskRemoved(Intent rootIntent) {
        AppLog.log("RoonExtService", "onTaskRemoved...");
        super.onTaskRemoved(rootIntent);
        AppLog.moveOutputIdToRestore(this);
        handleDisconnected();
    }

    /**
     * Returns whether the message was sent, which is false without a connection, a zone or an
     * output id. The timer addresses the output rather than the zone.
     */
    public boolean setSleepTimer(long time, boolean standby, boolean fadeout) {
        WebSocketThread conn = this.connection;
        if (conn != null && this.zone != null && this.outputId != null) {
            SocketMessageOut msg = new SocketMessageOut();
            msg.command = "set_timer";
            msg.output_id = this.outputId;
            RoonObj.SleepTimer timer = new RoonObj.SleepTimer();
            msg.sleep_timer = timer;
            timer.time = time;
            timer.standby = standby;
            timer.fadeout = fadeout;
            conn.send(msg);
            return true;
        }
        return false;
    }

    // True unless the first queue item is the track now playing
    public final boolean queueDiffersFromNowPlaying() {
        RoonObj.QueueItem[] items = this.queue;
        if (items != null && items.length > 0 && this.zone != null && this.zone.now_playing != null) {
            // A null image key on the first item skips the image test and falls back to comparing
            // lengths, while a non-null key that differs decides at once. An empty or missing
            // queue, or nothing playing, counts as different.
            if (items[0].image_key != null && !items[0].image_key.equals(this.zone.now_playing.image_key)) {
                return true;
            }
            return this.queue[0].length != this.zone.now_playing.length;
        }
        return true;
    }

    // Starts the command timeout unless one is already pending
    public final void startCommandTimeout() {
        // new Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one.
        if (this.commandHandler == null) {
            (this.commandHandler = new Handler()).postDelayed(this.commandTask = new CommandTimeoutTask(this), 750L);
            // The start time is recorded only when the timeout is armed, so the log in
            // cancelPendingCommand measures from the first command of a burst.
            this.commandStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Cancels any pending check first, so at most one VolumeUpdateTask is queued, 2500 ms after
     * the latest call.
     */
    public final void scheduleVolumeCheck() {
        cancelCheckTask();
        (this.checkHandler = new Handler()).postDelayed(this.checkTask = new VolumeUpdateTask(this), 2500L);
    }

    /**
     * Logs the time since the timeout was armed, then clears both fields so the next command can
     * arm a fresh timeout.
     */
    public final void cancelPendingCommand() {
        if (this.commandHandler != null) {
            AppLog.log("RoonExtService", "command took " + (System.currentTimeMillis() - this.commandStartTime) + "ms");
            this.commandHandler.removeCallbacks(this.commandTask);
            this.commandHandler = null;
            this.commandTask = null;
        }
    }

    /**
     * Removes the pending timer callback and clears both fields; does nothing when no timer is
     * set.
     */
    public final void cancelTimerTask() {
        Handler handler = this.timerHandler;
        if (handler != null) {
            handler.removeCallbacks(this.timerTask);
            this.timerHandler = null;
            this.timerTask = null;
        }
    }

    /**
     * Removes the pending volume check and clears both fields, so scheduleVolumeCheck can post a
     * new one.
     */
    public final void cancelCheckTask() {
        Handler handler = this.checkHandler;
        if (handler != null) {
            handler.removeCallbacks(this.checkTask);
            this.checkTask = null;
            this.checkHandler = null;
        }
    }

    /**
     * Pushes the stored state into the activity in one pass: output name, art, track text,
     * position, play state and volume. With no zone, or no output matching outputId, the volume is
     * shown as null.
     */
    public void updateActivity() {
        if (MainActivity.instance != null) {
            RoonObj.Output out = findOutput(this.zone, this.outputId);
            if (out != null) {
                MainActivity.instance.setOutputDisplayName(out.display_name, this.outputId);
            }
            // Art is passed even when null, which clears any art the activity still shows.
            MainActivity.instance.setAlbumArt(this.albumArt, this.albumArtKey, null);
            RoonObj.Zone zone = this.zone;
            if (zone != null) {
                boolean autoRadio = false;
                boolean shuffle = false;
                String loop = null;
                if (zone.settings != null) {
                    autoRadio = zone.settings.auto_radio;
                    shuffle = zone.settings.shuffle;
                    loop = zone.settings.loop;
                }
                boolean isPlaying;
                boolean hasNowPlaying;
                if (zone.now_playing != null) {
                    MainActivity.instance.setNowPlaying(zone.now_playing.three_line.line1, zone.now_playing.three_line.line2, zone.now_playing.three_line.line3);
                    isPlaying = this.zone.state.equals("playing") || this.zone.state.equals("loading");
                    long pos = this.zone.now_playing.seek_position;
                    long remaining = this.zone.queue_time_remaining;
                    // Same extrapolation as in handleZonesChanged: whole seconds since the
                    // timestamp, position capped at the track length, remaining floored at 0.
                    if (this.zone.timestamp > 0 && this.zone.state.equals("playing") && this.zone.now_playing.length > 0) {
                        long now = System.currentTimeMillis();
                        long elapsed = (now - this.zone.timestamp) / 1000;
                        if (elapsed > 0) {
                            pos += elapsed;
                            remaining -= elapsed;
                        }
                        if (pos > this.zone.now_playing.length) {
                            pos = this.zone.now_playing.length;
                        }
                        if (remaining < 0) {
                            remaining = 0;
                        }
                    }
                    MainActivity.instance.setTrackTime(pos, this.zone.now_playing.length, isPlaying, remaining);
                    hasNowPlaying = true;
                } else {
                    MainActivity.instance.setNowPlaying("", "", "");
                    MainActivity.instance.setTrackTime(0L, 0L, false, 0L);
                    isPlaying = false;
                    hasNowPlaying = false;
                }
                // Without a track, the play state is sent with nothing playing while the zone's
                // skip permissions and settings still pass through.
                MainActivity.instance.setPlayState(isPlaying, hasNowPlaying, this.zone.is_next_allowed, this.zone.is_previous_allowed, shuffle, loop, autoRadio);
                if (out != null) {
                    MainActivity.instance.setVolume(out.volume);
                    return;
                }
            } else {
                MainActivity.instance.setNowPlaying("", "", "");
                MainActivity.instance.setTrackTime(0L, 0L, false, 0L);
                MainActivity.instance.setPlayState(false, false, false, false, false, null, false);
            }
            MainActivity.instance.setVolume(null);
        }
    }
}
