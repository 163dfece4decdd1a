/*
 * Plain mutable holder with public fields; every field is 0 until a caller sets it.
 */
package app.roon.ui;

/**
 * Blur parameters for the window background: the tint colour drawn over the art before blurring,
 * the blur radius in pixels and the size of the bitmap to blur.
 */
public final class BlurSettings
{
    public int color;
    public int radius;
    public int width;
    public int height;
}
