/*
 * Hosts the player screen: a pager or a two-pane layout holding a now-playing fragment and a queue
 * fragment, and a header with output, output-menu, transfer and radio buttons. Public setters such
 * as setAlbumArt, setPlayState, setNowPlaying, setTrackTime and setVolume update the header and
 * forward to whichever fragments have started. setAlbumArt also builds a blurred, darkened window
 * background and a palette-based background and text colour that popups and fragments reuse. Popup
 * menus pick an output, transfer a zone, browse the library or reach settings, restart and
 * donations. Donations go through an in-app billing client: startBillingClient binds it,
 * onBillingSetupFinished consumes owned purchases, and startPurchase looks up a SKU and launches
 * the buy flow. State shared across launches lives in the "AppData" preferences, and the static
 * instance is set only while the activity is resumed.
 */
package com.torlalor.itroxs;

import app.roon.UiHelpers;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.renderscript.RSRuntimeException;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.palette.graphics.Palette;
import androidx.palette.graphics.Target;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import b.a.a.a.d;
import b.a.a.a.e;
import b.a.a.a.e0;
import b.a.a.a.f0;
import b.a.a.a.k;
import b.a.a.a.q;
import b.a.a.a.r;
import b.a.a.a.t;
import b.a.a.a.v;
import b.a.a.a.w;
import b.a.a.a.x;
import b.a.a.a.y;

