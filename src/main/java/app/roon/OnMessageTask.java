/*
 * Handles one incoming socket message for the service of the listener's thread, choosing a branch
 * by its command string. A null message or command disconnects with code -101. Otherwise the
 * connection-check alarm and the pending command are cancelled first. Then welcome, set_image,
 * zones_changed, zones_seek_changed, keep_alive, queue_changed and load_result update service
 * state, the image cache, the notification, or the activity's fragments and menus. Unknown
 * commands change nothing, but the alarm is still re-armed for 60 seconds at the end once the
 * packed API version is at least 1280.
 */
package app.roon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.Gravity;
import android.widget.AbsListView;

import com.torlalor.itroxs.AlarmToDo;
import com.torlalor.itroxs.MainActivity;
import com.torlalor.itroxs.R;
import com.torlalor.itroxs.ReconnectWorker;
import com.torlalor.itroxs.RoonExtService;
import com.torlalor.itroxs.RoonObj;
import com.torlalor.itroxs.SocketMessageIn;
import com.torlalor.itroxs.SocketMessageOut;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import util.log.LogUtils;

/**
 * Built with the listener whose thread supplies the service and with the already parsed message;
 * run does all the work, one message per instance.
 */
public final class OnMessageTask implements Runnable {
    public final WebSocketThread.Listener owner;
    public final SocketMessageIn message;

