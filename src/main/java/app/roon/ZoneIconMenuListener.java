/*
 * Maps a choice from the zone-icon popup menu to the matching drawable and applies it as the
 * output icon through MainActivity.setOutputIcon. The clicked id is compared in turn against a
 * fixed chain of R.id constants, and the first match picks the drawable with the same name. An
 * unmatched id leaves the value -1, which is still passed on. Every click reports handled, and the
 * listener keeps no state beyond the activity it was built with.
 */
package app.roon;

import android.view.View;

import com.torlalor.itroxs.MainActivity;
import com.torlalor.itroxs.R;

public class ZoneIconMenuListener implements PopupMenu.MenuCallback {
    /**
     * Only used as the argument to the static setOutputIcon call.
     */
    public final MainActivity activity;

    public ZoneIconMenuListener(MainActivity activity) {this.activity = activity;}

    /**
     * Every icon stays selectable; no entry is ever disabled.
     */
    @Override
    public boolean isItemEnabled(int id, View view) {
        return true;
    }

    /**
     * Resolves the clicked id to one drawable and hands it to the activity in a single call at the
     * end.
     */
    @Override
    public boolean onMenuItemClick(int id, View view) {
        // Stays -1 when no branch matches, so setOutputIcon receives -1 for an unknown id.
        int resource = -1;
        // Branches are tested top to bottom and the first equal id wins. Adding an icon needs a
        // menu item, a drawable and a branch here.
        if (id == (R.id.menu_item_zone_speaker_24)) {
            resource = R.drawable.zone_speaker_24;
        }
        else if (id == (R.id.menu_item_zone_volume_down_24)) {
            resource = R.drawable.zone_volume_down_24;
        }
        else if (id == (R.id.menu_item_zone_volume_up_24)) {
            resource = R.drawable.zone_volume_up_24;
        }
        else if (id == (R.id.menu_item_zone_headset_24)) {
            resource = R.drawable.zone_headset_24;
        }
        else if (id == (R.id.menu_item_zone_radio_24)) {
            resource = R.drawable.zone_radio_24;
        }
        else if (id == (R.id.menu_item_zone_speaker_wireless_24)) {
            resource = R.drawable.zone_speaker_wireless_24;
        }
        else if (id == (R.id.menu_item_zone_google_chrome_24)) {
            resource = R.drawable.zone_google_chrome_24;
        }
        else if (id == (R.id.menu_item_zone_usb_port_24)) {
            resource = R.drawable.zone_usb_port_24;
        }
        else if (id == (R.id.menu_item_zone_cassette_24)) {
            resource = R.drawable.zone_cassette_24;
        }
        else if (id == (R.id.menu_item_zone_audio_video_24)) {
            resource = R.drawable.zone_audio_video_24;
        }
        else if (id == (R.id.menu_item_zone_monitor_speaker_24)) {
            resource = R.drawable.zone_monitor_speaker_24;
        }
        else if (id == (R.id.menu_item_zone_television_classic_24)) {
            resource = R.drawable.zone_television_classic_24;
        }
        else if (id == (R.id.menu_item_zone_sonos_connect_24)) {
            // Pairing is by name: menu_item_zone_X selects zone_X.
            resource = R.drawable.zone_sonos_connect_24;
        }
        else if (id == (R.id.menu_item_zone_record_player_24)) {
            // For example, menu_item_zone_record_player_24 selects zone_record_player_24.
            resource = R.drawable.zone_record_player_24;
        }
        else if (id == (R.id.menu_item_zone_music_24)) {
            resource = R.drawable.zone_music_24;
        }
        else if (id == (R.id.menu_item_zone_phone_24)) {
            resource = R.drawable.zone_phone_24;
        }
        else if (id == (R.id.menu_item_zone_computer_24)) {
            resource = R.drawable.zone_computer_24;
        }
        else if (id == (R.id.menu_item_zone_tv_24)) {
            resource = R.drawable.zone_tv_24;
        }
        else if (id == (R.id.menu_item_zone_album_24)) {
            resource = R.drawable.zone_album_24;
        }
        else if (id == (R.id.menu_item_zone_music_note_24)) {
            resource = R.drawable.zone_music_note_24;
        }
        else if (id == (R.id.menu_item_zone_bathtub_24)) {
            // From here the entries name rooms and household places rather than audio devices, but
            // they are handled exactly like the device icons above.
            resource = R.drawable.zone_bathtub_24;
        }
        else if (id == (R.id.menu_item_zone_hotel_24)) {
            resource = R.drawable.zone_hotel_24;
        }
        else if (id == (R.id.menu_item_zone_king_bed_24)) {
            resource = R.drawable.zone_king_bed_24;
        }
        else if (id == (R.id.menu_item_zone_wc_24)) {
            resource = R.drawable.zone_wc_24;
        }
        else if (id == (R.id.menu_item_zone_boombox_24)) {
            resource = R.drawable.zone_boombox_24;
        }
        else if (id == (R.id.menu_item_zone_weekend_24)) {
            resource = R.drawable.zone_weekend_24;
        }
        else if (id == (R.id.menu_item_zone_countertops_24)) {
            resource = R.drawable.zone_countertops_24;
        }
        else if (id == (R.id.menu_item_zone_microwave_24)) {
            resource = R.drawable.zone_microwave_24;
        }
        else if (id == (R.id.menu_item_zone_garage_24)) {
            resource = R.drawable.zone_garage_24;
        }
        else if (id == (R.id.menu_item_zone_smoking_rooms_24)) {
            resource = R.drawable.zone_smoking_rooms_24;
        }
        else if (id == (R.id.menu_item_zone_pool_24)) {
            resource = R.drawable.zone_pool_24;
        }
        else if (id == (R.id.menu_item_zone_fitness_center_24)) {
            resource = R.drawable.zone_fitness_center_24;
        }
        else if (id == (R.id.menu_item_zone_paper_roll_24)) {
            resource = R.drawable.zone_paper_roll_24;
        }
        else if (id == (R.id.menu_item_zone_glass_mug_variant_24)) {
            resource = R.drawable.zone_glass_mug_variant_24;
        }
        else if (id == (R.id.menu_item_zone_coffee_24)) {
            resource = R.drawable.zone_coffee_24;
        }
        else if (id == (R.id.menu_item_zone_library_24)) {
            resource = R.drawable.zone_library_24;
        }
        else if (id == (R.id.menu_item_zone_kitchen_24)) {
            resource = R.drawable.zone_kitchen_24;
        }
        else if (id == (R.id.menu_item_zone_casino_24)) {
            resource = R.drawable.zone_casino_24;
        }
        else if (id == (R.id.menu_item_zone_spa_24)) {
            resource = R.drawable.zone_spa_24;
        }
        else if (id == (R.id.menu_item_zone_local_bar_24)) {
            resource = R.drawable.zone_local_bar_24;
        }
        else if (id == (R.id.menu_item_zone_build_24)) {
            resource = R.drawable.zone_build_24;
        }
        else if (id == (R.id.menu_item_zone_restaurant_24)) {
            resource = R.drawable.zone_restaurant_24;
        }
        else if (id == (R.id.menu_item_zone_dining_24)) {
            resource = R.drawable.zone_dining_24;
        }
        else if (id == (R.id.menu_item_zone_outdoor_grill_24)) {
            resource = R.drawable.zone_outdoor_grill_24;
        }
        else if (id == (R.id.menu_item_zone_local_florist_24)) {
            resource = R.drawable.zone_local_florist_24;
        }
        else if (id == (R.id.menu_item_zone_sports_basketball_24)) {
            resource = R.drawable.zone_sports_basketball_24;
        }
        else if (id == (R.id.menu_item_zone_people_24)) {
            resource = R.drawable.zone_people_24;
        }
        else if (id == (R.id.menu_item_zone_child_care_24)) {
            resource = R.drawable.zone_child_care_24;
        }
        else if (id == (R.id.menu_item_zone_pets_24)) {
            // Last branch; an id that matched none of the tests falls through with resource still
            // -1.
            resource = R.drawable.zone_pets_24;
        }

        // Called once after the chain for matched and unmatched ids alike, so the -1 case reaches
        // setOutputIcon too.
        MainActivity.setOutputIcon(activity, resource);

        // Always true, so every click counts as consumed, including one with an unmatched id.
        return true;
    }

    /**
     * Nothing to clean up on dismissal, because the chosen icon was already applied when the item
     * was clicked.
     */
    @Override
    public void onDismiss() {

    }
}