import app.roon.ActivityClickListener;
import app.roon.AppLog;
import app.roon.ui.BlurBuilder;
import app.roon.ui.BlurSettings;
import app.roon.CancelDialogListener;
import app.roon.CrashClearListener;
import app.roon.CrashDialogListener;
import app.roon.ExceptionSendListener;
import app.roon.DelayedStartTask;
import app.roon.ExceptionAckListener;
import app.roon.IconMenuRunnable;
import app.roon.MainActivityCallback;
import app.roon.MainActivityClickListener;
import app.roon.NowPlayingFragment;
import app.roon.OutputButtonListener;
import app.roon.PopupMenu;
import app.roon.QueueFragment;
import app.roon.QueueTimerTask;
import app.roon.RadioChoiceListener;
import app.roon.RadioPairClearListener;
import app.roon.RadioPairDeselectListener;
import app.roon.RadioPairResetListener;
import app.roon.RefreshActivityTask;
import app.roon.SleepTimerCountdownRunnable;
import app.roon.SleepTimerMenuRunnable;
import app.roon.SwipeHintRunnable;
import app.roon.TransferMenuListener;
import app.roon.UpdateDialogTask;
import app.roon.WebSocketThread;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
{
    /**
     * Set in onResume and cleared in onPause, so it is non-null only while this activity is in the
     * foreground and reachable without holding a reference.
     */
    public static MainActivity instance;
    /**
     * Image key of the art whose large version is cached in albumArt; setAlbumArt compares new
     * keys against it to decide whether to request an 800-pixel image.
     */
    public static String albumArtKey;
    /**
     * Large (at least 512 pixels on one side) or unscaled version of the art for albumArtKey, or
     * null while it is still being requested; static, so it outlives a recreated activity.
     */
    public static Bitmap albumArt;

    /**
     * startPurchase maps purchase type 2 to the 4 SKU, type 3 to the 8 SKU and every other type to
     * the 2 SKU.
     */
    public static final String SKU_2EUR = "itroxs_donation_2eur";
    public static final String SKU_4EUR = "itroxs_donation_4eur";
    public static final String SKU_8EUR = "itroxs_donation_8eur";

    /**
     * Equal to backgroundColor after art has been analysed and 0 when there is none; passed as the
     * background of the output-menu and transfer popups.
     */
    public int backgroundTint;
    /**
     * Image key whose blurred window background is currently shown; a repeat call with the same
     * key skips the blur work, and it is reset to null when the art is cleared.
     */
    public String albumArtId;
    /**
     * Null until startBillingClient runs and set back to null when setup reports a non-zero code,
     * so handlePurchases and startPurchase test it before any billing call.
     */
    public b.a.a.a.a_2 billingClient;
    /**
     * Receives purchase updates; created together with billingClient and dropped together with it.
     */
    public b.a.a.a.h purchaseListener;
    public ViewPager2 pager;
    public PagerAdapter pagerAdapter;
    public TextView appNameView;
    public TextView outputNameView;
    public ImageButton outputMenuButton;
    public ImageButton outputButton;
    public ImageButton transferZoneButton;
    public ImageButton radioButton;
    public TextView radioLabel;
    /**
     * Same colour as textColor after art analysis, or 0 without art; the header popups use it as
     * their tint.
     */
    public int tintColor;
    public int backgroundColor = 0;
    public int textColor = 0;
    /**
     * Set when the output button has to start the service first; onPause clears it again.
     */
    public boolean connectionRequested = false;
    /**
     * Mirrors the last setPlayState call, so the play/pause button chooses between pause and play
     * without asking the service.
     */
    public boolean playing = false;
    /**
     * Set to this activity when a buy flow launches with code 0; the purchase listener runs
     * DelayedStartTask only when it still points here.
     */
    public MainActivity purchaseActivity = null;
    /**
     * Purchase type remembered when startPurchase had to start the billing client first; any
     * positive value makes onBillingSetupFinished post RefreshActivityTask and reset it to 0.
     */
    public int pendingBillingCode = 0;

    /**
     * Pages of the single-pane layout: page 0 is the now-playing view and every later position the
     * queue.
     */
    public class PagerAdapter extends FragmentStateAdapter
    {
        public Context activity;
        /**
         * 1 or 2; showOutputMenu raises it to 2 and calls notifyDataSetChanged once an output has
         * been chosen.
         */
        public int pageCount;

        public PagerAdapter(FragmentActivity activity)
        {
            super(activity);

            this.activity = activity;
            // The queue page only exists once an output has been selected; before that the pager
            // shows a single page.
            this.pageCount = activity.getSharedPreferences("AppData", Context.MODE_PRIVATE).getBoolean("output_selected", false) ? 2 : 1;
        }

        @Override
        public Fragment createFragment(int position)
        {
            // Any position other than 0 yields the queue; with at most two pages only position 1
            // reaches that branch.
            if (position == 0) {
                return new NowPlayingFragment();
            }
            else {
                return new QueueFragment();
            }
        }

        @Override
        public int getItemCount()
        {
            return pageCount;
        }
    }

    /**
     * Stores the icon chosen for the current output under "<output_id>_icon" in AppData, or
     * removes it when id is 0 or negative, then refreshes the header button. Nothing happens when
     * the service is not running, because the output id comes from it.
     */
    public static void setOutputIcon(MainActivity activity, int id)
    {
        AppLog.log("MainActivity", "setIcon: id = " + id);
        RoonExtService service = RoonExtService.instance;
        if (service != null) {
            String output_id = service.outputId;
            SharedPreferences.Editor editor;
            if (id > 0) {
                // Each drawable maps to a string key that getIconResource later resolves through
                // UiHelpers.zoneIconResource; an id not listed here stores an empty key, which
                // getIconResource turns into the default notify icon only if that lookup returns 0
                // or less.
                String key = id == R.drawable.zone_speaker_24 ? "icon_speaker"
                        : id == R.drawable.zone_volume_down_24 ? "icon_vol_down"
                        : id == R.drawable.zone_volume_up_24 ? "icon_vol_up"
                        : id == R.drawable.zone_headset_24 ? "icon_headset"
                        : id == R.drawable.zone_radio_24 ? "icon_radio"
                        : id == R.drawable.zone_speaker_wireless_24 ? "icon_speaker_wireless"
                        : id == R.drawable.zone_google_chrome_24 ? "icon_chrome_cast"
                        : id == R.drawable.zone_usb_port_24 ? "icon_usb_dac"
                        : id == R.drawable.zone_cassette_24 ? "icon_cassette"
                        : id == R.drawable.zone_audio_video_24 ? "icon_avr"
                        : id == R.drawable.zone_monitor_speaker_24 ? "icon_monitor_speaker"
                        : id == R.drawable.zone_television_classic_24 ? "icon_tv_classic"
                        : id == R.drawable.zone_sonos_connect_24 ? "icon_sonos_connect"
                        : id == R.drawable.zone_record_player_24 ? "icon_record_player"
                        : id == R.drawable.zone_music_24 ? "icon_music"
                        : id == R.drawable.zone_phone_24 ? "icon_phone"
                        : id == R.drawable.zone_computer_24 ? "icon_computer"
                        : id == R.drawable.zone_tv_24 ? "icon_tv"
                        : id == R.drawable.zone_album_24 ? "icon_album"
                        : id == R.drawable.zone_music_note_24 ? "icon_note"
                        : id == R.drawable.zone_bathtub_24 ? "icon_bath"
                        : id == R.drawable.zone_hotel_24 ? "icon_hotel"
                        : id == R.drawable.zone_king_bed_24 ? "icon_king_bed"
                        : id == R.drawable.zone_wc_24 ? "icon_wc"
                        : id == R.drawable.zone_boombox_24 ? "icon_boombox"
                        : id == R.drawable.zone_weekend_24 ? "icon_weekend"
                        : id == R.drawable.zone_countertops_24 ? "icon_countertops"
                        : id == R.drawable.zone_microwave_24 ? "icon_microwave"
                        : id == R.drawable.zone_garage_24 ? "icon_garage"
                        : id == R.drawable.zone_smoking_rooms_24 ? "icon_smoking"
                        : id == R.drawable.zone_pool_24 ? "icon_pool"
                        : id == R.drawable.zone_fitness_center_24 ? "icon_fitness"
                        : id == R.drawable.zone_paper_roll_24 ? "icon_paper_roll"
                        : id == R.drawable.zone_glass_mug_variant_24 ? "icon_glass_mug"
                        : id == R.drawable.zone_coffee_24 ? "icon_coffee"
                        : id == R.drawable.zone_library_24 ? "icon_library"
                        : id == R.drawable.zone_kitchen_24 ? "icon_kitchen"
                        : id == R.drawable.zone_casino_24 ? "icon_casino"
                        : id == R.drawable.zone_spa_24 ? "icon_spa"
                        : id == R.drawable.zone_local_bar_24 ? "icon_bar"
                        : id == R.drawable.zone_build_24 ? "icon_build"
                        : id == R.drawable.zone_restaurant_24 ? "icon_restaurant"
                        : id == R.drawable.zone_dining_24 ? "icon_dining"
                        : id == R.drawable.zone_outdoor_grill_24 ? "icon_grill"
                        : id == R.drawable.zone_local_florist_24 ? "icon_florist"
                        : id == R.drawable.zone_sports_basketball_24 ? "icon_sports"
                        : id == R.drawable.zone_people_24 ? "icon_people"
                        : id == R.drawable.zone_child_care_24 ? "icon_child"
                        : id == R.drawable.zone_pets_24 ? "icon_pets" : "";
                // Example: output "abc" with the headset drawable stores "icon_headset" under
                // "abc_icon".
                editor = activity.getSharedPreferences("AppData", Context.MODE_PRIVATE).edit().putString(output_id + "_icon", key);
            }
            else {
                editor = activity.getSharedPreferences("AppData", Context.MODE_PRIVATE).edit().remove(output_id + "_icon");
            }
            // apply writes asynchronously; the read in getIconResource below still sees the new
            // value because the in-memory preferences are updated at once.
            editor.apply();
            // Reread through getIconResource so a removed key falls back to the default icon.
            activity.outputButton.setImageResource(activity.getIconResource(output_id));
            // Uses the static service again so its notification is rebuilt after the icon change.
            RoonExtService.instance.buildNotification();
        }
    }

    /**
     * Looks up the saved icon key for an output and turns it into a drawable id; a missing or
     * unknown key gives R.drawable.notify. Also used for every row of the output and transfer
     * menus.
     */
    public int getIconResource(String output_id)
    {
        String str = getSharedPreferences("AppData", Context.MODE_PRIVATE).getString(output_id + "_icon", "");
        int res = UiHelpers.zoneIconResource(str);
        return res > 0 ? res : R.drawable.notify;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppLog.log("MainActivity", "onCreate...");

        // With readAgain true the defaults from the XML are applied on every create, but only to
        // keys that have no value yet, so user choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);

        setContentView(R.layout.activity_main);

        appNameView = findViewById(R.id.tv_app_name);
        outputNameView = findViewById(R.id.tv_output);
        outputMenuButton = findViewById(R.id.btn_output_menu);
        outputButton = findViewById(R.id.btn_output);
        transferZoneButton = findViewById(R.id.btn_transfer_zone);
        radioButton = findViewById(R.id.btn_radio);
        radioLabel = findViewById(R.id.tv_radio);
        // Hidden at start and again by setNowPlaying, so it only appears if other code makes it
        // visible.
        appNameView.setVisibility(View.INVISIBLE);

        // The large horizontal layout is recognised by the presence of this view; it selects the
        // fragment tag used in the two-pane branch.
        boolean landscape = findViewById(R.id.mainview_horizontal_large) != null;

        // Only the single-pane layout has a pager; without one the fragments go into two fixed
        // containers.
        pager = findViewById(R.id.viewpager);
        if (pager != null) {
            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    // Each page change is remembered so the next onCreate reopens the same page.
                    AppLog.getPrefs(MainActivity.this).edit().putInt("active_page", position).apply();
                }
            });
            pagerAdapter = new PagerAdapter(this);
            pager.setAdapter(pagerAdapter);
            // The saved page is restored without animation; ViewPager2 clamps an index beyond the
            // last page, for example index 1 while only one page exists.
            int index = getSharedPreferences("AppData", MODE_PRIVATE).getInt("active_page", 0);
            if (index > 0) {
                // Guard that throws before the page is changed while a fake drag is running.
                if (pager.isFakeDragging()) {
                    throw new IllegalStateException("Cannot change current item when ViewPager2 is fake dragging");
                }
                pager.setCurrentItem(index, false);
            }
        }
        else {
            // Fresh fragments are added on every create, which works because onSaveInstanceState
            // discards the saved fragment state.
            NowPlayingFragment nowPlayingFragment = new NowPlayingFragment();
            QueueFragment queueFragment = new QueueFragment();
            // These tags must match the lookups in getNowPlayingFragment and getQueueFragment:
            // "f0_h" or "f0_h_l" for the controls and "f1_h" for the queue.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container_f0, nowPlayingFragment, landscape ? "f0_h_l" : "f0_h")
                    .add(R.id.container_f1, queueFragment, "f1_h")
                    .commit();
        }

        appNameView.setOnClickListener(new ActivityClickListener(this));
        outputNameView.setOnClickListener(new OutputButtonListener(this));
        radioButton.setOnClickListener(new MainActivityClickListener(this));
        // Applies the no-art colours and background before any art arrives; fragments that have
        // not started are skipped by the null checks inside.
        setAlbumArt(null, null, null);

        // Locked to portrait until an output is chosen; showOutputMenu unlocks it.
        if (!getSharedPreferences("AppData", MODE_PRIVATE).getBoolean("output_selected", false))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // First launch time, written once and never overwritten; onResume uses it to wait 24 hours
        // before the donate hint.
        long installation_time = getSharedPreferences("AppData", MODE_PRIVATE).getLong("installation_time", 0L);
        if (installation_time <= 0) {
            installation_time = System.currentTimeMillis();
            getSharedPreferences("AppData", MODE_PRIVATE).edit()
                .putLong("installation_time", installation_time)
                .apply();
        }
        AppLog.log("MainActivity", "onCreate: installation_time = " + installation_time);

        // Returns at once when a client already exists, so a recreated activity with a live client
        // does not bind twice.
        startBillingClient();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        AppLog.log("MainActivity", "onStart...");
    }

    @Override
    public void onPause()
    {
        // An open popup is dismissed so it does not outlive the paused window; onDismiss is called
        // first so a listener such as MainMenuListener can stop its countdown handler.
        PopupMenu popupMenu = PopupMenu.current;
        if (popupMenu != null) {
            if (popupMenu.popup != null) { // displayed
                popupMenu.callback.onDismiss();
                PopupMenu.current.popup.dismiss();
            }
            // Cleared even when the popup was never displayed.
            PopupMenu.current = null;
        }
        if (RoonExtService.instance != null) {
            // The service stops treating the queue as requested while the activity is paused.
            RoonExtService.instance.queueRequested = false;
        }
        // Other code sees no activity while paused, matching onResume setting it again.
        instance = null;
        connectionRequested = false;
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppLog.log("MainActivity", "onResume...");
        // Set before anything else so service callbacks made during the rest of onResume can reach
        // this activity.
        instance = this;

        if (RoonExtService.instance != null) {
            // Asks the running service for queue images each time the activity returns to the
            // foreground.
            RoonExtService.instance.requestQueueImages(3);
        }

        // An empty crash record counts the same as none.
        String crash = getSharedPreferences("AppData", MODE_PRIVATE).getString("app_crash", null);
        if (crash != null && crash.isEmpty())
            crash = null;
        // Auto-starts the service with the last output only when no crash was recorded and the
        // service is not already running; "restore_output_id" is the fallback when
        // "current_output_id" is missing or empty.
        if (crash == null && RoonExtService.instance == null) {
            String oid = getSharedPreferences("AppData", MODE_PRIVATE).getString("current_output_id", null);
            if (oid == null || oid.isEmpty())
                oid = getSharedPreferences("AppData", MODE_PRIVATE).getString("restore_output_id", null);
            if (oid != null && oid.length() > 0) {
                Intent intent = new Intent(this, RoonExtService.class);
                intent.putExtra("output_id", oid);
                intent.setAction("ACTION_START_FOREGROUND_SERVICE");
                startService(intent);
            }
        }
        // After a crash both saved output ids are forgotten, so the next resume does not
        // auto-start the service; the dialog then lets the user either dismiss or pass the crash
        // text to CrashClearListener.
        if (crash != null)
        {
            SharedPreferences.Editor editor;
            editor = getSharedPreferences("AppData", MODE_PRIVATE).edit();
            editor.remove("current_output_id");
            editor.remove("restore_output_id");
            editor.apply();

            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
            dlgBuilder.setTitle(R.string.oops);
            dlgBuilder.setMessage(R.string.oops_msg);
            dlgBuilder.setNegativeButton(R.string.dlg_no, new CrashDialogListener(this));
            dlgBuilder.setPositiveButton(R.string.dlg_yes, new CrashClearListener(this, crash));
            dlgBuilder.create().show();
        }
        else {
            // A recorded exception is offered once per timestamp: the dialog shows only when its
            // timestamp differs from the last one shown and a non-empty stack exists; both
            // listeners receive that timestamp.
            long ack = getSharedPreferences("AppData", MODE_PRIVATE).getLong("exception_timestamp_shown", 0);
            long ts = getSharedPreferences("AppData", MODE_PRIVATE).getLong("exception_timestamp", 0);
            String stack = getSharedPreferences("AppData", MODE_PRIVATE).getString("exception_stack", null);
            if (ts > 0 && ts != ack && stack != null && !stack.isEmpty()) {
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
                dlgBuilder.setTitle(R.string.oops);
                dlgBuilder.setMessage(R.string.oops_msg);
                dlgBuilder.setNegativeButton(R.string.dlg_no, new ExceptionAckListener(this, ts));
                dlgBuilder.setPositiveButton(R.string.dlg_yes, new ExceptionSendListener(this, ts, stack));
                dlgBuilder.create().show();
            }
        }

        // Shown on every resume; showSwipeHint itself decides whether a hint is due.
        showSwipeHint();

        // The donate hint appears at most once, only after an output has been selected and at
        // least 24 hours after installation_time; a found purchase also sets the flag, so donors
        // never see it.
        if (!getSharedPreferences("AppData", MODE_PRIVATE).getBoolean("donate_hint_shown", false)
            && getSharedPreferences("AppData", MODE_PRIVATE).getBoolean("output_selected", false))
        {
            long installation_time = getSharedPreferences("AppData", MODE_PRIVATE).getLong("installation_time", 0L);
            if (installation_time > 0) {
                // Example: installed 90000 s ago gives seconds = 90000, which passes the 86400 s
                // check; 3600 s does not.
                long seconds = (System.currentTimeMillis() - installation_time) / 1000L;
                AppLog.log("MainActivity", "showDonateHint: seconds = " + seconds);
                if (seconds >= 24 * 60 * 60L) { // 24 hours
                    UiHelpers.showMessage(this, getString(R.string.donate_hint_title),
                              getString(R.string.donate_hint_msg));
                    getSharedPreferences("AppData", MODE_PRIVATE).edit().putBoolean("donate_hint_shown", true).apply();
                }
            }
        }
    }

    @Override
    public void onStop()
    {
        AppLog.log("MainActivity", "onStop...");
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        AppLog.log("MainActivity", "onDestroy...");
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        AppLog.log("MainActivity", "onSaveInstanceState...");
        super.onSaveInstanceState(outState);
        // Clears everything super saved, including fragment state, so a recreated activity builds
        // its views and fragments from scratch instead of restoring them.
        outState.clear();
    }

    /**
     * Closes the open volume slider when a touch lands outside its frame enlarged by a margin,
     * unless it hits a volume button. The event is always passed on to super, so the touch still
     * reaches its target.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        NowPlayingFragment nowPlayingFragment = getNowPlayingFragment();
        // volSliderHandler is non-null only while the slider is open.
        if (nowPlayingFragment == null || nowPlayingFragment.volSliderHandler == null) {
            // volume slider not open
        }
        else {
            Rect rFrame = new Rect();
            nowPlayingFragment.volSliderFrame.getGlobalVisibleRect(rFrame);

            Rect rBtnUp = new Rect();
            nowPlayingFragment.volUpButton.getGlobalVisibleRect(rBtnUp);

            Rect rBtnDown = new Rect();
            nowPlayingFragment.volDownButton.getGlobalVisibleRect(rBtnDown);

            int x = (int) ev.getX();
            int y = (int) ev.getY();
            // Taps on either volume button keep the slider open so repeated steps are possible.
            if (rBtnUp.contains(x, y) || rBtnDown.contains(x, y)) {
                // volume button click, keep the slider open
            } else {
                // The margin is a quarter of the frame width on all four sides, also vertically.
                // Example: a frame from x 100 to 300 (width 200) accepts x from 50 to 350.
                int x_l = rFrame.left - rFrame.width() / 4;
                int x_r = rFrame.right + rFrame.width() / 4;
                int y_t = rFrame.top - rFrame.width() / 4;
                int y_b = rFrame.bottom + rFrame.width() / 4;
                if (x < x_l || x > x_r || y < y_t || y > y_b) {
                    nowPlayingFragment.volSliderFrame.setVisibility(View.INVISIBLE);
                    // The pending auto-hide task is removed, and the handler and task are nulled
                    // so the check above sees the slider as closed.
                    nowPlayingFragment.volSliderHandler.removeCallbacks(nowPlayingFragment.volSliderHideTask);
                    nowPlayingFragment.volSliderHandler = null;
                    nowPlayingFragment.volSliderHideTask = null;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public final void showSwipeHint()
    {
        // The hint is scheduled only while it has never been shown, the pager shows two pages and
        // the first page is current; the runnable is posted 1200 ms later on the pager.
        if (!getSharedPreferences("AppData", MODE_PRIVATE).getBoolean("swipe_shown", false)
                && pager != null
                && pagerAdapter != null && pagerAdapter.pageCount > 1
                && pager.getCurrentItem() == 0)
        {
            pager.postDelayed(new SwipeHintRunnable(this), 1200L);
        }
    }

    public void OnBtnNext(View v)
    {
        if (RoonExtService.instance != null)
            RoonExtService.instance.next();
    }

    public void OnBtnPrev(View v)
    {
        if (RoonExtService.instance != null)
            RoonExtService.instance.previous();
    }

    /**
     * Chooses pause or play from the playing flag set by setPlayState; without a running service
     * the tap does nothing.
     */
    public void OnBtnPlayPause(View v)
    {
        if (playing) {
            if (RoonExtService.instance != null)
                RoonExtService.instance.pause();
        }
        else {
            if (RoonExtService.instance != null)
                RoonExtService.instance.play();
        }
    }

    public void OnBtnOutput(View v)
    {
        // With the service running it lists all outputs; otherwise the service is started only if
        // a connection test once succeeded, and connectionRequested records that request. Without
        // that flag the tap does nothing.
        if (RoonExtService.instance != null)
            showOutputMenu(RoonExtService.instance.getAllOutputs());
        else if (getSharedPreferences("AppData", MODE_PRIVATE).getBoolean("connection_tested", false)) {
            connectionRequested = true;
            Intent intent = new Intent(getApplicationContext(), RoonExtService.class);
            intent.setAction("ACTION_START_FOREGROUND_SERVICE");
            startService(intent);
        }
    }

    public void OnBtnOutputMenu(View v)
    {
        if (RoonExtService.instance == null)
            return;

        // The menu only opens for a current output, since its items act on that output.
        if (RoonExtService.instance.getCurrentOutput() == null)
            return;

        // Colours come from the last album art so the popup matches the screen.
        new PopupMenu(this, R.layout.menu_output, new MainMenuListener(), tintColor, backgroundTint, null, null, null).showAtAnchor(v, Gravity.RIGHT | Gravity.TOP, 0);
    }

    /**
     * The output menu's callback. The runnables it hands itself to read its activity and the
     * sleep-timer countdown's text, handler and runnable.
     */
    public class MainMenuListener implements PopupMenu.MenuCallback
    {

            /**
             * Outer activity kept as a field so the runnables that receive this listener can reach
             * it.
             */
            public final MainActivity activity = MainActivity.this;
            public TextView sleepTimerText = null;
            public Handler sleepTimerHandler = null;
            public Runnable sleepTimerRunnable = null;

            @Override
            public boolean onMenuItemClick(int id, View view)
            {
                // Standby is sent once, for the first source control that supports it, and only
                // with a live connection, a zone and an output id; otherwise the click is silently
                // ignored.
                if (id == R.id.menu_item_standby) {
                    AppLog.log("MainActivity", "clicked on: standby...");
                    RoonExtService service = RoonExtService.instance;
                    if (service != null) {
                        RoonObj.Output output = service.getCurrentOutput();
                        if (output != null && output.source_controls != null)
                            for (RoonObj.SourceControl source_control : output.source_controls) {
                                if (source_control.supports_standby) {

                                    RoonExtService rs = RoonExtService.instance;

                                    WebSocketThread connection = rs.connection;
                                    if (connection == null || rs.zone == null)
                                        return true;
                                    String output_id = rs.outputId;
                                    if (output_id == null)
                                        return true;

                                    // The message names the output; startCommandTimeout runs after
                                    // sending.
                                    SocketMessageOut box = new SocketMessageOut();
                                    box.command = "standby";
                                    box.output_id = output_id;
                                    connection.send(box);
                                    rs.startCommandTimeout();
                                    break;
                                }
                            }
                    }
                } else if (id == R.id.menu_item_sleep_timer) {
                    AppLog.log("MainActivity", "clicked on: sleep timer...");
                    // A new Handler binds to the calling thread's looper; the runnable receives
                    // this listener and runs 100 ms later instead of inside the click.
                    new Handler().postDelayed(new SleepTimerMenuRunnable(this), 100L);
                } else if (id == R.id.menu_item_disconnect) {
                    AppLog.log("MainActivity", "clicked on: disconnect...");
                    Context ctx = MainActivity.this;
                    // Saved output ids are cleared only when there was a service to disconnect,
                    // and clearing them keeps onResume from auto-starting it again.
                    if (RoonExtService.instance != null) {
                        RoonExtService.instance.handleDisconnected();
                        SharedPreferences.Editor editor;
                        editor = ctx.getSharedPreferences("AppData", MODE_PRIVATE).edit();
                        editor.remove("current_output_id");
                        editor.remove("restore_output_id");
                        editor.apply();
                    }
                } else if (id == R.id.menu_item_icon) {
                    AppLog.log("MainActivity", "clicked on: change icon...");
                    // Posted like the sleep-timer item, 100 ms later with this listener.
                    new Handler().postDelayed(new IconMenuRunnable(this), 100L);
                }
                return true;
            }

            @Override
            public boolean isItemEnabled(int id, View view)
            {
                // Enabled exactly when the current output has a source control that supports
                // standby, the same test onMenuItemClick uses.
                if (id == R.id.menu_item_standby) {
                    RoonExtService service = RoonExtService.instance;
                    if (service == null)
                        return false;
                    RoonObj.Output output = service.getCurrentOutput();
                    if (output == null)
                        return false;
                    if (output.source_controls != null)
                        for (RoonObj.SourceControl source_control : output.source_controls)
                            if (source_control.supports_standby)
                                return true;
                    return false;
                } else if (id == R.id.menu_item_sleep_timer) {
                    // The sleep-timer item is always enabled; this method also starts the
                    // countdown when a timer is running and the item has its text view. The
                    // runnable runs once at once to fill the text, is posted again after 1 s, and
                    // onDismiss removes it.
                    if (RoonExtService.instance == null)
                        return true;
                    long left = RoonExtService.instance.getSleepTimerRemaining();
                    if (left <= 0)
                        return true;
                    sleepTimerText = view.findViewById(R.id.tv_menu_item_sleep_timer);
                    if (sleepTimerText == null)
                        return true;
                    sleepTimerHandler = new Handler();
                    sleepTimerRunnable = new SleepTimerCountdownRunnable(this);
                    sleepTimerRunnable.run();
                    sleepTimerHandler.postDelayed(sleepTimerRunnable, 1000L);
                }
                return true;
            }

            @Override
            public void onDismiss()
            {
                // Stops the countdown started in isItemEnabled so it does not keep running after
                // the popup closes.
                if (sleepTimerHandler != null) {
                    sleepTimerHandler.removeCallbacks(sleepTimerRunnable);
                    sleepTimerRunnable = null;
                    sleepTimerHandler = null;
                }
                sleepTimerText = null;
            }

    }

    /**
     * Lists outputs from every zone except the current output's zone, each output id once, and
     * opens the transfer popup. Nothing happens without a service, a current output, a zone id or
     * any candidate output.
     */
    public void OnBtnTransferZone(View v)
    {
        if (RoonExtService.instance == null)
            return;

        RoonObj.Output output = RoonExtService.instance.getCurrentOutput();
        if (output == null)
            return;
        if (output.zone_id == null || output.zone_id.isEmpty())
            return;

        RoonExtService service = RoonExtService.instance;
        String excludeZoneId = output.zone_id;

        // Example: current zone A holds o1, zone B holds o2 and o3, zone C holds o3; the map ends
        // with o2 and o3, keeping the first o3 seen. HashMap order makes the menu order
        // unspecified.
        HashMap<String, RoonObj.Output> outputMap = new HashMap<>();
        if (service.zones != null)
            for (RoonObj.Zone zone : service.zones) {
                if (zone.outputs == null || excludeZoneId.equals(zone.zone_id))
                    continue;
                for (RoonObj.Output output2 : zone.outputs) {
                    if (!outputMap.containsKey(output2.output_id))
                        outputMap.put(output2.output_id, output2);
                }
            }

        if (outputMap.isEmpty())
            return;

        // outputs, titles and iconIds are parallel arrays, so row i of the popup is outputs[i];
        // TransferMenuListener receives the same outputs array.
        int count = outputMap.size();
        RoonObj.Output[] outputs = new RoonObj.Output[count];
        outputMap.values().toArray(outputs);

        String[] titles = new String[count];
        int[] iconIds = new int[count];
        int i = 0;
        for (RoonObj.Output output2 : outputs) {
            iconIds[i] = getIconResource(output2.output_id);
            titles[i++] = output2.display_name;
        }

        new PopupMenu(this, R.layout.menu_select_output,
                new TransferMenuListener(this, outputs), tintColor, backgroundTint, titles, iconIds,
                getString(R.string.title_transfer_zone)).showAtAnchor(transferZoneButton, Gravity.RIGHT | Gravity.TOP, 0);
    }

    public void showLibraryMenu()
    {
        RoonExtService service = RoonExtService.instance;
        if (service == null)
            return;
        // Extensions reporting an API version below 65543 get an update message instead of the
        // menu.
        if (service.apiVersion < 65543) {
            UiHelpers.showMessage(this, getString(R.string.roonext_update_available_title), getString(R.string.please_update_extension));
            return;
        }

        new PopupMenu(this, R.layout.menu_library, new PopupMenu.MenuCallback() {

            @Override
            public boolean onMenuItemClick(int id, View view)
            {
                if (id == R.id.menu_item_iradio) {
                    AppLog.log("MainActivity", "clicked on: iradio...");
                    RoonExtService service = RoonExtService.instance;
                    if (service != null) {
                        // Each item browses its hierarchy with pop_all set, passing a distinct
                        // label string as the second argument.
                        RoonObj.BrowseOptionsPopAll options = new RoonObj.BrowseOptionsPopAll();
                        options.hierarchy = "internet_radio";
                        options.pop_all = true;
                        service.browse(options, "menu_library_iradio");
                    }
                } else if (id == R.id.menu_item_playlists) {
                    AppLog.log("MainActivity", "clicked on: playlists...");
                    RoonExtService service = RoonExtService.instance;
                    if (service != null) {
                        RoonObj.BrowseOptionsPopAll options = new RoonObj.BrowseOptionsPopAll();
                        options.hierarchy = "playlists";
                        options.pop_all = true;
                        service.browse(options, "menu_library_playlists");
                    }
                }
                return true;
            }

            @Override
            public boolean isItemEnabled(int id, View view)
            {
                return true;
            }

            @Override
            public void onDismiss()
            {
            }

        }, 0, 0, null, null, null).showAtAnchor(radioButton, Gravity.LEFT | Gravity.BOTTOM, 0);
    }

    public void OnBtnRoon(View v)
    {
        // Returns null when the package named here is not installed or has no launcher entry, and
        // then only a log line is written.
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.roon.mobile");
        if (intent != null) {
            AppLog.log("MainActivity", "launching roon...");
            startActivity(intent);
        }
        else
            AppLog.log("MainActivity", "roon launch intent not found");
    }

    /**
     * These layout click handlers forward to the now-playing fragment only once it has started;
     * before that the tap is dropped.
     */
    public void OnBtnTestConnection(View v)
    {
        NowPlayingFragment fragment = getNowPlayingFragment();
        if (fragment != null)
            fragment.OnBtnTestConnection(v);
    }

    public void OnBtnVolUp(View v)
    {
        NowPlayingFragment fragment = getNowPlayingFragment();
        if (fragment != null)
            fragment.OnBtnVolUp(v);
    }

    public void OnBtnVolDown(View v)
    {
        NowPlayingFragment fragment = getNowPlayingFragment();
        if (fragment != null)
            fragment.OnBtnVolDown(v);
    }

    public void OnBtnRepeat(View v)
    {
        NowPlayingFragment fragment = getNowPlayingFragment();
        if (fragment != null)
            fragment.OnBtnRepeat(v);
    }

    public void OnBtnShuffle(View v)
    {
        NowPlayingFragment fragment = getNowPlayingFragment();
        if (fragment != null)
            fragment.OnBtnShuffle(v);
    }

    public void OnBtnRadio(View v)
    {
        NowPlayingFragment fragment = getNowPlayingFragment();
        if (fragment != null)
            fragment.OnBtnRadio(v);
    }

    public void OnBtnMenu(View v)
    {
        // The main menu: settings and about start activities, restart sends a command, donate
        // opens a dialog and the last item shares the debug log.
        new PopupMenu(this, R.layout.menu_main, new PopupMenu.MenuCallback() {

            @Override
            public boolean onMenuItemClick(int id, View view)
            {
                if (id == R.id.menu_item_settings) {
                    AppLog.log("MainActivity", "clicked on: settings...");
                    startActivity(new Intent(MainActivity.this, PrefsActivity.class));
                } else if (id == R.id.menu_item_about) {
                    AppLog.log("MainActivity", "clicked on: about...");
                    startActivity(new Intent(MainActivity.this, AboutActivity.class));
                } else if (id == R.id.menu_item_restart) {
                    AppLog.log("MainActivity", "clicked on: restart...");
                    RoonExtService service = RoonExtService.instance;
                    if (service != null) {
                        WebSocketThread connection = service.connection;
                        // Restart is sent only with a live connection, a zone and an output id;
                        // unlike standby the message carries only the command.
                        if (connection != null && service.zone != null && service.outputId != null) {
                            SocketMessageOut box = new SocketMessageOut();
                            box.command = "restart";
                            connection.send(box);
                            service.startCommandTimeout();
                        }
                    }
                } else if (id == R.id.menu_item_donate) {
                    AppLog.log("MainActivity", "clicked on: donate...");
                    MainActivity activity = MainActivity.this;

                    // Each radio button gets a listener holding the other two; the positive button
                    // hands all three and the callback to RadioChoiceListener.
                    MainActivityCallback callback = new MainActivityCallback(activity);

                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
                    View layout = activity.getLayoutInflater().inflate(R.layout.donate_dlg, null);
                    dlgBuilder.setView(layout);
                    RadioButton rb_2eur = (RadioButton) layout.findViewById(R.id.rb_2eur);
                    RadioButton rb_4eur = (RadioButton) layout.findViewById(R.id.rb_4eur);
                    RadioButton rb_8eur = (RadioButton) layout.findViewById(R.id.rb_8eur);
                    rb_2eur.setOnClickListener(new RadioPairResetListener(rb_4eur, rb_8eur));
                    rb_4eur.setOnClickListener(new RadioPairClearListener(rb_2eur, rb_8eur));
                    rb_8eur.setOnClickListener(new RadioPairDeselectListener(rb_2eur, rb_4eur));

                    dlgBuilder.setTitle(R.string.menu_donate);
                    // Not cancelable, so the back key or a touch outside does not close it; only
                    // its buttons do.
                    dlgBuilder.setCancelable(false);
                    dlgBuilder.setPositiveButton(R.string.go_ahead, new RadioChoiceListener(rb_2eur, callback, rb_4eur, rb_8eur));
                    dlgBuilder.setNegativeButton(R.string.cancel, CancelDialogListener.INSTANCE);
                    dlgBuilder.create().show();
                } else if (id == R.id.menu_item_send_debug_log) {
                    AppLog.log("MainActivity", "clicked on: send debug log...");

                    // The log text from AppLog.dump goes out as plain text through the system
                    // chooser, so the user picks the app that sends it.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
                    intent.putExtra(Intent.EXTRA_TEXT, AppLog.dump());
                    intent.putExtra(Intent.EXTRA_SUBJECT, "it'roXs! debug log");
                    startActivity(Intent.createChooser(intent,
                            getString(R.string.menu_send_debug_log)));
                }
                return true;
            }

            @Override
            public boolean isItemEnabled(int id, View view)
            {
                if (id == R.id.menu_item_restart) {
                    RoonExtService service = RoonExtService.instance;
                    // Restart is enabled only with a running service that reports API version
                    // 65542 or higher.
                    return (service != null) && (service.apiVersion >= 65542);
                }
                return true;
            }

            @Override
            public void onDismiss()
            {
            }

        }, 0, 0, null, null, null).showAtAnchor(v, Gravity.RIGHT | Gravity.BOTTOM, 0);
    }

    /**
     * Returns the NowPlayingFragment only once it has started, else null, so every caller checks
     * for null. With the pager the tag is "f0", the tag FragmentStateAdapter gives page 0. In the
     * two-pane layout it is either of the two tags set in onCreate.
     */
    public NowPlayingFragment getNowPlayingFragment()
    {
        Fragment fragment;
        if (pager != null) {
            fragment = getSupportFragmentManager().findFragmentByTag("f0");
            return (fragment instanceof NowPlayingFragment)
                    && ((NowPlayingFragment)fragment).started ? (NowPlayingFragment)fragment
                                                              : null;
        }
        else {
            fragment = getSupportFragmentManager().findFragmentByTag("f0_h");
            if (fragment == null)
                fragment = getSupportFragmentManager().findFragmentByTag("f0_h_l");
            return (fragment instanceof NowPlayingFragment)
                    && ((NowPlayingFragment)fragment).started ? (NowPlayingFragment)fragment
                                                              : null;
        }
    }

    /**
     * Same rule as getNowPlayingFragment: tag "f1" with the pager, "f1_h" in the two-pane layout,
     * and null until the fragment has started.
     */
    public QueueFragment getQueueFragment()
    {
        Fragment fragment;
        if (pager != null) {
            fragment = getSupportFragmentManager().findFragmentByTag("f1");
            return (fragment instanceof QueueFragment)
                    && ((QueueFragment)fragment).started ? (QueueFragment)fragment
                                                         : null;
        }
        else {
            fragment = getSupportFragmentManager().findFragmentByTag("f1_h");
            return (fragment instanceof QueueFragment)
                    && ((QueueFragment)fragment).started ? (QueueFragment)fragment
                                                         : null;
        }
    }

    /**
     * Updates the header for the current output, or shows the no-output state when name is null.
     * The queue fragment is told to update, with true passed when there is no name or no service.
     */
    public void setOutputDisplayName(String name, String output_id)
    {
        QueueFragment queueFragment = getQueueFragment();
        if (queueFragment != null) {
            queueFragment.updateQueue(name == null || RoonExtService.instance == null);
        }

        if (name == null) {
            // Without an output the menu and transfer buttons are dimmed to 30% alpha and the
            // default icon is shown.
            outputMenuButton.setAlpha(0.3f);
            transferZoneButton.setAlpha(0.3f);
            outputNameView.setText(R.string.no_output_selected);
            outputButton.setImageResource(R.drawable.notify);
        }
        else {
            outputMenuButton.setAlpha(1.0f);
            transferZoneButton.setAlpha(1.0f);
            outputNameView.setText(name);
            outputButton.setImageResource(getIconResource(output_id));

            RoonExtService service = RoonExtService.instance;
            if (service != null) {
                // Logged as eight hex digits with the format string shown.
                int version = service.apiVersion;
                AppLog.log("NowPlayingFragment", new StringBuilder("setOutputDisplayName: roonextversion = 0x")
                        .append(String.format(Locale.getDefault(), "%08x", Integer.valueOf(version))).toString());
                // older extension: ask for an update at most once a day
                if (version < 65545) {
                    long now = System.currentTimeMillis();
                    // Whole days since the last update message; the dialog shows only when that is
                    // at least 1. Example: a stored 0 (never shown) passes at once, while a
                    // message 10 hours ago gives 0 and is skipped.
                    if ((now - getSharedPreferences("AppData", MODE_PRIVATE).getLong("last_update_message", 0L)) / DateUtils.DAY_IN_MILLIS > 0L) {
                        getSharedPreferences("AppData", MODE_PRIVATE).edit()
                                .putLong("last_update_message", now)
                                .apply();
                        // Posted 333 ms later on the calling thread's looper.
                        new Handler().postDelayed(new UpdateDialogTask(this), 333L);
                    }
                }
            }
        }
    }

    /**
     * With null art it restores the no-art look. Otherwise it caches a large version of the art by
     * image key, rebuilds the blurred window background when the key changes, then derives
     * background and text colours from a palette and pushes art and colours to the started
     * fragments.
     */
    public void setAlbumArt(Bitmap art, String imageKey, Bitmap origArt)
    {
        if (art == null) {
            tintColor = 0;
            backgroundTint = 0;
            backgroundColor = getResources().getColor(R.color.colorNothingPlayingBkgnd);
            textColor = getResources().getColor(R.color.colorNothingPlayingText);
            // With no art the tints are 0 and albumArtId is reset, so the next art rebuilds its
            // background even if its key was seen before.
            getWindow().setBackgroundDrawableResource(R.drawable.nothing);
            albumArtId = null;

            outputButton.setColorFilter(textColor);
            outputMenuButton.setColorFilter(textColor);
            transferZoneButton.setColorFilter(textColor);
            outputNameView.setTextColor(textColor);

            NowPlayingFragment nowPlayingFragment = getNowPlayingFragment();
            if (nowPlayingFragment != null) {
                nowPlayingFragment.setAlbumArt(null, 0, 0);
            }

            QueueFragment queueFragment = getQueueFragment();
            if (queueFragment != null)
                queueFragment.applyArtwork(null, 0, 0);

            return;
        }

        Bitmap bitmap;
        // Without an image key neither caching nor the blurred background is done; the art only
        // feeds the palette.
        if (imageKey != null)
        {
            int w = art.getWidth();
            int h = art.getHeight();
            AppLog.log("MainActivity", "setAlbumArt: w = " + w + ", h = " + h);
            // Art under 512 pixels on both sides counts as small; a new key then requests an
            // 800-pixel version while the small one is shown. Example: 300x300 with a new key and
            // no origArt requests the large image and uses the 300x300 art meanwhile.
            if (w < 512 && h < 512) {
                // albumArtKey changes here, so the large image arriving later for this key is
                // recognised at the equals check below.
                if (!imageKey.equals(albumArtKey)) {
                    albumArtKey = imageKey;
                    // origArt supplied with the small art is used directly and cached, so no large
                    // image is requested.
                    if (origArt == null) {
                        AppLog.log("NowPlayingFragment", "setAlbumArt: requesting large image");
                        albumArt = null;
                        RoonExtService service = RoonExtService.instance;
                        if (service != null)
                            service.requestImage(imageKey, 800, "main");
                        bitmap = art;
                    }
                    else {
                        AppLog.log("NowPlayingFragment", "setAlbumArt: using unscaled image (1)");
                        albumArt = origArt;
                        bitmap = origArt;
                    }
                }
                else if (origArt == null) {
                    // Same key again: the cached large image, if it has arrived, replaces the
                    // small art.
                    if (albumArt != null) {
                        AppLog.log("NowPlayingFragment", "setAlbumArt: image already loaded");
                        bitmap = albumArt;
                    }
                    else {
                        bitmap = art;
                    }
                }
                else {
                    AppLog.log("NowPlayingFragment", "setAlbumArt: using unscaled image (2)");
                    albumArt = origArt;
                    bitmap = origArt;
                }
            }
            else {
                // Large art is cached only when it belongs to the current key, so a late image for
                // an old key is shown this once but not kept. Example: an 800x800 image for the
                // current key is stored in albumArt.
                if (imageKey.equals(albumArtKey))
                    albumArt = art;
                bitmap = art;
            }

            // The expensive background work runs once per image key.
            if (albumArtId == null || !albumArtId.equals(imageKey)) {
                albumArtId = imageKey;

                // thumbnail with the longer side at 128 pixels
                int artWidth = bitmap.getWidth();
                int artHeight = bitmap.getHeight();
                // Example: 800x600 gives 128x96, and 600x800 gives 96x128; integer division rounds
                // down.
                int thumbWidth = 128;
                int thumbHeight;
                if (artWidth >= artHeight) {
                    thumbHeight = artHeight * 128 / artWidth;
                }
                else {
                    thumbWidth = artWidth * 128 / artHeight;
                    thumbHeight = 128;
                }
                // Filtered scaling keeps the thumbnail smooth; it is the source of both the
                // luminance grid and the blur.
                Bitmap thumb = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, true);

                // 4x4 luminance grid of the thumbnail
                Bitmap tiny = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(thumb,
                        64, 64, true), 32, 32, true), 16, 16, true), 8, 8, true), 4, 4, true);
                // Halving from 64 down to 4 averages the image step by step, so each of the 16
                // cells reflects its whole region.
                int[] lum = new int[16];
                int lumSum = 0;
                for (int row = 0; row < 4; row++) {
                    for (int col = 0; col < 4; col++) {
                        int pixel = tiny.getPixel(col, row);
                        // Weights add up to 1000, so each cell stays between 0 and 255.
                        int l = (Color.red(pixel) * 330 + Color.green(pixel) * 370 + Color.blue(pixel) * 300) / 1000;
                        lum[row * 4 + col] = l;
                        lumSum += l;
                    }
                }
                // The average uses all 16 cells, while the corners are then zeroed so they sort to
                // the bottom and never count among the brightest.
                int avgLum = lumSum / 16;
                lum[0] = 0;
                lum[3] = 0;
                lum[12] = 0;
                lum[15] = 0;
                // After the ascending sort, indexes 11 to 15 hold the five brightest cells.
                Arrays.sort(lum);
                AppLog.log("MainActivity", "setAlbumArt: _d = " + avgLum + ", _l = " + Arrays.toString(lum));
                int light = (lum[15] + lum[14] + lum[13] + lum[12] + lum[11]) / 5;
                // boost = 40 minus the gap between the brightest cells and the average, floored at
                // 0, so evenly lit art is treated as brighter. Example: average 100 and light 110
                // give boost 30, and light becomes 140.
                int boost = 40 - (light - avgLum);
                if (boost < 0)
                    boost = 0;
                AppLog.log("MainActivity", "setAlbumArt: l = " + light + ", d = " + boost);
                // The boost only applies below 150 and never lifts light past 150.
                if (light < 150) {
                    light += boost;
                    if (light > 150)
                        light = 150;
                }
                int alpha;
                // alpha darkens the brightest area to about 80. Example: light 140 gives (1 -
                // 80/140) * 255 = 109; light at or below 80 gives 0 and no darkening.
                if (light > 80)
                    alpha = (int) ((1.0 - (double) 80 / light) * 255.0);
                else
                    alpha = 0;
                AppLog.log("MainActivity", "setAlbumArt: lMax = 80, a = " + alpha);

                new View(this).setTag(BlurBuilder.TAG);
                BlurSettings blur = new BlurSettings();
                // Black at that alpha; with SRC_ATOP each drawn pixel keeps its own alpha and its
                // colour is scaled by (1 - alpha/255). Example: alpha 109 scales by about 0.57,
                // taking light 140 down to about 80.
                blur.color = alpha << 24;
                blur.radius = 50;
                blur.width = thumb.getWidth();
                blur.height = thumb.getHeight();
                // The blur is done at the thumbnail's full size; a zero width or height skips it.
                int blurWidth = blur.width / 1;
                int blurHeight = blur.height / 1;
                int[] sizes = {blurWidth, blurHeight};
                boolean emptySize = false;
                for (int size : sizes) {
                    if (size == 0) {
                        emptySize = true;
                        break;
                    }
                }

                Bitmap blurred;
                if (!emptySize) {
                    blurred = Bitmap.createBitmap(blurWidth, blurHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(blurred);
                    float sampleScale = 1.0F / 1;
                    canvas.scale(sampleScale, sampleScale);
                    Paint paint = new Paint();
                    paint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
                    paint.setColorFilter(new PorterDuffColorFilter(blur.color, PorterDuff.Mode.SRC_ATOP));
                    canvas.drawBitmap(thumb, 0.0F, 0.0F, paint);
                    try {
                        // Blurs with radius 50; if RenderScript throws, the software stack blur
                        // below writes its result into the same bitmap.
                        UiHelpers.blur(this, blurred, blur.radius);
                    } catch (RSRuntimeException ex) {
                        // RenderScript failed: stack blur in software
                        int radius = blur.radius;
                        // A radius under 1 leaves no blurred image.
                        if (radius < 1) {
                            blurred = null;
                        }
                        else {
                            int bw = blurred.getWidth();
                            int bh = blurred.getHeight();
                            int wh = bw * bh;
                            int[] pix = new int[wh];
                            blurred.getPixels(pix, 0, bw, 0, 0, bw, bh);
                            int wm = bw - 1;
                            int hm = bh - 1;
                            // With radius 50, div is 101, the number of entries in the ring buffer
                            // covering the window.
                            int div = radius + radius + 1;
                            int[] reds = new int[wh];
                            int[] greens = new int[wh];
                            int[] blues = new int[wh];
                            int[] vmin = new int[Math.max(bw, bh)];
                            // divsum is the sum of the triangle weights 1, 2 .. 51 .. 2, 1, which
                            // is 51 * 51 = 2601; dv maps each weighted sum to its average.
                            // Example: a window of all 200 sums to 200 * 2601, and dv gives 200.
                            int divsum = div + 1 >> 1;
                            divsum *= divsum;
                            int dvSize = divsum * 256;
                            int[] dv = new int[dvSize];
                            for (int i = 0; i < dvSize; i++) {
                                dv[i] = i / divsum;
                            }
                            // Ring buffer of the RGB values currently in the window; stackpointer
                            // marks its centre.
                            int[][] stack = new int[div][3];
                            int r1 = radius + 1;
                            int yi = 0;
                            int yw = 0;
                            // Horizontal pass: each row's blurred channels go into reds, greens
                            // and blues, and the vertical pass then reads from there.
                            for (int row = 0; row < bh; row++) {
                                int rsum = 0;
                                int gsum = 0;
                                int bsum = 0;
                                int routsum = 0;
                                int goutsum = 0;
                                int boutsum = 0;
                                int rinsum = 0;
                                int ginsum = 0;
                                int binsum = 0;
                                // Fills the window for column 0; Math.max and Math.min clamp
                                // positions left of the edge to pixel 0 and right of it to the
                                // last pixel.
                                for (int i = -radius; i <= radius; i++) {
                                    int p = pix[Math.min(wm, Math.max(i, 0)) + yi];
                                    int[] sir = stack[i + radius];
                                    sir[0] = (p & 0xff0000) >> 16;
                                    sir[1] = (p & 0xff00) >> 8;
                                    sir[2] = p & 0xff;
                                    // Triangle weight: 51 at the centre, falling to 1 at the
                                    // window ends.
                                    int rbs = r1 - Math.abs(i);
                                    rsum += sir[0] * rbs;
                                    gsum += sir[1] * rbs;
                                    bsum += sir[2] * rbs;
                                    // Entries right of centre go into the in-sums, the centre and
                                    // the left side into the out-sums; moving one pixel subtracts
                                    // the out-sum and adds the in-sum.
                                    if (i > 0) {
                                        rinsum += sir[0];
                                        ginsum += sir[1];
                                        binsum += sir[2];
                                    }
                                    else {
                                        routsum += sir[0];
                                        goutsum += sir[1];
                                        boutsum += sir[2];
                                    }
                                }
                                int stackpointer = radius;
                                // Each step writes the average, drops the oldest entry, reads the
                                // pixel radius + 1 ahead (clamped to the last column), and moves
                                // the new centre entry from the in-sums to the out-sums.
                                for (int col = 0; col < bw; col++) {
                                    reds[yi] = dv[rsum];
                                    greens[yi] = dv[gsum];
                                    blues[yi] = dv[bsum];
                                    rsum -= routsum;
                                    gsum -= goutsum;
                                    bsum -= boutsum;
                                    int[] sir = stack[(stackpointer - radius + div) % div];
                                    routsum -= sir[0];
                                    goutsum -= sir[1];
                                    boutsum -= sir[2];
                                    // The look-ahead column depends only on col, so it is computed
                                    // on row 0 and reused for every row.
                                    if (row == 0) {
                                        vmin[col] = Math.min(col + radius + 1, wm);
                                    }
                                    int p = pix[yw + vmin[col]];
                                    sir[0] = (p & 0xff0000) >> 16;
                                    sir[1] = (p & 0xff00) >> 8;
                                    sir[2] = p & 0xff;
                                    rinsum += sir[0];
                                    ginsum += sir[1];
                                    binsum += sir[2];
                                    rsum += rinsum;
                                    gsum += ginsum;
                                    bsum += binsum;
                                    stackpointer = (stackpointer + 1) % div;
                                    sir = stack[stackpointer % div];
                                    routsum += sir[0];
                                    goutsum += sir[1];
                                    boutsum += sir[2];
                                    rinsum -= sir[0];
                                    ginsum -= sir[1];
                                    binsum -= sir[2];
                                    yi++;
                                }
                                yw += bw;
                            }
                            // Vertical pass on the horizontal result, column by column; it writes
                            // back into pix.
                            for (int col = 0; col < bw; col++) {
                                int rsum = 0;
                                int gsum = 0;
                                int bsum = 0;
                                int routsum = 0;
                                int goutsum = 0;
                                int boutsum = 0;
                                int rinsum = 0;
                                int ginsum = 0;
                                int binsum = 0;
                                // yp starts radius rows above the top; Math.max(0, yp) clamps
                                // those rows to row 0.
                                int yp = -radius * bw;
                                for (int i = -radius; i <= radius; i++) {
                                    int index = Math.max(0, yp) + col;
                                    int[] sir = stack[i + radius];
                                    sir[0] = reds[index];
                                    sir[1] = greens[index];
                                    sir[2] = blues[index];
                                    int rbs = r1 - Math.abs(i);
                                    rsum += reds[index] * rbs;
                                    gsum += greens[index] * rbs;
                                    bsum += blues[index] * rbs;
                                    if (i > 0) {
                                        rinsum += sir[0];
                                        ginsum += sir[1];
                                        binsum += sir[2];
                                    }
                                    else {
                                        routsum += sir[0];
                                        goutsum += sir[1];
                                        boutsum += sir[2];
                                    }
                                    if (i < hm) {
                                        yp += bw;
                                    }
                                }
                                int index = col;
                                int stackpointer = radius;
                                for (int row = 0; row < bh; row++) {
                                    // The original alpha is kept and the three blurred channels
                                    // are packed back into the pixel.
                                    pix[index] = pix[index] & 0xff000000 | dv[rsum] << 16 | dv[gsum] << 8 | dv[bsum];
                                    rsum -= routsum;
                                    gsum -= goutsum;
                                    bsum -= boutsum;
                                    int[] sir = stack[(stackpointer - radius + div) % div];
                                    routsum -= sir[0];
                                    goutsum -= sir[1];
                                    boutsum -= sir[2];
                                    if (col == 0) {
                                        // Row offset of the incoming pixel radius + 1 rows below,
                                        // clamped to the last row; computed for column 0 and
                                        // reused for every column.
                                        vmin[row] = Math.min(row + r1, hm) * bw;
                                    }
                                    int p = vmin[row] + col;
                                    sir[0] = reds[p];
                                    sir[1] = greens[p];
                                    sir[2] = blues[p];
                                    rinsum += sir[0];
                                    ginsum += sir[1];
                                    binsum += sir[2];
                                    rsum += rinsum;
                                    gsum += ginsum;
                                    bsum += binsum;
                                    stackpointer = (stackpointer + 1) % div;
                                    sir = stack[stackpointer];
                                    routsum += sir[0];
                                    goutsum += sir[1];
                                    boutsum += sir[2];
                                    rinsum -= sir[0];
                                    ginsum -= sir[1];
                                    binsum -= sir[2];
                                    index += bw;
                                }
                            }
                            // Copies the blurred pixels back into the bitmap so the crop below
                            // uses them.
                            blurred.setPixels(pix, 0, bw, 0, 0, bw, bh);
                        }
                    }
                }
                else {
                    blurred = null;
                }

                int bkgndWidth = blurred.getWidth();
                int bkgndHeight = blurred.getHeight();
                AppLog.log("MainActivity",
                        "setAlbumArt: wBkgnd = " + bkgndWidth + ", hBkgnd = " + bkgndHeight);
                Display display = getWindowManager().getDefaultDisplay();
                Point p = new Point();
                // The real size includes areas taken by system bars, so the crop matches the whole
                // screen.
                display.getRealSize(p);
                int displayWidth = p.x;
                int displayHeight = p.y;
                AppLog.log("MainActivity",
                        "setAlbumArt: wDisplay = " + displayWidth + ", hDisplay = " + displayHeight);
                int cropWidth;
                int cropHeight;
                // Crop the blurred image to the display's aspect ratio, keeping the full extent of
                // the longer display side. Example: a 1080x2400 display and a 128x128 blur give
                // cropWidth = 1080*128/2400 = 57 and cropHeight = 128.
                if (displayHeight > displayWidth) {
                    cropWidth = displayWidth * bkgndHeight / displayHeight;
                    if (cropWidth > bkgndWidth)
                        cropWidth = bkgndWidth;
                    cropHeight = bkgndHeight;
                }
                else {
                    cropHeight = displayHeight * bkgndWidth / displayWidth;
                    cropWidth = bkgndWidth;
                    if (cropHeight > bkgndHeight)
                        cropHeight = bkgndHeight;
                }
                // The crop is centred. Example: a 128-pixel-wide blur cropped to 57 starts at x =
                // (128 - 57) / 2 = 35.
                Bitmap cropped = Bitmap.createBitmap(blurred, (bkgndWidth - cropWidth) / 2,
                        (bkgndHeight - cropHeight) / 2, cropWidth, cropHeight);
                // BitmapDrawable fills its bounds by default, so the small crop is stretched over
                // the whole window.
                getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), cropped));
            }
        }
        else {
            bitmap = art;
        }

        // palette of the album art
        // A null or recycled bitmap cannot be sampled, so this stops before any pixel is read.
        if (bitmap == null || bitmap.isRecycled()) {
            throw new IllegalArgumentException("Bitmap is not valid");
        }
        // Palette's defaults: the art scaled down to about 12544 pixels, at most 16 colours, its
        // default filter and the six targets below. A target with no qualifying swatch gives
        // null, which the colour choices below treat as absent.
        Palette palette = Palette.from(bitmap).generate();
        Palette.Swatch dominantSwatch = palette.getDominantSwatch();

        Palette.Swatch vibrantSwatch = palette.getSwatchForTarget(Target.VIBRANT);
        Palette.Swatch lightVibrantSwatch = palette.getSwatchForTarget(Target.LIGHT_VIBRANT);
        Palette.Swatch darkVibrantSwatch = palette.getSwatchForTarget(Target.DARK_VIBRANT);
        Palette.Swatch mutedSwatch = palette.getSwatchForTarget(Target.MUTED);
        Palette.Swatch lightMutedSwatch = palette.getSwatchForTarget(Target.LIGHT_MUTED);
        Palette.Swatch darkMutedSwatch = palette.getSwatchForTarget(Target.DARK_MUTED);

        // Order of choice: 0xff181818, replaced by the dominant swatch, then overridden by dark
        // vibrant when its luminance is under 32, else dark muted, dark vibrant, muted or vibrant,
        // the first one present. The dominant colour is kept only when none of these exists.
        int color_bkgnd = 0xff181818;
        if (dominantSwatch != null)
            color_bkgnd = dominantSwatch.getRgb();
        if (darkVibrantSwatch != null && luminance(darkVibrantSwatch.getRgb()) < 32.0F) {
            color_bkgnd = darkVibrantSwatch.getRgb();
            AppLog.log("MainActivity", "setAlbumArt: bkgnd color -> vibrant dark (l)");
        }
        else if (darkMutedSwatch != null) {
            color_bkgnd = darkMutedSwatch.getRgb();
            AppLog.log("MainActivity", "setAlbumArt: bkgnd color -> muted dark");
        }
        else if (darkVibrantSwatch != null) {
            color_bkgnd = darkVibrantSwatch.getRgb();
            AppLog.log("MainActivity", "setAlbumArt: bkgnd color -> vibrant dark");
        }
        else if (mutedSwatch != null) {
            color_bkgnd = mutedSwatch.getRgb();
            AppLog.log("MainActivity", "setAlbumArt: bkgnd color -> muted");
        }
        else if (vibrantSwatch != null) {
            color_bkgnd = vibrantSwatch.getRgb();
            AppLog.log("MainActivity", "setAlbumArt: bkgnd color -> vibrant");
        }

        float[] hsv = new float[3];
        // Darkened to luminance 23, saturation capped at 0.5, then darkened again because lowering
        // saturation can raise luminance. Example: (255,0,0) has luminance 76.7 and darkens to
        // (76,0,0); at saturation 0.5 it is (76,38,38) with 49.4, and the second pass gives
        // (35,18,18), about 23.
        Color.colorToHSV(adjustColorLightness(color_bkgnd, 23.0F, true), hsv);
        AppLog.log("MainActivity", "setAlbumArt: bkgnd color hsv = " + Arrays.toString(hsv));
        if (hsv[1] > 0.5f)
            hsv[1] = 0.5f;
        backgroundColor = adjustColorLightness(Color.HSVToColor(255, hsv), 23.0F, true);
        // hsv now holds the final background's hue, which the default text colour reuses.
        Color.colorToHSV(backgroundColor, hsv);

        // Default text colour: the background hue at saturation 0.25 and value 0.85.
        hsv[1] = 0.25f;
        hsv[2] = 0.85f;
        int color_text = Color.HSVToColor(255, hsv);
        // The first of light muted, light vibrant and vibrant whose luminance exceeds 140 wins;
        // failing that, the first present of light muted, light vibrant, muted and vibrant;
        // otherwise the default stays.
        if (lightMutedSwatch != null && luminance(lightMutedSwatch.getRgb()) > 140.0F) {
            color_text = lightMutedSwatch.getRgb();
            AppLog.log("MainActivity", "setAlbumArt: text color -> muted light (l)");
        }
        else if (lightVibrantSwatch != null && luminance(lightVibrantSwatch.getRgb()) > 140.0F) {
            color_text = lightVibrantSwatch.getRgb();
            AppLog.log("MainActivity", "setAlbumArt: text color -> vibrant light (l)");
        }
        else if (vibrantSwatch != null && luminance(vibrantSwatch.getRgb()) > 140.0F) {
            color_text = vibrantSwatch.getRgb();
            AppLog.log("MainActivity", "setAlbumArt: text color -> vibrant (l)");
        }
        else if (lightVibrantSwatch != null && luminance(lightVibrantSwatch.getRgb()) > 140.0F) {
            color_text = lightVibrantSwatch.getRgb();
            AppLog.log("MainActivity", "setAlbumArt: text color -> vibrant light (l)");
        }
        else if (lightMutedSwatch != null && luminance(lightMutedSwatch.getRgb()) > 140.0F) {
            color_text = lightMutedSwatch.getRgb();
            AppLog.log("MainActivity", "setAlbumArt: text color -> muted light (l)");
        }
        else if (lightMutedSwatch != null) {
            color_text = lightMutedSwatch.getRgb();
            AppLog.log("MainActivity", "setAlbumArt: text color -> muted light");
        }
        else if (lightVibrantSwatch != null) {
            color_text = lightVibrantSwatch.getRgb();
            AppLog.log("MainActivity", "setAlbumArt: text color -> vibrant light");
        }
        else if (mutedSwatch != null) {
            color_text = mutedSwatch.getRgb();
            AppLog.log("MainActivity", "setAlbumArt: text color -> muted");
        }
        else if (vibrantSwatch != null) {
            color_text = vibrantSwatch.getRgb();
            AppLog.log("MainActivity", "setAlbumArt: text color -> vibrant");
        }

        // Lightened to at least luminance 224 and capped at saturation 0.2, giving a near-white
        // tinted towards the art.
        Color.colorToHSV(adjustColorLightness(color_text, 224.0F, false), hsv);
        AppLog.log("MainActivity", "setAlbumArt: text color hsv = " + Arrays.toString(hsv));
        if (hsv[1] > 0.2f)
            hsv[1] = 0.2f;
        color_text = Color.HSVToColor(255, hsv);

        // Popups read tintColor and backgroundTint, so they follow the art like the header.
        textColor = color_text;
        backgroundTint = backgroundColor;
        tintColor = color_text;

        outputButton.setColorFilter(color_text);
        outputNameView.setTextColor(textColor);
        outputMenuButton.setColorFilter(textColor);
        transferZoneButton.setColorFilter(textColor);

        // Fragments that have not started yet miss this update.
        NowPlayingFragment nowPlayingFragment = getNowPlayingFragment();
        if (nowPlayingFragment != null) {
            nowPlayingFragment.setAlbumArt(bitmap, backgroundColor, textColor);
        }

        QueueFragment queueFragment = getQueueFragment();
        if (queueFragment != null) {
            queueFragment.applyArtwork(bitmap, backgroundColor, textColor);
        }
    }

    /**
     * Moves a colour's luminance to targetLuminance. With darken true it only darkens colours
     * brighter than the target; with darken false it only lightens darker ones. A colour already on
     * the right side is returned unchanged.
     */
    public final int adjustColorLightness(int color, float targetLuminance, boolean darken)
    {
        // Luminance on a 0 to 255 scale, computed by luminance below.
        float l = luminance(color);
        // Near-black cannot be scaled up, so it becomes a gray at the target level. Because the
        // luminance weights add up to 256, that gray has luminance targetLuminance exactly.
        // Example: target 224 gives (224, 224, 224).
        if (l < 1.0F && !darken) {
            int gray = (int) targetLuminance;
            return Color.argb(255, gray, gray, gray);
        }
        // Example: darkening (200,200,200) to 23 scales every channel by 23/200 = 0.115, giving
        // (23,23,23).
        if (l > targetLuminance && darken) {
            float d = targetLuminance / l;
            color = Color.argb(255, (int) (Color.red(color) * d + 0.5F), (int) (Color.green(color) * d + 0.5F),
                    (int) (Color.blue(color) * d + 0.5F));
            l = luminance(color);
        }
        else if (l < targetLuminance && !darken) {
            // Channels are floored at 1 so 255 divided by a channel stays finite.
            float r = Math.max(Color.red(color), 1);
            float g = Math.max(Color.green(color), 1);
            float b = Math.max(Color.blue(color), 1);
            // m is the smaller of the factor that reaches the target and the largest factor
            // keeping every channel at most 255. Example: (100,50,50) has luminance 65 and target
            // 224 gives 3.44, but 255/100 = 2.55 wins, so (255,128,128) with luminance 166.
            float m = Math.min(targetLuminance / l, Math.min(Math.min(255.0F / r, 255.0F / g), 255.0F / b));
            int red = (int) (r * m + 0.5F);
            int green = (int) (g * m + 0.5F);
            int blue = (int) (b * m + 0.5F);
            color = Color.argb(255, red, green, blue);
            // While still more than 1 below target, every channel moves towards 255 by dividing
            // its gap by d; d is above 1, so each non-zero gap shrinks by at least 1 and the loop
            // ends. Example: (255,128,128) with d = 229/166.2 becomes (255,163,163).
            for (float l2 = luminance(color); l2 + 1.0F < targetLuminance; l2 = luminance(color)) {
                float d = (5.0F + targetLuminance) / l2;
                red = 255 - (int) ((255 - red) / d);
                green = 255 - (int) ((255 - green) / d);
                blue = 255 - (int) ((255 - blue) / d);
                color = Color.argb(255, red, green, blue);
            }
        }
        return color;
    }

    public final float luminance(int rgb)
    {
        // Weights add to 256, so white gives exactly 255 and black 0.
        return (Color.red(rgb) * 77 + Color.green(rgb) * 150 + Color.blue(rgb) * 29) / 256.0F;
    }

    /**
     * Sends the timeline to the now-playing fragment, and redraws the queue's time text,
     * restarting its one-second ticker when playback animates.
     */
    public void setTrackTime(long elapsed, long duration, boolean animate, long remaining)
    {
        NowPlayingFragment fragment = getNowPlayingFragment();
        if (fragment != null) {
            fragment.updateTimeline(elapsed, duration, animate);
        }

        QueueFragment queueFragment = getQueueFragment();
        if (queueFragment != null) {
            // Any running ticker is removed first so two tickers never run at once.
            if (queueFragment.handler != null) {
                queueFragment.handler.removeCallbacks(queueFragment.tick);
                queueFragment.handler = null;
                queueFragment.tick = null;
            }
            queueFragment.setTimeText(elapsed, duration, remaining);
            // Only an animated track with a positive duration gets a ticker; the base time and
            // values are stored on the fragment and the first tick runs after 1000 ms.
            if (animate && duration > 0) {
                queueFragment.playStartMillis = System.currentTimeMillis();
                queueFragment.elapsedBase = elapsed;
                queueFragment.durationSeconds = duration;
                queueFragment.remainingSeconds = remaining;
                queueFragment.handler = new Handler();
                queueFragment.tick = new QueueTimerTask(queueFragment);
                queueFragment.handler.postDelayed(queueFragment.tick, 1000L);
            }
        }
    }

    /**
     * Sets or cancels the service's sleep timer and toasts the result; the toast appears only when
     * the service accepts the call, and nothing happens without a service.
     */
    public final void setSleepTimer(long minutes, boolean standby, boolean fadeout)
    {
        RoonExtService service = RoonExtService.instance;
        if (service != null) {
            int msgId;
            // The standby and fade-out choices are saved in AppData for positive durations only.
            if (minutes > 0L) {
                SharedPreferences.Editor editor = getSharedPreferences("AppData", MODE_PRIVATE).edit();
                editor.putBoolean("sleep_timer_standby", standby);
                editor.putBoolean("sleep_timer_fadeout", fadeout);
                editor.apply();
                // Example: 15 minutes with fade-out gives an end 900000 ms from now, and the
                // service receives now + 870000 so the fade ends on time.
                long endTime = minutes * 60L * 1000L + System.currentTimeMillis();
                // fade out during the last 30 seconds
                long time = fadeout ? endTime - 30000L : endTime;
                if (!RoonExtService.instance.setSleepTimer(time, standby, fadeout))
                    return;
                msgId = R.string.sleep_timer_set;
            }
            else {
                // Zero or negative minutes cancel with a zero time and both options off.
                if (!service.setSleepTimer(0L, false, false))
                    return;
                msgId = R.string.sleep_timer_canceled;
            }
            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
        }
    }

    public void setVolume(RoonObj.Volume volume)
    {
        NowPlayingFragment fragment = getNowPlayingFragment();
        if (fragment != null) {
            fragment.updateVolumeControls(volume);
        }
    }

    public void setVolumeLimits(float min, float max, float step, float val)
    {
        NowPlayingFragment fragment = getNowPlayingFragment();
        if (fragment != null) {
            fragment.setVolumeValue(min, max, step, val);
        }
    }

    public void setPlayState(
            boolean playing, boolean playEnabled, boolean nextEnabled, boolean prevEnabled, boolean shuffle,
            String loop, boolean radio)
    {
        AppLog.log("MainActivity", "setPlayState: playing = " + playing);

        // Stored for OnBtnPlayPause.
        this.playing = playing;

        NowPlayingFragment nowPlayingFragment = getNowPlayingFragment();
        if (nowPlayingFragment != null) {
            nowPlayingFragment.setControlState(
                    playing, playEnabled, nextEnabled, prevEnabled, shuffle,
                    loop, radio);
        }
        QueueFragment queueFragment = getQueueFragment();
        if (queueFragment != null)
            queueFragment.setControlState(playing, playEnabled, nextEnabled, prevEnabled);
    }

    public void setNowPlaying(String line1, String line2, String line3)
    {
        String rp = null;
        if (line3 != null && !line3.isEmpty()) {
            int i = line3.indexOf("[RP ");
            if (i > 0) {
                int j = line3.indexOf("]", i);
                if (j > 0) {
                    rp = line3.substring(i, j + 1);
                    line3 = line3.substring(0, i);
                    rp = rp.replace("[", "").replace("]", "");
                }
            }
        }

        NowPlayingFragment nowPlayingFragment = getNowPlayingFragment();
        if (nowPlayingFragment != null)
            nowPlayingFragment.setTrackInfo(line1, line2, line3);
        QueueFragment queueFragment = getQueueFragment();
        if (queueFragment != null)
            queueFragment.setTrackText(line1, line2, line3);

        appNameView.setVisibility(View.INVISIBLE);
        // A found tag switches the radio button to its logo and shows the label; otherwise the
        // default icon returns and the label is hidden and emptied.
        if (rp != null) {
            radioButton.setImageResource(R.drawable.rp_logo_32);
            radioLabel.setVisibility(View.VISIBLE);
            radioLabel.setText(rp);
        }
        else {
            radioButton.setImageResource(R.drawable.ic_music32);
            radioLabel.setVisibility(View.INVISIBLE);
            radioLabel.setText("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Opens the output picker for every output in map; choosing one saves it, adds the queue page,
     * unlocks rotation and switches the running service or starts it with that output.
     */
    public final void showOutputMenu(HashMap<String, RoonObj.Output> map)
    {
        // An empty or null map opens nothing.
        if (map == null || map.isEmpty())
            return;

        // Parallel arrays: the popup reports a row index as id, which indexes outputs directly.
        int count = map.size();
        RoonObj.Output[] outputs = new RoonObj.Output[count];
        map.values().toArray(outputs);

        String[] titles = new String[count];
        int[] iconIds = new int[count];
        int i = 0;
        for (RoonObj.Output output : outputs) {
            iconIds[i] = getIconResource(output.output_id);
            titles[i++] = output.display_name;
        }

        new PopupMenu(this, R.layout.menu_select_output, new PopupMenu.MenuCallback() {

            @Override
            public boolean onMenuItemClick(int id, View view)
            {
                AppLog.log("NowPlayingFragment", new StringBuilder("selected output: ")
                        .append(outputs[id].display_name).toString());
                NowPlayingFragment nowPlayingFragment = getNowPlayingFragment();
                if (nowPlayingFragment != null) {
                    nowPlayingFragment.hideConnectionHelp();
                }
                // Saves the choice that PagerAdapter and onCreate read as "output_selected".
                SharedPreferences.Editor editor = AppLog.getPrefs(MainActivity.this).edit();
                editor.putBoolean("output_selected", true);
                editor.putString("selected_output_id", outputs[id].output_id);
                editor.apply();
                // pagerAdapter is null in the two-pane layout, where the queue is always shown.
                if (pagerAdapter != null && pagerAdapter.pageCount < 2) {
                    pagerAdapter.pageCount = 2;
                    pagerAdapter.notifyDataSetChanged();
                }
                // Rotation is free again once an output exists.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                if (RoonExtService.instance != null) {
                    RoonExtService.instance.switchToOutput(outputs[id].output_id);
                }
                else {
                    Intent intent = new Intent(getApplicationContext(), RoonExtService.class);
                    intent.putExtra("output_id", outputs[id].output_id);
                    intent.setAction("ACTION_START_FOREGROUND_SERVICE");
                    startService(intent);
                }

                // Called after the page count rises to 2, so the hint can now be scheduled.
                showSwipeHint();

                return true;
            }

            @Override
            public boolean isItemEnabled(int id, View view)
            {
                return true;
            }

            @Override
            public void onDismiss()
            {
            }

        }, 0, 0, titles, iconIds, null).showAtAnchor(outputButton, Gravity.LEFT | Gravity.TOP, 0);
    }

    /**
     * With code 0 and a client it queries owned in-app purchases and consumes them; any other code
     * ends the billing connection and drops the client. In both cases a pending purchase type
     * triggers RefreshActivityTask on the UI thread.
     */
    public void onBillingSetupFinished(int billingResponseCode)
    {
        AppLog.log("MainActivity", "onBillingSetupFinished: billingResponseCode = " + billingResponseCode);
        if (billingResponseCode == 0 && billingClient != null) {
            // query the owned in-app purchases
            b.a.a.a.b_2 client = (b.a.a.a.b_2) billingClient;
            Purchase.a_2 result;
            // When client.a() is false no query runs and the result carries a null list, so
            // nothing is consumed.
            if (!client.a()) {
                result = new Purchase.a_2(r.j, null);
            }
            else if (TextUtils.isEmpty("inapp")) {
                b.c.a.a.a.a.a_2.b("BillingClient", "Please provide a valid SKU type.");
                result = new Purchase.a_2(r.e, null);
            }
            else {
                // The query runs through client.e and this call waits up to 5000 ms for it;
                // timeout or cancellation and other exceptions give different result codes, each
                // with a null list.
                Future future = client.e(new k(client, "inapp"), 5000L, null);
                try {
                    result = (Purchase.a_2) future.get(5000L, TimeUnit.MILLISECONDS);
                } catch (TimeoutException | CancellationException ex) {
                    result = new Purchase.a_2(r.k, null);
                } catch (Exception ex) {
                    result = new Purchase.a_2(r.h, null);
                }
            }
            if (result != null) {
                List<Purchase> purchases = result.a;
                if (purchases != null) {
                    AppLog.log("MainActivity", new StringBuilder("getPurchasesList: purchases.size = ")
                            .append(purchases.size()).toString());
                    // Owned purchases mark the donate hint as shown and are consumed.
                    if (purchases.size() > 0) {
                        getSharedPreferences("AppData", MODE_PRIVATE).edit()
                                .putBoolean("donate_hint_shown", true).apply();
                        handlePurchases(purchases);
                    }
                }
            }
        }
        else {
            b.a.a.a.a_2 client = billingClient;
            // Teardown runs only when client.a() is true; any exception is logged and the finally
            // block still sets state 3, which startBillingClient reports as closed and not
            // reusable.
            if (client != null && client.a()) {
                // end the billing connection
                b.a.a.a.b_2 clientImpl = (b.a.a.a.b_2) billingClient;
                try {
                    clientImpl.d.a();
                    q connection = clientImpl.g;
                    if (connection != null) {
                        synchronized (connection.a) {
                            connection.c = null;
                            connection.b_4 = true;
                        }
                    }
                    if (clientImpl.g != null && clientImpl.f != null) {
                        b.c.a.a.a.a.a_2.a("BillingClient", "Unbinding from service.");
                        clientImpl.e.unbindService(clientImpl.g);
                        clientImpl.g = null;
                    }
                    clientImpl.f = null;
                    ExecutorService executor = clientImpl.r_2;
                    if (executor != null) {
                        executor.shutdownNow();
                        clientImpl.r_2 = null;
                    }
                } catch (Exception ex) {
                    String error = String.valueOf(ex);
                    b.c.a.a.a.a.a_2.b("BillingClient",
                            new StringBuilder(error.length() + 48).append("There was an exception while ending connection: ")
                            .append(error).toString());
                } finally {
                    clientImpl.a = 3;
                }
            }
            // References are dropped in every failure case so startBillingClient builds a new
            // client next time.
            billingClient = null;
            purchaseListener = null;
        }
        // Reset after posting so the refresh happens once per pending purchase.
        if (pendingBillingCode > 0) {
            runOnUiThread(new RefreshActivityTask(this));
            pendingBillingCode = 0;
        }
    }

    /**
     * Creates the billing client and its listeners, then starts the connection; outcomes that
     * finish here are passed to onBillingSetupFinished, while a successful bind returns early.
     */
    public void startBillingClient()
    {
        if (billingClient != null)
            return;

        AppLog.log("MainActivity", "startBillingClient...");

        b.a.a.a.h listener = purchaseListener = new b.a.a.a.h() {
            public void a(e result, List<Purchase> purchases) {
                int responseCode = result.a;
                AppLog.log("MainActivity", "onPurchasesUpdated... responseCode = " + responseCode);
                // A non-empty purchase list marks the donate hint shown and consumes the
                // purchases; DelayedStartTask runs only for code 0 when the flow was launched from
                // this activity.
                if (purchases != null && purchases.size() > 0) {
                    AppLog.log("MainActivity", new StringBuilder("onPurchasesUpdated: purchases.size = ")
                            .append(purchases.size()).toString());
                    getSharedPreferences("AppData", MODE_PRIVATE).edit()
                            .putBoolean("donate_hint_shown", true).apply();
                    handlePurchases(purchases);
                    if (responseCode == 0 && purchaseActivity == MainActivity.this) {
                        runOnUiThread(new DelayedStartTask(MainActivity.this));
                    }
                } else if (responseCode == 7) {
                    // item already owned: query and consume the owned purchases
                    onBillingSetupFinished(0);
                }
            }
        };

        b.a.a.a.b_2 client = new b.a.a.a.b_2(null, this, listener);
        billingClient = client;

        // Forwards the setup result code to onBillingSetupFinished.
        class BillingStateListener implements b.a.a.a.c_2 {
            public void a(e result) {
                MainActivity.this.onBillingSetupFinished(result.a);
            }
        }
        BillingStateListener stateListener = new BillingStateListener();

        // start the connection to the billing service
        e result;
        // Three states end at once: client.a() true, state 1 (connecting) and state 3 (closed),
        // each with its own result whose code goes to onBillingSetupFinished.
        if (client.a()) {
            b.c.a.a.a.a.a_2.a("BillingClient", "Service connection is valid. No need to re-initialize.");
            result = r.i;
        }
        else if (client.a == 1) {
            b.c.a.a.a.a.a_2.b("BillingClient", "Client is already in the process of connecting to billing service.");
            result = r.c;
        }
        else if (client.a == 3) {
            b.c.a.a.a.a.a_2.b("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
            result = r.j;
        }
        else {
            // State 1 marks the connect in progress, so a second call meanwhile takes the "already
            // connecting" branch.
            client.a = 1;
            v broadcastManager = client.d;
            b.a.a.a.u receiver = broadcastManager.b_4;
            Context context = broadcastManager.a;
            IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            // The purchase broadcast receiver is registered once and its flag stops a second
            // registration.
            if (!receiver.b_4) {
                context.registerReceiver(receiver.c.b_4, filter);
                receiver.b_4 = true;
            }
            b.c.a.a.a.a.a_2.a("BillingClient", "Starting in-app billing setup.");
            // The connection object q is created with stateListener before binding.
            client.g = new q(client, stateListener);
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            intent.setPackage("com.android.vending");
            // Only the first service found for the bind action is tried; it must belong to
            // com.android.vending and have a class name.
            List<ResolveInfo> services = client.e.getPackageManager().queryIntentServices(intent, 0);
            if (services != null && !services.isEmpty()) {
                ServiceInfo serviceInfo = services.get(0).serviceInfo;
                if (serviceInfo != null) {
                    String packageName = serviceInfo.packageName;
                    String className = serviceInfo.name;
                    String message;
                    if ("com.android.vending".equals(packageName) && className != null) {
                        ComponentName component = new ComponentName(packageName, className);
                        Intent bindIntent = new Intent(intent);
                        bindIntent.setComponent(component);
                        bindIntent.putExtra("playBillingLibraryVersion", client.b_4);
                        // On a successful bind the method returns without calling
                        // onBillingSetupFinished here, leaving that to the connection object q
                        // built with stateListener.
                        if (client.e.bindService(bindIntent, client.g, Context.BIND_AUTO_CREATE)) {
                            b.c.a.a.a.a.a_2.a("BillingClient", "Service was bonded successfully.");
                            return;
                        }
                        message = "Connection to Billing service is blocked.";
                    }
                    else {
                        message = "The device doesn't have valid Play Store.";
                    }
                    b.c.a.a.a.a.a_2.b("BillingClient", message);
                }
            }
            // Any failure to bind resets the state to 0 so a later call can try again.
            client.a = 0;
            b.c.a.a.a.a.a_2.a("BillingClient", "Billing service unavailable on device.");
            result = r.b;
        }
        // onBillingSetupFinished keeps the client only when this code is 0.
        onBillingSetupFinished(result.a);
    }

    /**
     * Consumes each purchase by its token so the same item can be bought again; results only reach
     * the logging listener. Without a client nothing happens.
     */
    public final void handlePurchases(List<Purchase> purchases)
    {
        if (billingClient == null)
            return;
        for (int i = 0; i < purchases.size(); ++i) {
            Purchase purchase = purchases.get(i);
            AppLog.log("MainActivity", "sku = " + purchase.c.optString("productId"));
            JSONObject json = purchase.c;
            // The token comes from the purchase JSON, "token" first and "purchaseToken" as
            // fallback.
            String purchaseToken = json.optString("token", json.optString("purchaseToken"));
            AppLog.log("MainActivity", "token length = " + (purchaseToken != null ? purchaseToken.length() : 0));
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            b.a.a.a.f consumeParams = new b.a.a.a.f();
            consumeParams.a = purchaseToken;
            b.a.a.a.g consumeListener = new b.a.a.a.g() {
                public void a(e billingResult, String token) {
                    AppLog.log("MainActivity", new StringBuilder("onConsumeResponse: billingResult = ")
                            .append(billingResult.a).toString());
                }
            };
            b.a.a.a.b_2 client = (b.a.a.a.b_2) billingClient;
            e result;
            // When client.a() is false the listener is called at once with r.j.
            if (!client.a()) {
                result = r.j;
            }
            else {
                // A non-null future means the consume was scheduled with a 30000 ms timeout and
                // the listener will be called later; a null future sends the result of client.c()
                // to the listener now.
                if (client.e(new x(client, consumeParams, consumeListener), 30000L, new y(consumeListener, consumeParams)) != null) {
                    continue;
                }
                result = client.c();
            }
            consumeListener.a(result, consumeParams.a);
        }
    }

    /**
     * Buys one donation SKU chosen by type. Without a client it only remembers the type and starts
     * the client when check_4eur is true, and does nothing otherwise.
     */
    public final void startPurchase(int type, boolean check_4eur)
    {
        if (billingClient != null) {
            String SKU;
            if (type == 2)
                SKU = SKU_4EUR;
            else if (type == 3)
                SKU = SKU_8EUR;
            else
                SKU = SKU_2EUR;

            List<String> skuList = new Vector<String>();
            skuList.add(SKU);
            // The list always holds exactly one SKU.
            skuList = new ArrayList<>(skuList);

            // Receives the SKU details; only a code of 0 with a non-empty list builds and launches
            // the buy flow from the first entry.
            b.a.a.a.i skuDetailsListener = new b.a.a.a.i() {
                public void a(e result, List<SkuDetails> skuDetailsList) {
                    if (result.a == 0 && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                        SkuDetails skuDetails = skuDetailsList.get(0);
                        ArrayList<SkuDetails> skuDetailsList2 = new ArrayList<>();
                        skuDetailsList2.add(skuDetails);

                        // build the billing flow params
                        if (skuDetailsList2.isEmpty()) {
                            // With the single entry built just above, these checks pass and the
                            // multi-SKU checks below are skipped.
                            throw new IllegalArgumentException("SkuDetails must be provided.");
                        }
                        for (int i = 0; i < skuDetailsList2.size(); i++) {
                            if (skuDetailsList2.get(i) == null) {
                                throw new IllegalArgumentException("SKU cannot be null.");
                            }
                        }
                        if (skuDetailsList2.size() > 1) {
                            SkuDetails first = skuDetailsList2.get(0);
                            String firstType = first.b();
                            for (int i = 0; i < skuDetailsList2.size(); i++) {
                                SkuDetails other = skuDetailsList2.get(i);
                                if (!firstType.equals("play_pass_subs") && !other.b().equals("play_pass_subs")
                                        && !firstType.equals(other.b())) {
                                    throw new IllegalArgumentException("SKUs should have the same type.");
                                }
                            }
                            String firstPackage = first.c();
                            for (int i = 0; i < skuDetailsList2.size(); i++) {
                                SkuDetails other = skuDetailsList2.get(i);
                                if (!firstType.equals("play_pass_subs") && !other.b().equals("play_pass_subs")
                                        && !firstPackage.equals(other.c())) {
                                    throw new IllegalArgumentException("All SKUs must have the same package name.");
                                }
                            }
                        }
                        d flowParams = new d();
                        // flag a is true when the first details' c() value, sent later as
                        // skuPackageName, is non-empty; the other fields are left empty or 0.
                        flowParams.a = !skuDetailsList2.get(0).c().isEmpty();
                        flowParams.b = null;
                        flowParams.e = null;
                        flowParams.c = null;
                        flowParams.d = null;
                        flowParams.f = 0;
                        flowParams.g = skuDetailsList2;
                        flowParams.h = false;

                        // launch the billing flow
                        MainActivity activity = MainActivity.this;
                        b.a.a.a.b_2 client = (b.a.a.a.b_2) activity.billingClient;
                        e launchResult;
                        // Each failure sets launchResult, reports it to the listener held by
                        // client.d with a null list and leaves this block; the code after the
                        // block reads launchResult.a.
                        launch:
                        {
                            if (!client.a()) {
                                launchResult = r.j;
                                client.d.b_4.a.a(launchResult, null);
                            }
                            else {
                                ArrayList skus = new ArrayList<>();
                                skus.addAll(flowParams.g);
                                SkuDetails firstSku = (SkuDetails) skus.get(0);
                                String skuType = firstSku.b();
                                // A "subs" type needs client.h.
                                if (skuType.equals("subs") && !client.h) {
                                    b.c.a.a.a.a.a_2.b("BillingClient", "Current client doesn't support subscriptions.");
                                    launchResult = r.l;
                                    client.d.b_4.a.a(launchResult, null);
                                }
                                else {
                                    String oldSku = flowParams.c;
                                    if (oldSku != null && !client.i) {
                                        b.c.a.a.a.a.a_2.b("BillingClient",
                                                "Current client doesn't support subscriptions update.");
                                        launchResult = r.m;
                                        client.d.b_4.a.a(launchResult, null);
                                    }
                                    else if ((flowParams.h || flowParams.b != null || flowParams.e != null
                                            || flowParams.f != 0 || flowParams.a) && !client.k) {
                                        // Reached because flag a or another extra is set while
                                        // client.k is false.
                                        b.c.a.a.a.a.a_2.b("BillingClient",
                                                "Current client doesn't support extra params for buy intent.");
                                        launchResult = r.f;
                                        client.d.b_4.a.a(launchResult, null);
                                    }
                                    else if (skus.size() <= 1 || client.p) {
                                        // Builds a comma-separated list of the SKUs for the log
                                        // and error messages.
                                        String skuNames = "";
                                        for (int i = 0; i < skus.size(); i++) {
                                            String prefix = String.valueOf(skuNames);
                                            String item = String.valueOf(skus.get(i));
                                            skuNames = new StringBuilder(prefix.length() + item.length()).append(prefix).append(item).toString();
                                            if (i < skus.size() - 1) {
                                                skuNames = String.valueOf(skuNames).concat(", ");
                                            }
                                        }
                                        b.c.a.a.a.a.a_2.a("BillingClient",
                                                new StringBuilder(String.valueOf(skuNames).length() + 41 + skuType.length())
                                                .append("Constructing buy intent for ").append(skuNames)
                                                .append(", item type: ").append(skuType).toString());
                                        Callable callable;
                                        // With client.k the request carries an extras Bundle;
                                        // otherwise f0 is used when an old SKU is set and j when
                                        // it is not.
                                        if (client.k) {
                                            boolean pendingSupported = client.l;
                                            boolean pendingEnabled = client.q;
                                            String libraryVersion = client.b_4;
                                            Bundle extras = new Bundle();
                                            extras.putString("playBillingLibraryVersion", libraryVersion);
                                            int prorationMode = flowParams.f;
                                            if (prorationMode != 0) {
                                                extras.putInt("prorationMode", prorationMode);
                                            }
                                            if (!TextUtils.isEmpty(flowParams.b)) {
                                                extras.putString("accountId", flowParams.b);
                                            }
                                            if (!TextUtils.isEmpty(flowParams.e)) {
                                                extras.putString("obfuscatedProfileId", flowParams.e);
                                            }
                                            if (flowParams.h) {
                                                extras.putBoolean("vr", true);
                                            }
                                            if (!TextUtils.isEmpty(flowParams.c)) {
                                                extras.putStringArrayList("skusToReplace",
                                                        new ArrayList<>(Arrays.asList(new String[]{flowParams.c})));
                                            }
                                            if (!TextUtils.isEmpty(flowParams.d)) {
                                                extras.putString("oldSkuPurchaseToken", flowParams.d);
                                            }
                                            if (!TextUtils.isEmpty(null)) {
                                                extras.putString("oldSkuPurchaseId", null);
                                            }
                                            if (!TextUtils.isEmpty(null)) {
                                                extras.putString("paymentsPurchaseParams", null);
                                            }
                                            if (pendingSupported && pendingEnabled) {
                                                extras.putBoolean("enablePendingPurchases", true);
                                            }
                                            ArrayList<String> detailsTokens = new ArrayList<>();
                                            ArrayList<String> offerIdTokens = new ArrayList<>();
                                            ArrayList<String> offerIds = new ArrayList<>();
                                            ArrayList<Integer> offerTypes = new ArrayList<>();
                                            boolean hasOfferIdToken = false;
                                            boolean hasOfferId = false;
                                            boolean hasOfferType = false;
                                            // Per-SKU offer data is collected into parallel lists;
                                            // each list is added only if some entry is non-empty
                                            // or non-zero, and an offer id token without client.n
                                            // ends the launch.
                                            for (int i = 0, count = skus.size(); i < count; i++) {
                                                SkuDetails details = (SkuDetails) skus.get(i);
                                                if (!details.b.optString("skuDetailsToken").isEmpty()) {
                                                    detailsTokens.add(details.b.optString("skuDetailsToken"));
                                                }
                                                String originalJson = details.a;
                                                String offerIdToken = "";
                                                try {
                                                    offerIdToken = new JSONObject(originalJson).optString("offer_id_token");
                                                } catch (JSONException ex) {
                                                    // no offer id token
                                                }
                                                String offerId = details.b.optString("offer_id");
                                                int offerType = details.b.optInt("offer_type");
                                                offerIdTokens.add(offerIdToken);
                                                hasOfferIdToken |= !TextUtils.isEmpty(offerIdToken);
                                                offerIds.add(offerId);
                                                hasOfferId |= !TextUtils.isEmpty(offerId);
                                                offerTypes.add(Integer.valueOf(offerType));
                                                hasOfferType |= offerType != 0;
                                            }
                                            if (!detailsTokens.isEmpty()) {
                                                extras.putStringArrayList("skuDetailsTokens", detailsTokens);
                                            }
                                            if (hasOfferIdToken) {
                                                if (!client.n) {
                                                    launchResult = r.g;
                                                    client.d.b_4.a.a(launchResult, null);
                                                    break launch;
                                                }
                                                extras.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                                            }
                                            if (hasOfferId) {
                                                extras.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                                            }
                                            if (hasOfferType) {
                                                extras.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                                            }
                                            boolean hasSkuPackage;
                                            if (!TextUtils.isEmpty(firstSku.c())) {
                                                extras.putString("skuPackageName", firstSku.c());
                                                hasSkuPackage = true;
                                            }
                                            else {
                                                hasSkuPackage = false;
                                            }
                                            if (!TextUtils.isEmpty(null)) {
                                                extras.putString("accountName", null);
                                            }
                                            if (skus.size() > 1) {
                                                ArrayList<String> additionalSkus = new ArrayList<>(skus.size() - 1);
                                                ArrayList<String> additionalSkuTypes = new ArrayList<>(skus.size() - 1);
                                                for (int i = 1; i < skus.size(); i++) {
                                                    additionalSkus.add(((SkuDetails) skus.get(i)).a());
                                                    additionalSkuTypes.add(((SkuDetails) skus.get(i)).b());
                                                }
                                                extras.putStringArrayList("additionalSkus", additionalSkus);
                                                extras.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                            }
                                            if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                                                String proxyPackage = activity.getIntent().getStringExtra("PROXY_PACKAGE");
                                                extras.putString("proxyPackage", proxyPackage);
                                                try {
                                                    extras.putString("proxyPackageVersion",
                                                            client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                                                } catch (PackageManager.NameNotFoundException ex) {
                                                    extras.putString("proxyPackageVersion", "package not found");
                                                }
                                            }
                                            // Example: client.o false and client.l true gives 9;
                                            // client.o true with a package name gives 15.
                                            int apiVersion = client.o && hasSkuPackage ? 15 : client.l ? 9 : flowParams.h ? 7 : 6;
                                            callable = new e0(client, apiVersion, firstSku, skuType, flowParams, extras);
                                        }
                                        else {
                                            callable = oldSku != null ? new f0(client, flowParams, firstSku)
                                                    : new b.a.a.a.j(client, firstSku, skuType);
                                        }
                                        // Waits up to 5000 ms for the response Bundle.
                                        Future future = client.e(callable, 5000L, null);
                                        started:
                                        {
                                            try {
                                                Bundle response = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                                                int responseCode = b.c.a.a.a.a.a_2.d(response, "BillingClient");
                                                b.c.a.a.a.a.a_2.e(response, "BillingClient");
                                                // A non-zero code in the Bundle becomes the result
                                                // and is handed to client.d instead of the listener.
                                                if (responseCode != 0) {
                                                    b.c.a.a.a.a.a_2.b("BillingClient",
                                                            new StringBuilder(52)
                                                            .append("Unable to buy item, Error response code: ")
                                                            .append(responseCode).toString());
                                                    launchResult = new e();
                                                    launchResult.a = responseCode;
                                                    client.d(launchResult);
                                                    break launch;
                                                }
                                                // The pending buy intent is handed to
                                                // ProxyBillingActivity; breaking out of started
                                                // skips the error report and sets the success result
                                                // below.
                                                Intent intent = new Intent(activity, ProxyBillingActivity.class);
                                                intent.putExtra("BUY_INTENT",
                                                        (PendingIntent) response.getParcelable("BUY_INTENT"));
                                                activity.startActivity(intent);
                                                break started;
                                            } catch (TimeoutException | CancellationException ex) {
                                                b.c.a.a.a.a.a_2.b("BillingClient",
                                                        new StringBuilder(String.valueOf(skuNames).length() + 68)
                                                        .append("Time out while launching billing flow: ; for sku: ")
                                                        .append(skuNames).append("; try to reconnect").toString());
                                                // Timeouts and cancellations get a different code
                                                // from other exceptions; both are reported below.
                                                launchResult = r.k;
                                            } catch (Exception ex) {
                                                b.c.a.a.a.a.a_2.b("BillingClient",
                                                        new StringBuilder(String.valueOf(skuNames).length() + 69)
                                                        .append("Exception while launching billing flow: ; for sku: ")
                                                        .append(skuNames).append("; try to reconnect").toString());
                                                launchResult = r.j;
                                            }
                                            client.d.b_4.a.a(launchResult, null);
                                            break launch;
                                        }
                                        launchResult = r.i;
                                    }
                                    else {
                                        b.c.a.a.a.a.a_2.b("BillingClient",
                                                "Current client doesn't support multi-item purchases.");
                                        launchResult = r.n;
                                        client.d.b_4.a.a(launchResult, null);
                                    }
                                }
                            }
                        }
                        // Code 0 records this activity as the buyer for the purchase listener;
                        // code 7 re-runs the owned-purchase query.
                        int responseCode = launchResult.a;
                        if (responseCode == 0) {
                            purchaseActivity = MainActivity.this;
                        } else if (responseCode == 7) {
                            // item already owned: query and consume the owned purchases
                            onBillingSetupFinished(0);
                        }
                    }
                }
            };

            // query the sku details
            b.a.a.a.b_2 client = (b.a.a.a.b_2) billingClient;
            e result;
            // When client.a() is false the details listener is called with a null list, so no flow
            // starts.
            if (!client.a()) {
                result = r.j;
            }
            else if (TextUtils.isEmpty("inapp")) {
                b.c.a.a.a.a.a_2.b("BillingClient", "Please fix the input params. SKU type can't be empty.");
                result = r.e;
            }
            else {
                // Each SKU must be non-empty and is wrapped in t.
                ArrayList skuParams = new ArrayList<>();
                for (String sku : skuList) {
                    if (TextUtils.isEmpty(sku)) {
                        throw new IllegalArgumentException("SKU must be set.");
                    }
                    skuParams.add(new t(sku));
                }
                // A non-null future means the query was scheduled with a 30000 ms timeout and the
                // listener runs later; a null future reports client.c() to the listener now.
                if (client.e(new b.a.a.a.m(client, "inapp", skuParams, skuDetailsListener), 30000L, new w(skuDetailsListener)) != null) {
                    return;
                }
                result = client.c();
            }
            skuDetailsListener.a(result, null);
        }
        else if (check_4eur) {
            // onBillingSetupFinished sees this positive value and posts RefreshActivityTask once
            // setup finishes.
            pendingBillingCode = type;
            startBillingClient();
        }
    }
}
