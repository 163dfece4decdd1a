/*
 * Drives the app against a local ExtensionServer loaded with JSON zone data, and checks what the
 * now-playing screen, the window background and the media notification show. The two playback
 * tests go through Playing.play, which starts the server and then the app on a remembered output.
 * They then poll with until, because art, zone changes and notification updates arrive
 * asynchronously. The other tests start an AppHost with no server and call the activity or the
 * fragment directly. Colour checks compare hues with a tolerance, since the palette and the blur
 * only approximate the source art.
 */
package com.torlalor.itroxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.view.View;

import app.roon.NowPlayingFragment;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Now playing and the notification, run against the extension stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.Jobs.class)
public class NowPlayingTest extends Playing
{
    /** A device where RenderScript cannot start. */
    @Implements(RenderScript.class)
    public static class NoRenderScript
    {
        /**
         * Robolectric runs this in place of RenderScript.internalCreate for tests that list
         * NoRenderScript among their shadows, so every RenderScript context creation in the app
         * fails with RSRuntimeException and the app has to take another path.
         */
        @Implementation
        protected static RenderScript internalCreate(Context context, int sdk, RenderScript.ContextType type, int flags)
        {
            throw new RSRuntimeException("no RenderScript");
        }
    }

    /**
     * Decodes the posted notification's large icon through the activity a; the cast assumes it
     * loads as a BitmapDrawable, and it throws if there is no notification or no icon, which is
     * why the wait below checks getLargeIcon first.
     */
    Bitmap largeIcon()
    {
        return ((BitmapDrawable) notification().getLargeIcon().loadDrawable(a)).getBitmap();
    }

