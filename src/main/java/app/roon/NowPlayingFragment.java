/*
 * Shows the now-playing screen: album art, track text, transport buttons, a timeline and volume
 * controls, with the layout chosen by the fragment tag. Display state is pushed in through
 * setAlbumArt, setTrackInfo, setControlState, updateVolumeControls and updateTimeline.
 * refreshNowPlaying either asks the running RoonExtService singleton to push that state or resets
 * everything to an empty display when no service exists. Button handlers read
 * RoonExtService.instance, its connection and zone, and send change_settings messages or volume
 * steps through it. Handlers hold timers for hiding the volume slider and for the elapsed-time
 * tick, which onPause and onStop cancel; onCreateView must run before any update because it binds
 * every view field.
 */
package app.roon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.torlalor.itroxs.R;
import com.torlalor.itroxs.RoonExtService;
import com.torlalor.itroxs.RoonObj;
import com.torlalor.itroxs.SocketMessageOut;

import util.log.LogUtils;

import java.util.Locale;

public class NowPlayingFragment extends Fragment {

    public NowPlayingFragment() {
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {

        LogUtils.appendAndLog(LogUtils.startBuilder("onCreateView: tag = "), getTag(), "NowPlayingFragment");
        // Tag "f0_h" selects the landscape layout and "f0_h_l" the large landscape one; any other
        // tag keeps portrait. Both flags start false and are only ever set to true here.
        if ("f0_h".equals(getTag()) || "f0_h_l".equals(getTag())) landscape = true;
        if ("f0_h_l".equals(getTag())) largeLandscape = true;
        View rootView = inflater.inflate(landscape ? (largeLandscape ? R.layout.fragment_now_playing_land_large : R.layout.fragment_now_playing_land) : R.layout.fragment_now_playing , container, false);

        albumArtHorizontal = rootView.findViewById(R.id.iv_album_art_h);
        albumArtVertical   = rootView.findViewById(R.id.iv_album_art_v);
        albumArtFrame      = rootView.findViewById(R.id.frame_album_art);
        helpText   = rootView.findViewById(R.id.tv_help);
        linkText   = rootView.findViewById(R.id.tv_link);
        testConnectionButton = rootView.findViewById(R.id.btn_test_connection);
        line1Text  = rootView.findViewById(R.id.tv_line1);
        line2Text  = rootView.findViewById(R.id.tv_line2);
        // Layouts without tv_line3 leave line3Text null, and setTrackInfo and setAlbumArt test for
        // that to use the two-line form.
        line3Text  = rootView.findViewById(R.id.tv_line3);
        elapsedText   = rootView.findViewById(R.id.tv_time0);
        totalTimeText = rootView.findViewById(R.id.tv_time1);
        playPauseButton  = rootView.findViewById(R.id.btn_play_pause);
        skipNextButton   = rootView.findViewById(R.id.btn_skip_next);
        skipPrevButton   = rootView.findViewById(R.id.btn_skip_prev);
        repeatButton     = rootView.findViewById(R.id.btn_repeat);
        shuffleButton    = rootView.findViewById(R.id.btn_shuffle);
        radioButton      = rootView.findViewById(R.id.btn_radio);
        volUpButton      = rootView.findViewById(R.id.btn_vol_up);
        volDownButton    = rootView.findViewById(R.id.btn_vol_down);
        volumeText       = rootView.findViewById(R.id.tv_volume);
        progress100Image = rootView.findViewById(R.id.iv_progress_100);
        progressXImage   = rootView.findViewById(R.id.iv_progress_x);
        volSliderFrame   = rootView.findViewById(R.id.frame_vol_slider);
        volSliderBackground = rootView.findViewById(R.id.frame_vol_slider_bkgnd);
        volSliderText    = rootView.findViewById(R.id.tv_vol_slider);
        volSlider        = rootView.findViewById(R.id.sb_vol_slider);

        // Starts in the nothing-playing look, which also tints every control with the default text
        // colour before any track data arrives.
        setAlbumArt(null, 0, 0);

        // Long presses start repeated stepping through OnBtnVolUpLong and OnBtnVolDownLong; short
        // taps go through the OnBtnVol handlers.
        volUpButton.setOnLongClickListener(new VolumeUpLongClickListener(this));
        volDownButton.setOnLongClickListener(new VolumeDownLongClickListener(this));

        volSlider.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        getActivity();
                        AppLog.log("NowPlayingFragment", "VolSlider: progress = " + progress + ", fromUser = " + fromUser);
                        // Only user drags act, and only while a hide timer from showVolumeSlider
                        // is pending. The setProgress call in setVolumeValue reports fromUser
                        // false, so it never sends a volume back to the service.
                        if (fromUser && volSliderHandler != null) {
                            RoonExtService service = RoonExtService.instance;
                            if (service != null && service.outputId != null) {
                                // Only outputs with absolute volume turn the slider position into
                                // a value; others just keep the panel shown.
                                if (service.absoluteVolume && service.outputId != null) {
                                    RoonObj.Output output = service.findOutput(service.zone, service.outputId);
                                    if (output != null) {
                                        RoonObj.Volume volume = output.volume;
                                        if (volume != null) {
                                            // slider runs 0..1000 over the output's range, snapped down to a step
                                            float faderRange = volume.max - volume.min;
                                            float step = volume.step;
                                            // Example: min 0, max 100, step 1 and progress 537
                                            // give 100 * 537 / 1000 + 0 = 53.7, which becomes 53
                                            // below.
                                            float vol = faderRange * progress / 1000.0F + volume.min;
                                            // The int cast truncates toward zero. For example, min
                                            // -80, max 0, step 0.5 and progress 253 give -59.76,
                                            // then -119.52 steps, then -119, so the result is
                                            // -59.5.
                                            vol = (int) (vol / step) * step;
                                            service.setVolume(vol);
                                        }
                                    }
                                }
                                // Restarts the three-second hide timer, so the panel stays up
                                // while the user drags.
                                showVolumeSlider();
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // required but not used
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // required but not used
                    }
                }
        );
        return rootView;
    }