    @Override
    public final void run() {
        SocketMessageIn incomingMessage = message;
        RoonExtService service = owner.thread.service;
        // When the thread has no service, the message is dropped and neither the alarm nor any
        // state is touched.
        if (service == null) {
            return;
        }
        AppLog.log("RoonExtService", "onMessage...");
        if (incomingMessage == null || incomingMessage.command == null) {
            // Code -101 with "Invalid Protocol" is used for every malformed case in this method;
            // the fields are set before handleDisconnected is called.
            service.disconnectCode = -101;
            service.disconnectReason = "Invalid Protocol";
            service.handleDisconnected();
        } else {
            // Any message with a command counts as a sign of life, so the pending check alarm is
            // cancelled here and re-armed at the end.
            AlarmToDo.cancelAlarm(service, "ACTION_CHECK_CONNECTION");
            service.cancelPendingCommand();
            LogUtils.appendAndLog(new StringBuilder().append("onMessage: command = "), incomingMessage.command, "RoonExtService");
            if (incomingMessage.command.equals("welcome")) {
                // A welcome without zones is ignored. With zones, the extension id must be
                // non-empty and start with the expected package prefix, and a version string must
                // be present.
                if (incomingMessage.zones != null) {
                    LogUtils.appendAndLog(LogUtils.startBuilder("onWelcome: xid = ").append(incomingMessage.extension_id).append(", version = "), incomingMessage.version, "RoonExtService");
                    if (incomingMessage.extension_id == null || incomingMessage.extension_id.isEmpty() || !incomingMessage.extension_id.startsWith("com.torlalor.itroxs")) {
                        service.disconnectCode = -101;
                        service.disconnectReason = "Invalid Protocol";
                        service.handleDisconnected();
                    } else if (incomingMessage.version == null || incomingMessage.version.isEmpty()) {
                        service.disconnectCode = -101;
                        service.disconnectReason = "Invalid Protocol";
                        service.handleDisconnected();
                    } else {
                        String versionString = incomingMessage.version;
                        // apiVersion is reset before packing because each part is shifted into the
                        // existing value, so leftover bits from an earlier welcome would corrupt
                        // it.
                        service.apiVersion = 0;
                        String[] parts = versionString.split("\\.");
                        LogUtils.appendAndLog(LogUtils.startBuilder("v = "), Arrays.toString(parts), "RoonExtService");
                        // Pack the three version parts into one int, one byte per part
                        boolean validVersion = false;
                        // Exactly three parts are required. For example, "1.5.0" gives
                        // (1<<16)+(5<<8)+0 = 0x010500. "1.5", or "1.x.0" where parsing fails,
                        // leaves validVersion false and disconnects.
                        if (parts.length == 3) {
                            validVersion = true;
                            for (int index = 0; index < parts.length; index++) {
                                try {
                                    service.apiVersion <<= 8;
                                    service.apiVersion += Integer.parseInt(parts[index]);
                                } catch (NumberFormatException e) {
                                    validVersion = false;
                                    break;
                                }
                            }
                        }
                        if (!validVersion) {
                            service.disconnectCode = -101;
                            service.disconnectReason = "Invalid Protocol";
                            service.handleDisconnected();
                        } else {
                            AppLog.log("RoonExtService", LogUtils.startBuilder("roonextversion = 0x").append(String.format(Locale.getDefault(), "%08x", service.apiVersion)).toString());
                            // The packed version is saved in the AppData preferences, and
                            // ReconnectWorker is stopped because the handshake succeeded.
                            service.getSharedPreferences("AppData", Context.MODE_PRIVATE).edit().putInt("roonextversion", service.apiVersion).apply();
                            ReconnectWorker.stopWork(service);
                            // A reported exception is saved only when its timestamp differs from
                            // the stored one, so the same report is not rewritten on every
                            // welcome.
                            if (incomingMessage.exception != null && incomingMessage.exception.timestamp > 0 && incomingMessage.exception.stack != null) {
                                AppLog.log("RoonExtService", LogUtils.startBuilder("onWelcome: exception = ").append(incomingMessage.exception.stack).toString());
                                if (service.getSharedPreferences("AppData", Context.MODE_PRIVATE).getLong("exception_timestamp", 0) != incomingMessage.exception.timestamp) {
                                    SharedPreferences.Editor edit = service.getSharedPreferences("AppData", Context.MODE_PRIVATE).edit();
                                    edit.putLong("exception_timestamp", incomingMessage.exception.timestamp);
                                    edit.putString("exception_stack", incomingMessage.exception.stack);
                                    edit.apply();
                                }
                            }
                            // The welcome's zone list replaces the local array, and each zone is
                            // stamped with the same receipt time.
                            service.zones = incomingMessage.zones;
                            long currentTime = System.currentTimeMillis();
                            RoonObj.Zone[] zones2 = service.zones;
                            int length = zones2.length;
                            for (int zoneIndex = 0; zoneIndex < length; zoneIndex++) {
                                zones2[zoneIndex].timestamp = currentTime;
                            }
                            // With a remembered output the service switches back to it with
                            // restoring set; restoring enables the quick retries in
                            // OnDisconnectedTask.
                            if (service.outputId != null) {
                                service.restoring = true;
                                service.switchToOutput(service.outputId);
                            } else {
                                // Without a remembered output, an existing activity shows the
                                // output menu. The exception is a now-playing fragment with a
                                // please-wait dialog open: then only testInProgress is set, and
                                // only if at least one output exists. In all these cases
                                // handleDisconnected follows.
                                MainActivity instance = MainActivity.instance;
                                if (instance != null) {
                                    HashMap<String, RoonObj.Output> outputs = service.getAllOutputs();
                                    NowPlayingFragment nowPlayingFragment = instance.getNowPlayingFragment();
                                    boolean handled = false;
                                    if (nowPlayingFragment != null) {
                                        if (nowPlayingFragment.pleaseWaitDialog != null) {
                                            handled = true;
                                            if (outputs.size() > 0) {
                                                nowPlayingFragment.testInProgress = true;
                                            }
                                        }
                                        if (!handled) {
                                            instance.showOutputMenu(outputs);
                                        }
                                    } else {
                                        instance.showOutputMenu(outputs);
                                    }
                                }
                                service.handleDisconnected();
                            }
                        }
                    }
                }
            } else if (incomingMessage.command.equals("set_image")) {
                // set_image needs an image key and a body. An empty body clears the current album
                // art and its key, and decodes nothing.
                if (incomingMessage.image != null && incomingMessage.image.image_key != null && incomingMessage.image.body != null) {
                    // A missing tag becomes "", so such images take the now-playing path below.
                    String tag = incomingMessage.image.image_tag != null ? incomingMessage.image.image_tag : "";
                    if (incomingMessage.image.body.data == null || incomingMessage.image.body.data.length == 0) {
                        service.albumArt = null;
                        service.albumArtKey = null;
                    } else {
                        boolean useUnscaled = false;
                        byte[] sourceBytes = incomingMessage.image.body.data;
                        // A non-empty unscaled payload is decoded instead of the body. The bitmap
                        // decoded from it is later passed to setAlbumArt as rawBitmap.
                        if (incomingMessage.image.unscaled != null && incomingMessage.image.unscaled.data != null && incomingMessage.image.unscaled.data.length > 0) {
                            AppLog.log("RoonExtService", "onSetImage[" + tag + "]: using unscaled");
                            sourceBytes = incomingMessage.image.unscaled.data;
                            useUnscaled = true;
                        }
                        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.length);
                        // A failed decode is only logged; no cache, art or notification state
                        // changes.
                        if (decodedBitmap == null) {
                            AppLog.log("RoonExtService", "onSetImage[" + tag + "]: unable to decode image");
                        } else {
                            int width = decodedBitmap.getWidth();
                            int height = decodedBitmap.getHeight();
                            AppLog.log("RoonExtService", "onSetImage[" + tag + "]: w = " + width + ", h = " + height);
                            Bitmap rawBitmap = null;
                            if (useUnscaled) {
                                // Unscaled notification images are shrunk so the longer side is
                                // 256, keeping the aspect ratio: 1000x500 becomes 256x128, and
                                // 300x600 becomes 128x256. width and height are updated so the
                                // 256-pixel checks below see the scaled size.
                                if ("notification".equals(tag) && (height > 256 || width > 256)) {
                                    int newWidth = 256;
                                    int newHeight = 256;
                                    if (width >= height) {
                                        newHeight = (height * 256) / width;
                                    } else {
                                        newWidth = (width * 256) / height;
                                    }
                                    width = newWidth;
                                    height = newHeight;
                                    AppLog.log("RoonExtService", "onSetImage[" + tag + "]: scaling notification image: w = " + newWidth + ", h = " + newHeight);
                                    rawBitmap = decodedBitmap;
                                    decodedBitmap = Bitmap.createScaledBitmap(decodedBitmap, newWidth, newHeight, true);
                                } else {
                                    rawBitmap = decodedBitmap;
                                }
                            }
                            MainActivity mainInstance = MainActivity.instance;
                            if (mainInstance != null) {
                                QueueFragment queueFragment = mainInstance.getQueueFragment();
                                // Queue images are added as entries only when the queue fragment
                                // exists. The art swap is scheduled only while the list is idle.
                                if (!(queueFragment == null || !"queue_image".equals(tag))) {
                                    // QueueEntry is an inner class, so it is created through the
                                    // fragment instance.
                                    QueueFragment.QueueEntry entry = queueFragment.new QueueEntry();
                                    entry.bitmap = decodedBitmap;
                                    entry.imageKey = incomingMessage.image.image_key;
                                    queueFragment.entries.add(entry);
                                    if (queueFragment.scroll_state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                                        queueFragment.scheduleArtSwap();
                                    }
                                }
                            }
                            if ("queue_image".equals(tag)) {
                                // Queue images go into the shared cache under their key. While
                                // queueRequested holds, requestQueueImages(1) is called after each
                                // one.
                                RoonExtService.imageCache.put(incomingMessage.image.image_key, decodedBitmap);
                                if (service.queueRequested) {
                                    service.requestQueueImages(1);
                                }
                            } else {
                                // Any other tag is treated as now-playing art. fetchedImage is set
                                // only when the key equals the last requested imageKey and the
                                // bitmap fits within 256x256.
                                if (width <= 256 && height <= 256 && incomingMessage.image.image_key.equals(service.imageKey)) {
                                    service.fetchedImage = decodedBitmap;
                                }
                                // An image that is not for the current zone's now-playing track is
                                // not shown. If a zones-changed timer is pending, it is cancelled
                                // and handleZonesChanged runs at once.
                                if (service.zone == null || service.zone.now_playing == null || !incomingMessage.image.image_key.equals(service.zone.now_playing.image_key)) {
                                    if (service.timerHandler != null) {
                                        service.cancelTimerTask();
                                        service.handleZonesChanged();
                                    }
                                } else {
                                    // Art for the current track becomes the service's album art
                                    // only if it fits within 256x256. The notification is rebuilt
                                    // here only when no zones-changed timer is pending, since that
                                    // timer handles it otherwise. An existing activity receives
                                    // the bitmap either way.
                                    boolean hasAlbumArt = false;
                                    if (width <= 256 && height <= 256) {
                                        service.albumArt = decodedBitmap;
                                        service.albumArtKey = incomingMessage.image.image_key;
                                        hasAlbumArt = true;
                                    }
                                    if (hasAlbumArt && service.timerHandler == null) {
                                        service.buildNotification();
                                    }
                                    MainActivity mainObj = MainActivity.instance;
                                    if (mainObj != null) {
                                        mainObj.setAlbumArt(decodedBitmap, incomingMessage.image.image_key, rawBitmap);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (incomingMessage.command.equals("zones_changed")) {
                // Without a current zone there is nothing to re-resolve.
                if (incomingMessage.zones != null) {
                    AppLog.log("RoonExtService", "onZonesChanged...");
                    boolean currentZoneChanged = false;
                    // Removed ids are dropped from service.zones first. A removed id equal to the
                    // current zone's id marks the current zone as changed.
                    if (incomingMessage.zones_removed != null) {
                        for (String removedId : incomingMessage.zones_removed) {
                            if (service.zone != null && removedId.equals(service.zone.zone_id)) {
                                currentZoneChanged = true;
                            }
                            for (int zoneIndex2 = 0; zoneIndex2 < service.zones.length; zoneIndex2++) {
                                if (service.zones[zoneIndex2].zone_id.equals(removedId)) {
                                    LogUtils.appendAndLog(LogUtils.startBuilder("onZonesChanged: removing zone: "), service.zones[zoneIndex2].display_name, "RoonExtService");
                                    // Removing index 1 from four zones copies element 0, then
                                    // elements 2 and 3, into a three-element array; only the first
                                    // match per id is removed.
                                    RoonObj.Zone[] replacementZones = new RoonObj.Zone[service.zones.length - 1];
                                    System.arraycopy(service.zones, 0, replacementZones, 0, zoneIndex2);
                                    System.arraycopy(service.zones, zoneIndex2 + 1, replacementZones, zoneIndex2, (service.zones.length - zoneIndex2) - 1);
                                    service.zones = replacementZones;
                                    break;
                                }
                            }
                        }
                    }
                    long currentTime2 = System.currentTimeMillis();
                    // Each incoming zone is stamped and replaces every local zone with the same
                    // id. If none matches, it is appended, which grows the array by one.
                    for (int zoneIndex3 = 0; zoneIndex3 < incomingMessage.zones.length; zoneIndex3++) {
                        RoonObj.Zone targetZone = incomingMessage.zones[zoneIndex3];
                        targetZone.timestamp = currentTime2;
                        boolean zoneUpdated = false;
                        int existingZoneIndex = 0;
                        while (true) {
                            if (existingZoneIndex >= service.zones.length) {
                                break;
                            }
                            if (service.zones[existingZoneIndex].zone_id.equals(targetZone.zone_id)) {
                                service.zones[existingZoneIndex] = targetZone;
                                zoneUpdated = true;
                            }
                            existingZoneIndex++;
                        }
                        if (!zoneUpdated) {
                            LogUtils.appendAndLog(LogUtils.startBuilder("onZonesChanged: adding zone: "), targetZone.display_name, "RoonExtService");
                            RoonObj.Zone[] extendedList = Arrays.copyOf(service.zones, service.zones.length + 1);
                            service.zones = extendedList;
                            extendedList[extendedList.length - 1] = targetZone;
                        }
                        // Any incoming zone with the current zone's id marks a change, even if its
                        // content is identical.
                        if (service.zone != null && targetZone.zone_id.equals(service.zone.zone_id)) {
                            currentZoneChanged = true;
                        }
                    }
                    if (currentZoneChanged) {
                        // The zone for outputId is looked up again in the updated array. If none
                        // is found, the service goes to handleDisconnected.
                        RoonObj.Zone newZoneRef = service.findZone(service.zones, service.outputId);
                        if (newZoneRef != null) {
                            // Missing now_playing entries or image keys compare as "", so a change
                            // from art to no art still counts as an art change.
                            String previousImageKey = service.zone.now_playing != null && service.zone.now_playing.image_key != null ? service.zone.now_playing.image_key : "";
                            String newImageKey = newZoneRef.now_playing != null && newZoneRef.now_playing.image_key != null ? newZoneRef.now_playing.image_key : "";
                            boolean albumArtChanged = !previousImageKey.equals(newImageKey);
                            // cancelTimerTask runs before a new ZonesChangedTask is posted 300 ms
                            // later, so a still-pending earlier task is replaced rather than added
                            // to.
                            service.cancelTimerTask();
                            service.timerHandler = new Handler();
                            service.timerTask = new ZonesChangedTask(service);
                            service.timerHandler.postDelayed(service.timerTask, 300L);
                            // A 256-pixel notification image is requested only when the art key
                            // changed, a connection exists and the key is not already the
                            // requested imageKey. imageKey is then recorded and fetchedImage
                            // cleared, so the set_image reply can be matched against it.
                            if (albumArtChanged && service.connection != null && newZoneRef.now_playing != null && newZoneRef.now_playing.image_key != null && !newZoneRef.now_playing.image_key.equals(service.imageKey)) {
                                SocketMessageOut imageRequestMessage = new SocketMessageOut();
                                imageRequestMessage.command = "get_image";
                                imageRequestMessage.image_key = newZoneRef.now_playing.image_key;
                                imageRequestMessage.image_size = 256;
                                imageRequestMessage.image_tag = "notification";
                                service.connection.send(imageRequestMessage);
                                service.imageKey = newZoneRef.now_playing.image_key;
                                service.fetchedImage = null;
                            }
                        } else {
                            service.handleDisconnected();
                        }
                    }
                }
            } else if (incomingMessage.command.equals("zones_seek_changed")) {
                AppLog.log("RoonExtService", "onZonesSeekChanged...");
                AppLog.log("RoonExtService", "msgIn = " + new Gson().toJson(incomingMessage));
                RoonObj.ZoneSeek[] zoneSeekChanged = incomingMessage.zones_seek_changed;
                if (zoneSeekChanged != null) {
                    // Each seek update is written into every local zone with a matching id, and
                    // separately into service.zone. Only a match on the current zone rebuilds the
                    // notification.
                    for (RoonObj.ZoneSeek seekUpdate : zoneSeekChanged) {
                        for (RoonObj.Zone zoneEntry : service.zones) {
                            if (zoneEntry.zone_id.equals(seekUpdate.zone_id)) {
                                if (zoneEntry.now_playing != null) {
                                    zoneEntry.now_playing.seek_position = seekUpdate.seek_position;
                                }
                                zoneEntry.queue_time_remaining = seekUpdate.queue_time_remaining;
                            }
                        }
                        if (service.zone != null && service.zone.zone_id.equals(seekUpdate.zone_id)) {
                            if (service.zone.now_playing != null) {
                                service.zone.now_playing.seek_position = seekUpdate.seek_position;
                            }
                            service.zone.queue_time_remaining = seekUpdate.queue_time_remaining;
                            service.buildNotification();
                        }
                    }
                }
            } else if (incomingMessage.command.equals("keep_alive")) {
                AppLog.log("RoonExtService", "onKeepAlive...");
            } else if (incomingMessage.command.equals("queue_changed")) {
                // queue_changed is acted on only for the current zone. Without items it is just a
                // notice, answered with a get_queue request for that zone. With items, the queue
                // and its limit are stored, the queue fragment is refreshed and, while
                // queueRequested holds, three queue images are requested.
                if (incomingMessage.queue_zone_id != null && incomingMessage.queue_zone_id.length() != 0 && service.zone != null && incomingMessage.queue_zone_id.equals(service.zone.zone_id)) {
                    if (incomingMessage.queue_items == null) {
                        LogUtils.appendAndLog(LogUtils.startBuilder("onQueueChanged: queue changed, queue_zone_id = "), incomingMessage.queue_zone_id, "RoonExtService");
                        WebSocketThread connection = service.connection;
                        if (connection != null) {
                            SocketMessageOut queueRequestMessage = new SocketMessageOut();
                            queueRequestMessage.command = "get_queue";
                            queueRequestMessage.zone_id = service.zone.zone_id;
                            connection.send(queueRequestMessage);
                        }
                    } else {
                        service.queue = incomingMessage.queue_items;
                        service.maxQueueItems = incomingMessage.max_queue_items;
                        MainActivity activity = MainActivity.instance;
                        if (activity != null) {
                            QueueFragment queueFragment = activity.getQueueFragment();
                            if (queueFragment != null) {
                                queueFragment.updateQueue(false);
                            }
                        }
                        if (service.queueRequested) {
                            service.requestQueueImages(3);
                        }
                    }
                }
            } else if (incomingMessage.command.equals("load_result")) {
                // load_result needs items and a tag. The tag selects which popup menu or follow-up
                // browse the result feeds, and the titles are collected in item order.
                if (incomingMessage.load_result != null && incomingMessage.load_result.items != null && incomingMessage.tag != null) {
                    String resultPayload = new Gson().toJson(incomingMessage.load_result);
                    AppLog.log("RoonExtService", LogUtils.startBuilder("onLoadResult: tag = ").append(incomingMessage.tag).append(", result = ").append(resultPayload).toString());
                    MainActivity activityInstance = MainActivity.instance;
                    if (activityInstance != null) {
                        String targetTag = incomingMessage.tag;
                        RoonObj.LoadResult targetLoadResult = incomingMessage.load_result;
                        RoonObj.LoadItem[] loadItems = targetLoadResult.items;
                        // An empty item list shows no menu and starts no browse.
                        if (loadItems != null && loadItems.length != 0) {
                            String[] menuTitles = new String[loadItems.length];
                            int arrayIndex = 0;
                            for (RoonObj.LoadItem loadItem : loadItems) {
                                menuTitles[arrayIndex] = loadItem.title;
                                arrayIndex++;
                            }
                            if (targetTag.equals("menu_library_iradio")) {
                                // Both the internet radio and the playlist menus are anchored to
                                // radioButton at its lower left.
                                PopupMenu iradioMenu = new PopupMenu(activityInstance, R.layout.menu_iradio, new InternetRadioMenuListener(activityInstance, targetLoadResult), 0, 0, menuTitles, null, null);
                                iradioMenu.showAtAnchor(activityInstance.radioButton, Gravity.LEFT | Gravity.BOTTOM, 0);
                            } else if (targetTag.equals("menu_library_playlists")) {
                                PopupMenu playlistMenu = new PopupMenu(activityInstance, R.layout.menu_playlists, new PlaylistMenuListener(activityInstance, targetLoadResult), 0, 0, menuTitles, null, null);
                                playlistMenu.showAtAnchor(activityInstance.radioButton, Gravity.LEFT | Gravity.BOTTOM, 0);
                            } else if (targetTag.startsWith("menu_library_playlist_items|")) {
                                // The sub-tag is everything after the first '|'.
                                int separatorIndex = targetTag.indexOf('|');
                                String subTag = targetTag.substring(separatorIndex + 1);
                                // Only the first item's key is browsed, under the playlists
                                // hierarchy. The sub-tag is carried into a playlist_actions tag,
                                // so the next load_result opens the play menu.
                                String itemKey = targetLoadResult.items[0].item_key;
                                RoonExtService extInstance = RoonExtService.instance;
                                if (extInstance != null) {
                                    RoonObj.BrowseOptionsItemKey browseOptions = new RoonObj.BrowseOptionsItemKey();
                                    browseOptions.hierarchy = "playlists";
                                    browseOptions.item_key = itemKey;
                                    extInstance.browseAndLoad(browseOptions, "menu_library_playlist_actions|" + subTag);
                                }
                            } else if (targetTag.startsWith("menu_library_playlist_actions|")) {
                                // The last action title is dropped: with titles A, B and C only A
                                // and B are offered. The sub-tag is passed to the menu as its
                                // final argument.
                                String[] trimmedMenuTitles = Arrays.copyOf(menuTitles, menuTitles.length - 1);
                                int separatorIndex = targetTag.indexOf('|');
                                String playSubTag = targetTag.substring(separatorIndex + 1);
                                PopupMenu playlistPlayMenu = new PopupMenu(activityInstance, R.layout.menu_play_actions, new PlaylistPlayMenuListener(activityInstance, targetLoadResult), 0, 0, trimmedMenuTitles, null, playSubTag);
                                playlistPlayMenu.showAtAnchor(activityInstance.radioButton, Gravity.LEFT | Gravity.BOTTOM, 0);
                            }
                        }
                    }
                }
            }
            // Re-arming runs after every non-null command, including unknown ones. Packed versions
            // below 1280, such as "0.4.255" (1279), get no alarm, while "0.5.0" packs to exactly
            // 1280.
            if (service.apiVersion >= 1280) {
                AlarmToDo.scheduleAlarm(service, 60000L, "ACTION_CHECK_CONNECTION", null, false);
            }
        }
    }

    public OnMessageTask(WebSocketThread.Listener listener, SocketMessageIn socketMessageIn) {
        this.owner = listener;
        this.message = socketMessageIn;
    }
}
