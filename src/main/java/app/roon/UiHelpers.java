/*
 * Static helpers that share no state: mapping a saved zone-icon name to a drawable id, showing a
 * one-button message dialog, and blurring a bitmap in place with RenderScript. Each call allocates
 * what it needs and keeps nothing afterwards.
 */
package app.roon;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import androidx.appcompat.app.AlertDialog;

import com.torlalor.itroxs.R;

/**
 * The app's own static helpers: saved zone icon names, a plain message dialog and the RenderScript
 * blur.
 */
public final class UiHelpers
{
    /**
     * Drawable id for an icon name saved by MainActivity.setOutputIcon; 0 for an empty or unknown
     * name.
     */
    public static int zoneIconResource(String name)
    {
        // A switch on a null String throws NullPointerException, so null is answered with 0 before
        // the switch is reached.
        if (name == null) return 0;
        // Matching is exact and case-sensitive; for example "Icon_speaker" or "icon_speaker "
        // falls through to default and yields 0.
        switch (name)
        {
            case "icon_speaker": return R.drawable.zone_speaker_24;
            case "icon_vol_down": return R.drawable.zone_volume_down_24;
            case "icon_vol_up": return R.drawable.zone_volume_up_24;
            case "icon_headset": return R.drawable.zone_headset_24;
            case "icon_radio": return R.drawable.zone_radio_24;
            case "icon_speaker_wireless": return R.drawable.zone_speaker_wireless_24;
            case "icon_chrome_cast": return R.drawable.zone_google_chrome_24;
            case "icon_usb_dac": return R.drawable.zone_usb_port_24;
            case "icon_cassette": return R.drawable.zone_cassette_24;
            case "icon_avr": return R.drawable.zone_audio_video_24;
            case "icon_monitor_speaker": return R.drawable.zone_monitor_speaker_24;
            case "icon_tv_classic": return R.drawable.zone_television_classic_24;
            case "icon_sonos_connect": return R.drawable.zone_sonos_connect_24;
            case "icon_record_player": return R.drawable.zone_record_player_24;
            case "icon_music": return R.drawable.zone_music_24;
            case "icon_phone": return R.drawable.zone_phone_24;
            case "icon_computer": return R.drawable.zone_computer_24;
            case "icon_tv": return R.drawable.zone_tv_24;
            case "icon_album": return R.drawable.zone_album_24;
            case "icon_note": return R.drawable.zone_music_note_24;
            case "icon_bath": return R.drawable.zone_bathtub_24;
            case "icon_hotel": return R.drawable.zone_hotel_24;
            case "icon_king_bed": return R.drawable.zone_king_bed_24;
            case "icon_wc": return R.drawable.zone_wc_24;
            case "icon_boombox": return R.drawable.zone_boombox_24;
            case "icon_weekend": return R.drawable.zone_weekend_24;
            case "icon_countertops": return R.drawable.zone_countertops_24;
            case "icon_microwave": return R.drawable.zone_microwave_24;
            case "icon_garage": return R.drawable.zone_garage_24;
            case "icon_smoking": return R.drawable.zone_smoking_rooms_24;
            case "icon_pool": return R.drawable.zone_pool_24;
            case "icon_fitness": return R.drawable.zone_fitness_center_24;
            case "icon_paper_roll": return R.drawable.zone_paper_roll_24;
            case "icon_glass_mug": return R.drawable.zone_glass_mug_variant_24;
            case "icon_coffee": return R.drawable.zone_coffee_24;
            case "icon_library": return R.drawable.zone_library_24;
            case "icon_kitchen": return R.drawable.zone_kitchen_24;
            case "icon_casino": return R.drawable.zone_casino_24;
            case "icon_spa": return R.drawable.zone_spa_24;
            case "icon_bar": return R.drawable.zone_local_bar_24;
            case "icon_build": return R.drawable.zone_build_24;
            case "icon_restaurant": return R.drawable.zone_restaurant_24;
            case "icon_dining": return R.drawable.zone_dining_24;
            case "icon_grill": return R.drawable.zone_outdoor_grill_24;
            case "icon_florist": return R.drawable.zone_local_florist_24;
            case "icon_sports": return R.drawable.zone_sports_basketball_24;
            case "icon_people": return R.drawable.zone_people_24;
            case "icon_child": return R.drawable.zone_child_care_24;
            case "icon_pets": return R.drawable.zone_pets_24;
            // 0 is Android's value for "no resource", so callers can test the result against 0
            // before using it as a drawable id.
            default: return 0;
        }
    }

    /**
     * Shows a dialog with the title, the message and an OK button that closes it.
     */
    public static void showMessage(Activity activity, String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        // A null listener still lets the positive button dismiss the dialog; no other action runs.
        builder.setPositiveButton(R.string.ok, null);
        // The dialog is not returned, so callers cannot dismiss it themselves or attach listeners
        // to it.
        builder.create().show();
    }

    /**
     * Blurs bitmap in place. Any RenderScript failure reaches the caller as RSRuntimeException.
     * The radius is capped at 25, the largest ScriptIntrinsicBlur takes.
     */
    public static void blur(Context context, Bitmap bitmap, int radius)
    {
        // A new RenderScript context is created on every call; the finally below destroys it
        // whether or not a step throws.
        RenderScript rs = RenderScript.create(context);
        try
        {
            Allocation input = Allocation.createFromBitmap(rs, bitmap);
            // The output uses the input's type (same dimensions and element), so copying it back
            // at the end fits the bitmap exactly.
            Allocation output = Allocation.createTyped(rs, input.getType());
            // U8_4 is four unsigned 8-bit channels per pixel.
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            // Math.min only caps the upper end: a radius of 40 becomes 25 and 10 passes unchanged,
            // while values of 0 or below also pass unchanged, and ScriptIntrinsicBlur accepts only
            // radii above 0.
            script.setRadius(Math.min(radius, 25));
            script.setInput(input);
            // The blur reads from the input allocation and writes into the separate output, so the
            // input stays unblurred until the result is copied back.
            script.forEach(output);
            output.copyTo(bitmap);
            // The script and both allocations are destroyed only on the normal path; the context
            // itself is released in every case.
            script.destroy();
            output.destroy();
            input.destroy();
        }
        finally
        {
            rs.destroy();
        }
    }
}