    /**
     * Acts only when no wait dialog exists yet and the service is not running. It then shows a
     * non-cancellable wait dialog and starts RoonExtService with the foreground action and a
     * test_connection extra.
     */
    public void OnBtnTestConnection(View view) {
        Context context = getActivity();
        AppLog.log("NowPlayingFragment", "OnBtnTestConnection...");
        if (null == pleaseWaitDialog) {
            RoonExtService service = RoonExtService.instance;
            if (service == null) {
                testInProgress = false;
                final Activity activity = getActivity();
                AlertDialog.Builder dlgBld = new AlertDialog.Builder(activity);
                LayoutInflater inflater = activity.getLayoutInflater();
                View dlgView = inflater.inflate(R.layout.please_wait_dlg, null);
                dlgBld.setView(dlgView);
                dlgBld.setCancelable(false);
                AlertDialog dlg = dlgBld.create();
                dlg.show();

                // Keeping the dialog here makes later taps skip the whole method, so a second
                // dialog or service start can't happen.
                pleaseWaitDialog = dlg;
                Intent startForegroundIntent = new Intent(context.getApplicationContext(), RoonExtService.class);
                startForegroundIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
                startForegroundIntent.putExtra("test_connection", true);
                context.startService(startForegroundIntent);
            }
        }
    }

    /**
     * The new radio state is the inverse of radioOn as last set by setControlState. With no
     * service, connection or zone the tap does nothing. startCommandTimeout follows the send so
     * the button shows the server's result.
     */
    public void OnBtnRadio(View view) {
        RoonExtService service = RoonExtService.instance;
        if (service != null) {
            boolean newRadioOn = ! radioOn;
            WebSocketThread connection = service.connection;
            if (connection != null) {
                RoonObj.Zone zone = service.zone;
                if (zone != null) {
                    SocketMessageOut msg = new SocketMessageOut();
                    msg.command = "change_settings";
                    msg.zone_id = zone.zone_id;
                    msg.settings_radio = new RoonObj.SettingsRadio();
                    msg.settings_radio.auto_radio = newRadioOn;
                    connection.send(msg);
                    service.startCommandTimeout();
                }
            }
        }
    }