    /**
     * Returns the HSV hue in degrees, 0 to 360, so colours can be compared by hue however much the
     * app darkens or lightens them.
     */
    static float hue(int color)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[0];
    }

    @Test
    public void nowPlayingShowsTrackTimesArtAndColours() throws Exception
    {
        play(18050, DATA, "output-living");
        // The title arrives with the zone data while the art is fetched later, so the wait also
        // requires MainActivity.albumArt before the size and colour checks read it.
        until(() -> screen() != null && text(screen().line1Text).equals("Harbour Lights") && MainActivity.albumArt != null);
        NowPlayingFragment f = screen();
        assertEquals("The Tidewater Trio", text(f.line2Text));
        assertEquals("Low Tide", text(f.line3Text));
        // A track without a bracketed tag leaves the radio label hidden; compare the radio test,
        // where the tag fills it.
        assertEquals(View.INVISIBLE, a.radioLabel.getVisibility());
        assertEquals("03:35", text(f.totalTimeText));
        // the 256 px art of the notification came first, the 800 px one follows on the screen
        assertEquals(256, RoonExtService.instance.albumArt.getWidth());
        assertEquals(800, ((BitmapDrawable) f.albumArtHorizontal.getDrawable()).getBitmap().getWidth());
        // the elapsed time and the bar move on every second
        for (int i = 0; i < 2; i++) {
            String elapsed = text(f.elapsedText);
            int bar = f.progressXImage.getLayoutParams().width;
            // Advancing 1050 ms, a little over a second, crosses at least one tick per pass; the
            // elapsed text is fixed-width mm:ss, so compareTo above zero means a later time, e.g.
            // "00:43" after "00:42".
            host.run(1050);
            assertTrue(text(f.elapsedText).compareTo(elapsed) > 0);
            assertTrue(f.progressXImage.getLayoutParams().width > bar);
        }

        // colours: a dark background and a pale text in the art's hue, the window behind from the art
        float artHue = hue(MainActivity.albumArt.getPixel(0, 0));
        // Eight degrees of slack are allowed because the background comes from a darkened palette
        // swatch, not from a copied pixel.
        assertEquals(artHue, hue(a.backgroundColor), 8);
        assertTrue(a.luminance(a.backgroundColor) < 24 && a.luminance(a.textColor) > 200);
        assertEquals(a.textColor, f.line1Text.getCurrentTextColor());
        // Opening the volume control brings up the slider text, so its colour can be checked
        // against the same textColor.
        f.volUpButton.performClick();
        assertEquals(a.textColor, f.volSliderText.getCurrentTextColor());
        // The decor view background is a bitmap built from the art, and its centre pixel keeps the
        // art's hue.
        Bitmap window = ((BitmapDrawable) a.getWindow().getDecorView().getBackground()).getBitmap();
        assertEquals(artHue, hue(window.getPixel(window.getWidth() / 2, window.getHeight() / 2)), 8);

        // a zone with nothing playing shows the placeholders
        choose("Study");
        // Waiting for both the zone id and an empty title keeps the placeholder checks from
        // reading the fragment before the Study zone's empty state reaches it.
        until(() -> RoonExtService.instance.zone.zone_id.equals("zone-study") && text(f.line1Text).isEmpty());
        assertNull(((BitmapDrawable) f.albumArtHorizontal.getDrawable()).getBitmap());
        assertEquals(View.INVISIBLE, f.albumArtHorizontal.getVisibility());
        assertEquals(View.INVISIBLE, f.elapsedText.getVisibility());
        assertEquals(a.getResources().getColor(R.color.colorNothingPlayingBkgnd), a.backgroundColor);
        assertNull(a.albumArtId);
        // The play/pause button is dimmed to an alpha near 0.3; 0.01 is the float tolerance.
        assertEquals(0.3f, f.playPauseButton.getAlpha(), 0.01f);
    }

    /**
     * Written with single quotes for data to convert: zone-a plays a stream with length 0 whose
     * album and second line carry a bracketed tag, zone-b is stopped with an empty queue, and
     * zone-c is paused on a 176 s track.
     */
    static final String RADIO = "{'extension_id': 'com.torlalor.itroxs.ext', 'version': '1.0.9', 'zones': ["
            + "{'zone_id': 'zone-a', 'display_name': 'Radio Room', 'state': 'playing', 'queue': [{'title': 'Slow Tide',"
            + " 'artist': 'Marina Quartet', 'album': 'Harbour Jazz Radio [RP Harbour Mix]', 'length': 0, 'image_key': 'station',"
            + " 'two_line': {'line1': 'Slow Tide', 'line2': 'Marina Quartet [RP Harbour Mix]'}}],"
            + " 'outputs': [{'output_id': 'output-a', 'display_name': 'Radio Room'}]},"
            + "{'zone_id': 'zone-b', 'display_name': 'Hall', 'state': 'stopped', 'queue': [],"
            + " 'outputs': [{'output_id': 'output-b', 'display_name': 'Hall'}]},"
            + "{'zone_id': 'zone-c', 'display_name': 'Den', 'state': 'paused', 'queue': [{'title': 'Copper Pans',"
            + " 'artist': 'Milo Fenn', 'album': 'Houses', 'length': 176, 'image_key': 'art-houses'}],"
            + " 'outputs': [{'output_id': 'output-c', 'display_name': 'Den'}]}]}";

    @Test
    public void notificationShowsRadioCyclesAndCancels() throws Exception
    {
        play(18051, data(RADIO), "output-a");
        // the station's art, with the radio badge on its lower left corner
        until(() -> RoonExtService.instance != null && RoonExtService.instance.albumArt != null
                && notification().getLargeIcon() != null && largeIcon().getPixel(largeIcon().getWidth() * 9 / 10, 1) == RoonExtService.instance.albumArt.getPixel(0, 0));
        Notification n = notification();
        assertEquals("Slow Tide", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The bracketed tag is cut from the artist text, and the space before it stays, hence the
        // trailing blank.
        assertEquals("Marina Quartet ", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Bitmap art = largeIcon();
        // A quarter of the way across and three quarters down, the icon differs from its top-right
        // point, where the badge has been drawn over the art.
        assertTrue(art.getPixel(art.getWidth() / 4, art.getHeight() * 3 / 4) != art.getPixel(art.getWidth() * 9 / 10, 1));
        // on the screen the tag goes to the radio label, and a stream has no times
        until(() -> text(screen().line1Text).equals("Slow Tide"));
        assertEquals("Harbour Jazz Radio ", text(screen().line3Text));
        assertEquals("RP Harbour Mix", text(a.radioLabel));
        assertEquals(View.VISIBLE, a.radioLabel.getVisibility());
        // With a length of 0 the stream has no total time, so that view is hidden.
        assertEquals(View.INVISIBLE, screen().totalTimeText.getVisibility());

        // cycle skips the hall, where nothing plays, and picks the den
        host.send(n.actions[1].actionIntent);
        until(() -> text(a.outputNameView).equals("Den") && "Copper Pans".equals("" + notification().extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("output-c", RoonExtService.instance.outputId);

        // Action 0 tears everything down: the service instance and its controller are gone, the
        // notification is cancelled, the activity finishes, and the output last used is saved as
        // restore_output_id.
        host.send(notification().actions[0].actionIntent);
        assertNull(RoonExtService.instance);
        assertNull(host.service(RoonExtService.class));
        assertNull(notification());
        assertTrue(a.isFinishing());
        assertEquals("output-c", host.app.getSharedPreferences("AppData", Context.MODE_PRIVATE).getString("restore_output_id", null));
    }

    /** Quarters of a bitmap in four colours, the palette's swatches. */
    static Bitmap art(int... colors)
    {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // Quarters go top-left, top-right, bottom-left, bottom-right: pixel x=40, y=10 takes index
        // 40/32 + 2*(10/32) = 1, top-right; x=10, y=40 takes 0 + 2*1 = 2, bottom-left.
        for (int i = 0; i < 64 * 64; i++)
            bitmap.setPixel(i % 64, i / 64, colors[(i % 64) / 32 + 2 * ((i / 64) / 32)]);
        return bitmap;
    }

    @Test
    public void coloursComeFromThePalette()
    {
        // No server is started; setAlbumArt is called directly, so the palette comes from the four
        // quarters alone.
        host = new AppHost();
        a = host.start();
        int darkVibrant = Color.HSVToColor(new float[] {230, 0.9f, 0.22f});   // luminance about 12
        int brighterDarkVibrant = Color.HSVToColor(new float[] {230, 0.9f, 0.6f});
        int darkMuted = Color.HSVToColor(new float[] {0, 0.35f, 0.35f});
        int lightMuted = Color.HSVToColor(new float[] {120, 0.15f, 0.9f});
        int lightVibrant = Color.HSVToColor(new float[] {300, 0.5f, 0.97f});
        // a very dark vibrant colour wins the background; light muted wins the text
        a.setAlbumArt(art(darkVibrant, darkMuted, lightMuted, lightVibrant), null, null);
        assertEquals(230, hue(a.backgroundColor), 10);
        assertEquals(120, hue(a.textColor), 10);
        // else dark muted does; without light muted the light vibrant one gives the text
        a.setAlbumArt(art(brighterDarkVibrant, darkMuted, lightVibrant, lightVibrant), null, null);
        assertEquals(0, hue(a.backgroundColor), 10);
        assertEquals(300, hue(a.textColor), 10);
        // the background is darkened, the text lifted and kept pale
        float[] hsv = new float[3];
        Color.colorToHSV(a.textColor, hsv);
        // The text started from light vibrant at saturation 0.5; saturation at most 0.21 shows it
        // was paled, and luminance above 220 shows it was lifted.
        assertTrue(a.luminance(a.backgroundColor) < 24 && a.luminance(a.textColor) > 220 && hsv[1] <= 0.21f);
        // no art: the nothing-playing colours
        a.setAlbumArt(null, null, null);
        assertEquals(a.getResources().getColor(R.color.colorNothingPlayingText), a.textColor);
        // Without art tintColor is 0, not a colour taken from a palette.
        assertEquals(0, a.tintColor);
    }

    @Test
    @Config(shadows = {AppHost.Jobs.class, NoRenderScript.class})
    public void softwareBlurWhenRenderScriptFails()
    {
        host = new AppHost();
        a = host.start();
        // Black and white quarters put hard edges through the middle, so any smoothing shows up as
        // intermediate values.
        a.setAlbumArt(art(Color.BLACK, Color.WHITE, Color.BLACK, Color.WHITE), "k", null);
        Bitmap window = ((BitmapDrawable) a.getWindow().getDecorView().getBackground()).getBitmap();
        // the edge between black and white is smoothed into many greys
        Set<Integer> greys = new HashSet<>();
        // Only the red channel is collected, because black, white and blends of them have equal
        // channels; more than 10 distinct values along the middle row mean the edge was blurred,
        // not copied.
        for (int x = 0; x < window.getWidth(); x++)
            greys.add(Color.red(window.getPixel(x, window.getHeight() / 2)));
        assertTrue(greys.toString(), greys.size() > 10);
    }

    @Test
    public void timeFormats()
    {
        host = new AppHost();
        a = host.start();
        NowPlayingFragment f = screen();
        // minutes are not wrapped into hours, and the elapsed time stops at the length
        f.updateTimeline(4000, 3725, false);
        assertEquals("62:05", text(f.elapsedText));
        assertEquals("62:05", text(f.totalTimeText));
        assertEquals(View.VISIBLE, f.totalTimeText.getVisibility());
        // A length of 0 hides the elapsed time and leaves the progress bar at a width of 1.
        f.updateTimeline(65, 0, false);
        assertEquals(View.INVISIBLE, f.elapsedText.getVisibility());
        assertEquals(1, f.progressXImage.getLayoutParams().width);
    }
}
