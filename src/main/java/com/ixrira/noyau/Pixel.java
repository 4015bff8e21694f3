/*
 * Static Android image and sizing helpers: dp-to-pixel conversion, decoding assets and byte arrays
 * into bitmaps, scaling, rotating according to EXIF orientation, JPEG and PNG encoding, fitting a
 * font size and tinting. The JPEG helpers that take byte arrays chain toBitmap, then
 * reduceToHeight where the name says so, then toJpegArray. SAVE_JPEG_QUALITY and SAVE_JPEG_HEIGHT
 * are used as defaults when no quality or height is given.
 */
package com.ixrira.noyau;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Pixel
{
  public static int dpToPixel (Context context, int dp)
  {
    // The cast truncates: 10 dp at a density of 2.625 gives 26.25, which becomes 26.
    return (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources ().getDisplayMetrics ());
  }

  /**
   * Returns null when the asset cannot be opened, after printing the stack trace, and also when
   * BitmapFactory cannot decode the stream.
   */
  public static Bitmap assetToBitmap (Context context, String asset)
  {
    Bitmap bitmap = null;
    try (final InputStream input_stream = context.getAssets ().open (asset))
    {
      bitmap = BitmapFactory.decodeStream (input_stream);
    }
    catch (IOException e)
    {
      e.printStackTrace ();
    }
    return bitmap;
  }

  /**
   * Decodes any format BitmapFactory reads and re-encodes it as JPEG at the given quality (0 to
   * 100).
   */
  public static byte [] compressToJpegArray (byte [] array, int quality)
  {
    return toJpegArray (toBitmap (array), quality);
  }

  public static byte [] compressToJpegArray (byte [] array)
  {
    return compressToJpegArray (array, SAVE_JPEG_QUALITY);
  }

  public static byte [] toJpegArray (Bitmap bitmap, int quality)
  {
    final ByteArrayOutputStream output_stream = new ByteArrayOutputStream ();
    bitmap.compress (CompressFormat.JPEG, quality, output_stream);
    return output_stream.toByteArray ();
  }

  public static byte [] toJpegArray (Bitmap bitmap)
  {
    return toJpegArray (bitmap, SAVE_JPEG_QUALITY);
  }

  public static byte [] reduceHeightAndCompressToJpegArray (Bitmap bitmap, int quality, int max_height)
  {
    return toJpegArray (reduceToHeight (bitmap, max_height), quality);
  }

  public static byte [] reduceHeightAndCompressToJpegArray (Bitmap bitmap)
  {
    return reduceHeightAndCompressToJpegArray (bitmap, SAVE_JPEG_QUALITY, SAVE_JPEG_HEIGHT);
  }

  public static byte [] reduceHeightAndCompressToJpegArray (byte [] array, int quality, int max_height)
  {
    return reduceHeightAndCompressToJpegArray (toBitmap (array), quality, max_height);
  }

  public static byte [] reduceHeightAndCompressToJpegArray (byte [] array)
  {
    return reduceHeightAndCompressToJpegArray (array, SAVE_JPEG_QUALITY, SAVE_JPEG_HEIGHT);
  }

  public static byte [] toPNGArray (Bitmap bitmap)
  {
    final ByteArrayOutputStream output_stream = new ByteArrayOutputStream ();
    // PNG is lossless, so Android ignores the quality value of 100 here.
    bitmap.compress (CompressFormat.PNG, 100, output_stream);
    return output_stream.toByteArray ();
  }

  public static Bitmap toBitmap (final byte [] array)
  {
    return BitmapFactory.decodeByteArray (array, 0, array.length);
  }

  /**
   * Only shrinks the bitmap, keeping its aspect ratio. Example: a 4000x3000 bitmap with max_height
   * 1000 gets ratio 0.3333 and becomes 1333x1000. A bitmap that is already short enough is passed
   * through scale with ratio 1.
   */
  public static Bitmap reduceToHeight (final Bitmap bitmap, final int max_height)
  {
    final int height = bitmap.getHeight ();
    float ratio = 1;
    if (height > max_height)
    {
      ratio = (float) max_height / height;
    }
    return scale (bitmap, ratio);
  }

  /**
   * Fits the bitmap inside a larg x haut box by using the smaller of the two coefficients.
   * Example: 4000x3000 into 800x800 gives coefficients 0.2 and 0.267, so the result is 800x600.
   * The sizes are truncated by the int casts.
   */
  public static Bitmap scale (final Bitmap bitmap, final int larg, final int haut)
  {
    final int current_larg = bitmap.getWidth ();
    final int current_haut = bitmap.getHeight ();
    final double coef_larg = larg / (double) current_larg;
    final double coef_haut = haut / (double) current_haut;
    int new_larg = 0;
    int new_haut = 0;
    if (coef_larg < coef_haut)
    {
      new_larg = (int) (coef_larg * current_larg);
      new_haut = (int) (coef_larg * current_haut);
    }
    else
    {
      new_larg = (int) (coef_haut * current_larg);
      new_haut = (int) (coef_haut * current_haut);
    }
    return Bitmap.createScaledBitmap (bitmap, new_larg, new_haut, true);
  }

  /**
   * Rounds to the nearest pixel: a ratio of 0.5 applied to a width of 1001 gives 500.5, which
   * rounds to 501.
   */
  public static Bitmap scale (final Bitmap bitmap, final float ratio)
  {
    final int current_larg = bitmap.getWidth ();
    final int current_haut = bitmap.getHeight ();
    final int larg = Math.round (ratio * current_larg);
    final int haut = Math.round (ratio * current_haut);
    return Bitmap.createScaledBitmap (bitmap, larg, haut, true);
  }

  /**
   * Phase 1 raises the size one point at a time until the text no longer fits in rect or the size
   * exceeds the rect's height. Phase 2 then lowers it until the text fits again, so the result is
   * the largest whole size that fits.
   */
  public static float calculateFontSize (final Typeface typeface, final Rect rect, final String text)
  {
    final TextPaint text_paint = new TextPaint ();
    text_paint.setTypeface (typeface);
    text_paint.setStyle (Paint.Style.FILL);
    final Rect bounds = new Rect ();
    float taille_police = 0f;
    int phase = 1;
    while (phase < 3)
    {
      if (phase == 1)
      {
        taille_police += 1f;
      }
      else if (phase == 2)
      {
        taille_police -= 1f;
      }
      text_paint.setTextSize (taille_police);
      text_paint.getTextBounds (text, 0, text.length (), bounds);
      // getTextBounds measures from the baseline origin, so the bounds are moved to the rect's
      // corner and only their size is compared.
      bounds.offsetTo (rect.left, rect.top);
      final boolean is_inside = rect.contains ( bounds ) && taille_police <= rect.height ();
      if ((phase == 1 && !is_inside) || (phase == 2 && is_inside))
      {
        ++phase;
      }
    }
    return taille_police;
  }

  /**
   * Works on a copy of the drawable made from its constant state and mutated, so the tint does not
   * reach other drawables that share that state. Does nothing when the view has no drawable.
   */
  public static void setTint (final ImageView image_view, final int color)
  {
    final Drawable drawable = image_view.getDrawable ();
    if (drawable != null)
    {
      final Drawable wrapped_drawable = drawable.getConstantState ().newDrawable ().mutate ();
      wrapped_drawable.setTint (color);
      image_view.setImageDrawable (wrapped_drawable);
    }
  }

  /**
   * Reads the EXIF orientation tag, which defaults to 0 when absent, then decodes the whole file.
   * Only the 90, 180 and 270 rotations change the bitmap; any other orientation value returns it
   * as decoded.
   */
  public static Bitmap exifRotation (String fichier) throws IOException
  {
    ExifInterface exif = new ExifInterface (fichier);
    final int orientation = exif.getAttributeInt (ExifInterface.TAG_ORIENTATION, 0);
    Bitmap bitmap = Pixel.toBitmap (Fichier.readFile (fichier));
    switch (orientation)
    {
      case ExifInterface.ORIENTATION_ROTATE_90: bitmap = rotateImage (bitmap, 90); break;
      case ExifInterface.ORIENTATION_ROTATE_180: bitmap = rotateImage (bitmap, 180); break;
      case ExifInterface.ORIENTATION_ROTATE_270: bitmap = rotateImage (bitmap, 270); break;
    }
    return bitmap;
  }

  public static Bitmap rotateImage (final Bitmap source_bitmap, final float angle)
  {
    Matrix matrix = new Matrix ();
    matrix.postRotate (angle);
    // A 90-degree rotation swaps the dimensions, turning 4000x3000 into 3000x4000; the last
    // argument turns on filtering.
    return Bitmap.createBitmap (source_bitmap, 0, 0, source_bitmap.getWidth (), source_bitmap.getHeight (), matrix, true);
  }

  /**
   * The default JPEG quality on the 0 to 100 scale.
   */
  public static final int SAVE_JPEG_QUALITY = 50;
  /**
   * The default maximum height, in pixels, used by reduceHeightAndCompressToJpegArray.
   */
  public static final int SAVE_JPEG_HEIGHT = 1000;
}