    /**
     * Sends loop "next" rather than a concrete mode. The repeat button changes only when
     * setControlState is next called with a loop value.
     */
    public void OnBtnRepeat(View view) {
        RoonExtService service = RoonExtService.instance;
        if (service != null) {
            WebSocketThread connection = service.connection;
            if (connection != null) {
                RoonObj.Zone zone = service.zone;
                if (zone != null) {
                    SocketMessageOut msg = new SocketMessageOut();
                    msg.command = "change_settings";
                    msg.zone_id = zone.zone_id;
                    msg.settings_loop = new RoonObj.SettingsLoop();
                    msg.settings_loop.loop = "next";
                    connection.send(msg);
                    service.startCommandTimeout();
                }
            }
        }
    }

    /**
     * Same pattern as OnBtnRadio, with the inverse of shuffleOn. Nothing is sent without a
     * service, connection and zone.
     */
    public void OnBtnShuffle(View view) {
        RoonExtService service = RoonExtService.instance;
        if (service != null) {
            boolean newShuffleOn = ! shuffleOn;
            WebSocketThread connection = service.connection;
            if (connection != null) {
                RoonObj.Zone zone = service.zone;
                if (zone != null) {
                    SocketMessageOut msg = new SocketMessageOut();
                    msg.command = "change_settings";
                    msg.zone_id = zone.zone_id;
                    msg.settings_shuffle = new RoonObj.SettingsShuffle();
                    msg.settings_shuffle.shuffle = newShuffleOn;
                    connection.send(msg);
                    service.startCommandTimeout();
                }
            }
        }
    }

    /**
     * A tap during a long-press repeat only clears volumeAdjusting, with no extra step. Otherwise
     * it takes one step down and shows the slider.
     */
    public void OnBtnVolDown(View view) {
        getActivity();
        if (volumeAdjusting) {
            volumeAdjusting = false;
            AppLog.log("NowPlayingFragment", "stopping volume adjustment...");
        } else {
            RoonExtService service = RoonExtService.instance;
            if (service != null) service.adjustVolume(-1);
            showVolumeSlider();
        }
    }

    /**
     * Mirror of OnBtnVolDown with a step of +1.
     */
    public void OnBtnVolUp(View view) {
        getActivity();
        if (volumeAdjusting) {
            volumeAdjusting = false;
            AppLog.log("NowPlayingFragment", "stopping volume adjustment...");
        } else {
            RoonExtService service = RoonExtService.instance;
            if (service != null) service.adjustVolume(1);
            showVolumeSlider();
        }
    }

    /**
     * Sets volumeAdjusting, takes one step now and posts VolumeRepeater after 300 ms. The
     * flag is cleared by the next tap on either volume button.
     */
    public final void OnBtnVolDownLong() {
        getActivity();
        AppLog.log("NowPlayingFragment", "OnBtnVolDownLong...");
        volumeAdjusting = true;
        RoonExtService service = RoonExtService.instance;
        if (service != null) service.adjustVolume(-1);
        new Handler().postDelayed(new VolumeRepeater(this), 300);
        showVolumeSlider();
    }

