/*
 * Has no state or behaviour beyond its TAG constant.
 */
package app.roon.ui;

/**
 * Marks the view MainActivity.setAlbumArt creates while it builds the blurred background.
 */
public final class BlurBuilder
{
    public static final String TAG = "BlurBuilder";
}