    /**
     * Mirror of OnBtnVolDownLong with a step of +1.
     */
    public final void OnBtnVolUpLong() {
        getActivity();
        AppLog.log("NowPlayingFragment", "OnBtnVolUpLong...");
        volumeAdjusting = true;
        RoonExtService service = RoonExtService.instance;
        if (service != null) service.adjustVolume(1);
        new Handler().postDelayed(new VolumeRepeater(this), 300);
        showVolumeSlider();
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity();
        AppLog.log("NowPlayingFragment", "onStart...");
        // Marks the fragment started, then pulls current state: from the service if one runs,
        // otherwise the empty display.
        started = true;
        refreshNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity();
        AppLog.log("NowPlayingFragment", "onStop...");
        started = false;
        // Cancels the pending elapsed-time tick while stopped; updateTimeline posts a fresh one
        // the next time it is told playback is running.
        if (positionHandler != null) {
            positionHandler.removeCallbacks(positionRunnable);
            positionHandler = null;
            positionRunnable = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before refreshNowPlaying, because setPosition retries a timeline that isn't laid out
        // yet only while resumed is true.
        resumed = true;

        Activity context = getActivity();
        AppLog.log("NowPlayingFragment", "onResume...");
        refreshNowPlaying();
        boolean connectionTested = AppLog.getPrefs(context).getBoolean("connection_tested", false);
        boolean outputSelected = AppLog.getPrefs(context).getBoolean("output_selected", false);
        // Setup hints appear only when the connection is untested or no output is chosen, and no
        // service is running; in every other case all help is hidden.
        if (! (connectionTested && outputSelected) && (RoonExtService.instance == null) ) {
            String host = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_host_name", "");
            // The port defaults to 8090 when unset, so only an explicitly stored empty port counts
            // as missing.
            String port = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_host_port", "8090");
            // An empty host or port shows the no-host help and link. A set but untested host shows
            // only the test button and returns early, skipping the hiding of that button below. A
            // tested connection with no output shows the almost-done hint.
            if (host == null || host.isEmpty() || port == null || port.isEmpty()) {
                helpText.setText(R.string.help_no_host);
                linkText.setText(R.string.github_help_link);
                helpText.setVisibility(View.VISIBLE);
                linkText.setVisibility(View.VISIBLE);
            } else if (! connectionTested) {
                helpText.setText("");
                linkText.setText("");
                helpText.setVisibility(View.INVISIBLE);
                linkText.setVisibility(View.INVISIBLE);
                testConnectionButton.setVisibility(View.VISIBLE);
                return;
            } else {
                helpText.setText(R.string.help_almost_done);
                linkText.setText("");
                helpText.setVisibility(View.VISIBLE);
                linkText.setVisibility(View.INVISIBLE);
            }
            testConnectionButton.setVisibility(View.INVISIBLE);
        } else {
            hideConnectionHelp();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity();
        AppLog.log("NowPlayingFragment", "onPause...");
        resumed = false;
        // Cancels the hide timer and hides the panel at once. Clearing volSliderHandler also makes
        // the slider ignore drags and makes the next showVolumeSlider reapply its colours.
        if (volSliderHandler != null) {
            volSliderHandler.removeCallbacks(volSliderHideTask);
            volSliderHandler = null;
            volSliderHideTask = null;
        }
        volSliderFrame.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.appendAndLog(LogUtils.startBuilder("onDestroy: tag = "), getTag(), "NowPlayingFragment");
    }

    public void hideConnectionHelp() {
        helpText.setText("");
        linkText.setText("");
        helpText.setVisibility(View.INVISIBLE);
        linkText.setVisibility(View.INVISIBLE);
        testConnectionButton.setVisibility(View.INVISIBLE);
    }

    public void setAlbumArt(Bitmap bitmap, int bkgColor, int fgColor) {
        // Colour fields are reset to 0 first, so without a bitmap showVolumeSlider falls back to
        // menu colours. They are filled only when art is given.
        this.bkgndColor = 0;
        this.textColor = 0;
        ImageView setImage;
        ImageView hideImage;
        if (bitmap==null) {
            albumArtFrame.setBackgroundColor(getResources().getColor(R.color.colorNothingPlayingAlbum));
            setImage = albumArtHorizontal;
            hideImage = albumArtVertical;
            albumArtHorizontal.setImageBitmap(null);
            albumArtVertical.setImageBitmap(null);
            // With no art both views end up hidden: the horizontal one here, the vertical one as
            // hideImage below.
            albumArtHorizontal.setVisibility(View.INVISIBLE);
        } else {
            this.textColor = fgColor;
            this.bkgndColor = bkgColor;
            albumArtFrame.setBackgroundColor(Color.TRANSPARENT);
            // Art whose width is less than its height goes to the vertical view; square or wider
            // art goes to the horizontal one. The other view is emptied and hidden.
            if (bitmap.getWidth() < bitmap.getHeight()) {
                setImage = albumArtVertical;
                hideImage = albumArtHorizontal;
                albumArtVertical.setImageBitmap(bitmap);
                albumArtHorizontal.setImageBitmap(null);
                setImage.setVisibility(View.VISIBLE);
            } else {
                setImage = albumArtHorizontal;
                hideImage = albumArtVertical;
                albumArtHorizontal.setImageBitmap(bitmap);
                albumArtVertical.setImageBitmap(null);
                setImage.setVisibility(View.VISIBLE);
            }
        }
        hideImage.setVisibility(View.INVISIBLE);
        // Text and icons are tinted with fgColor, or with the default text colour when it is 0.
        int textColor  = fgColor != 0 ? fgColor : getResources().getColor(R.color.colorNothingPlayingText);

        // semi-transparent tint behind the album art
        int mask = 0x5A000000 | (textColor & 0x00FFFFFF);
        albumArtHorizontal.setBackgroundColor(mask);
        albumArtVertical.setBackgroundColor(mask);

        line1Text.setTextColor(textColor);
        line2Text.setTextColor(textColor);
        if (null != line3Text) line3Text.setTextColor(textColor);
        elapsedText.setTextColor(textColor);
        totalTimeText.setTextColor(textColor);
        progress100Image.setColorFilter(textColor);
        progressXImage.setColorFilter(textColor);

        playPauseButton.setColorFilter(textColor);
        skipPrevButton.setColorFilter(textColor);
        skipNextButton.setColorFilter(textColor);
        repeatButton.setColorFilter(textColor);
        shuffleButton.setColorFilter(textColor);
        radioButton.setColorFilter(textColor);
        volUpButton.setColorFilter(textColor);
        volDownButton.setColorFilter(textColor);
        volumeText.setTextColor(textColor);
    }

    public void setTrackInfo(String title, String artist, String album) {
        if (null == line3Text) {
            line1Text.setText(title);
            if (artist == null || album == null || artist.isEmpty() || album.isEmpty()) {
                if (artist != null && !artist.isEmpty()) {
                    line2Text.setText(artist);
                } else if (album != null && !album.isEmpty()) {
                    line2Text.setText(album);
                } else {
                    line2Text.setText("");
                }
            } else {
                line2Text.setText(String.format(getString(R.string.artist_and_album), artist, album));
            }
        } else {
            line1Text.setText(title);
            line2Text.setText(artist);
            line3Text.setText(album);
        }
    }

    /**
     * Disabled transport buttons are dimmed to 0.3 alpha and active toggles shown at 0.9. radioOn
     * and shuffleOn are stored because the radio and shuffle handlers send their inverse.
     */
    public void setControlState(boolean playing, boolean playEnabled, boolean fwdEnabled, boolean revEnabled, boolean shuffle, String loop, boolean radio) {
        playPauseButton.setImageResource(
                playing ? R.drawable.ic_pause_white_48dp : R.drawable.ic_play_arrow_white_48dp);
        playPauseButton.setAlpha(playEnabled ? 1.0F : 0.3F);
        skipNextButton.setAlpha(fwdEnabled ? 1.0F : 0.3F);
        skipPrevButton.setAlpha(revEnabled ? 1.0F : 0.3F);
        radioOn = radio;
        radioButton.setAlpha(radio ? 0.9F : 0.3F);
        shuffleOn = shuffle;
        shuffleButton.setAlpha(shuffle ? 0.9F : 0.3F);

        // "loop" shows the repeat icon and "loop_one" the repeat-one icon, both at 0.9. Null or
        // any other value falls through to the dimmed repeat icon.
        boolean repeatOn = false;
        if (null != loop) {
            if (loop.equals("loop")) {
                repeatOn = true;
                repeatButton.setImageResource(R.drawable.ic_repeat_white_24dp);
                repeatButton.setAlpha(0.9F);
            } else if (loop.equals("loop_one")) {
                repeatOn = true;
                repeatButton.setImageResource(R.drawable.ic_repeat_one_white_24dp);
                repeatButton.setAlpha(0.9F);
            }
        }
        if (! repeatOn) {
            repeatButton.setImageResource(R.drawable.ic_repeat_white_24dp);
            repeatButton.setAlpha(0.3F);
        }
    }

    /**
     * A null volume or one with no type counts as fixed. "incremental" enables the buttons with a
     * label instead of a number. "number" and "db" need min different from max and a positive
     * step, which also keeps setVolumeValue from dividing by a zero range.
     */
    public void updateVolumeControls(RoonObj.Volume volume) {

        boolean haveVolumeControl = false;
        boolean isIncremental = false;
        if (volume != null && volume.type != null) {
            if (volume.type.equals("incremental")) {
                haveVolumeControl = true;
                isIncremental = true;
            } else if (volume.type.equals("number") || volume.type.equals("db")) {
                if (volume.min != volume.max && volume.step > 0) {
                    haveVolumeControl = true;
                }
            }
        }

        if (! haveVolumeControl) {
            volumeText.setText(R.string.vol_fixed);
            volUpButton.setAlpha(0.3F);
            volDownButton.setAlpha(0.3F);
            volumeText.setAlpha(0.3F);
        } else {
            volUpButton.setAlpha(0.9F);
            volDownButton.setAlpha(0.9F);
            if (isIncremental) {
                volumeText.setText(R.string.vol_incremental);
                volumeText.setAlpha(0.8F);
            } else {
                volumeText.setAlpha(0.8F);
                setVolumeValue(volume.value, volume.step, volume.min, volume.max);
            }
        }
    }

    public void setVolumeValue(float value, float step, float min, float max) {
        String strVolume;
        // Steps under 1 show one decimal and others none: value 53.5 with step 0.5 shows "53.5",
        // and value 53 with step 1 shows "53".
        if (step < 1.0) {
            strVolume = String.format(Locale.US, "%.1f", value);
        } else {
            strVolume = String.format(Locale.US, "%.0f", value);
        }
        volumeText.setText(strVolume);
        volSliderText.setText(strVolume);
        float faderRange = max - min;
        // Maps min..max onto the slider's 0..1000. For example, min 0, max 100 and value 53 give
        // progress 530; min -80, max 0 and value -60 give 250.
        volSlider.setProgress((int) (1000 * (value - min) / faderRange));
    }

    /**
     * Does nothing without a service or for outputs without absolute volume. Colours are applied
     * only when no hide timer is held, falling back to menu colours when setAlbumArt left them at
     * 0. Each call cancels any held timer and posts a new HidePanelRunnable after 3000 ms, so
     * repeated use keeps extending the panel's time on screen.
     */
    public final void showVolumeSlider() {
        RoonExtService service = RoonExtService.instance;
        if (null == service) return;
        if (! service.absoluteVolume) return;

        if (volSliderHandler == null) {

            int frameBkg = bkgndColor;
            if (frameBkg == 0) frameBkg = getResources().getColor(R.color.colorMenuBkgnd);

            int frameColor = textColor;
            if (frameColor == 0) frameColor = getResources().getColor(R.color.colorMenuText);

            volSliderBackground.setBackgroundColor(frameBkg);
            volSliderFrame.setBackgroundColor(frameColor);
            volSliderText.setTextColor(frameColor);

            // A single empty state set matches every state, so thumb, progress and track all take
            // frameColor.
            ColorStateList stateList = new ColorStateList(
                    new int[][]{
                            new int[]{}
                    },
                    new int[]{
                            frameColor
                    }
            );
            volSlider.setThumbTintList(stateList);
            volSlider.setProgressTintList(stateList);
            volSlider.setProgressBackgroundTintList(stateList);
        }
        volSliderFrame.setVisibility(View.VISIBLE);
        if (volSliderHandler != null) {
            volSliderHandler.removeCallbacks(volSliderHideTask);
            volSliderHandler = null;
            volSliderHideTask = null;
        }
        volSliderHandler = new Handler();
        volSliderHandler.postDelayed(volSliderHideTask = new HidePanelRunnable(this), 3000);
    }

    /**
     * Any pending tick is cancelled first, so repeated calls leave at most one ticker posted from
     * here. When playing, the position, length and wall-clock time are saved and a tick is posted
     * after 1000 ms.
     */
    public void updateTimeline(long position, long length, boolean isPlaying) {
        if (positionHandler != null) {
            positionHandler.removeCallbacks(positionRunnable);
            positionHandler = null;
            positionRunnable = null;
        }
        setPosition(position, length);
        if (isPlaying) {
            lastTickTime = System.currentTimeMillis();
            lastPosition = position;
            lastLength = length;
            positionHandler = new Handler();
            positionRunnable = new ElapsedTimeTicker(this);
            positionHandler.postDelayed(positionRunnable, 1000);
        }
        // Values are seconds shown as minutes and seconds: length 245 gives "04:05", and 6000
        // gives "100:00".
        totalTimeText.setText( String.format(Locale.getDefault(), "%02d:%02d", length/60, length%60) );
        // A zero length hides both times and the progress bar.
        boolean showTime = (length > 0);
        int timeVisibility = showTime ? View.VISIBLE : View.INVISIBLE;
        elapsedText.setVisibility(timeVisibility);
        totalTimeText.setVisibility(timeVisibility);
        progress100Image.setVisibility(timeVisibility);
        progressXImage.setVisibility(timeVisibility);
    }

    public final void setPosition(long elapsedTime, long totalTime) {
        // Elapsed time is clamped to the total, so a position past the end shows as the full
        // length.
        if (elapsedTime > totalTime) elapsedTime = totalTime;
        elapsedText.setText( String.format(Locale.getDefault(), "%02d:%02d", elapsedTime/60, elapsedTime%60) );
        getActivity();
        AppLog.log("NowPlayingFragment[" + getTag() + "]", "setPosition: position = " + elapsedTime + ", length = " + totalTime);
        long elapsedWidth  = 1;
        // With a zero total the fill stays at its 1 px starting width.
        if (totalTime > 0) {
            long totalWidth = progress100Image.getWidth();
            getActivity();
            AppLog.log("NowPlayingFragment[" + getTag() + "]", "setPosition: w = " + totalWidth);
            if (totalWidth > 0) {
                // Example: a bar 600 px wide with 90 of 300 seconds elapsed gives 180 px; 0
                // elapsed gives 0, raised to the 1 px minimum.
                elapsedWidth = totalWidth * elapsedTime / totalTime;
                elapsedWidth = Math.max(1, (int) elapsedWidth);
            } else if (resumed) {
                // not laid out yet: try again shortly
                final long fPos = elapsedTime;
                final long fLen = totalTime;
                new Handler().postDelayed(() -> setPosition(fPos, fLen), 100);
            }
        }
        // The width is written into the existing layout params. The elapsed text above is updated
        // even when the bar isn't.
        progressXImage.getLayoutParams().width = (int)(elapsedWidth);
    }

    /**
     * With a service running this defers to its updateActivity. Without one it resets art, text,
     * timeline, transport and volume to the empty, disabled state.
     */
    public void refreshNowPlaying() {
        RoonExtService service = RoonExtService.instance;
        if (service != null) {
            service.updateActivity();
        } else {
            setAlbumArt(null, 0, 0);
            setTrackInfo("", "", "");
            updateTimeline(0L, 0L, false);
            setControlState(false, false, false, false, false, null, false);
            updateVolumeControls(null);
        }
    }

    public boolean landscape = false;
    public boolean largeLandscape = false;
    public boolean resumed;
    public boolean started;
    public boolean shuffleOn = false;
    public boolean radioOn = false;
    public boolean volumeAdjusting = false;

    /**
     * Colours from the last setAlbumArt call that had a bitmap, or 0 when there was none;
     * showVolumeSlider treats 0 as unset.
     */
    public int textColor;
    public int bkgndColor;

    public FrameLayout albumArtFrame;
    public ImageView albumArtHorizontal;
    public ImageView albumArtVertical;
    public TextView helpText;
    public TextView linkText;
    public Button testConnectionButton;
    public TextView line1Text;
    public TextView line2Text;
    public TextView line3Text;
    public TextView elapsedText;
    public TextView totalTimeText;
    public ImageButton playPauseButton;
    public ImageButton skipNextButton;
    public ImageButton skipPrevButton;
    public ImageButton repeatButton;
    public ImageButton shuffleButton;
    public ImageButton radioButton;
    public ImageButton volUpButton;
    public ImageButton volDownButton;
    public TextView volumeText;
    public ImageView progress100Image;
    public ImageView progressXImage;
    public FrameLayout volSliderFrame;
    public FrameLayout volSliderBackground;
    public TextView volSliderText;
    public SeekBar volSlider;

    /**
     * Set when a connection test starts; while it is non-null OnBtnTestConnection does nothing.
     */
    public AlertDialog pleaseWaitDialog;

    public boolean testInProgress;

    /**
     * Non-null while a hide timer is held. The slider listener acts on drags only then, and
     * showVolumeSlider reapplies colours only when it is null.
     */
    public Handler volSliderHandler;
    public Runnable volSliderHideTask;

    /**
     * Elapsed-time ticker, set by updateTimeline while playing and cleared by onStop or the next
     * updateTimeline.
     */
    public Handler positionHandler;
    public Runnable positionRunnable;

    /**
     * Position, length and wall-clock milliseconds recorded by updateTimeline when it last saw
     * playback running.
     */
    public long lastPosition;
    public long lastLength;
    public long lastTickTime;
}
