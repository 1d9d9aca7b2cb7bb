/*
 * Decodes images into bitmaps sized for display, either from a MediaStore thumbnail id or from an
 * image file. File images are sub-sampled while decoding and, in one overload, then scaled to
 * exactly a default bitmap's size. Failed or empty lookups fall back to the default bitmap in the
 * first two overloads and to null in the third. The first two overloads recycle each intermediate
 * bitmap they no longer return.
 */
package com.teltelio.picturenavi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;

public class PictureFactory {

    public interface PictureUtils {
        String EXT_PIC_JPG = ".jpg";
        String EXT_PIC_JPEG = ".jpeg";
        String EXT_PIC_PNG = ".png";
        String EXT_PIC_BMP = ".bmp";
    }


    /**
     * @return 获取图片信息
     */
    public static Bitmap getImageInfo(Context context, long id, Bitmap defBmp) {
        // A negative id returns defBmp unchanged. A found thumbnail is scaled to defBmp's size and
        // the original recycled, unless it already had that size and is itself the result. With
        // defBmp null the result is always null.
        if (id < 0)
            return defBmp;
        Bitmap newbmp = null;
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                    context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            if (bitmap != null) {
                if (defBmp != null) {
                    newbmp = Bitmap.createScaledBitmap(bitmap, defBmp.getWidth(),
                            defBmp.getHeight(), true);
                }
                if (newbmp != bitmap)
                    bitmap.recycle();
            }
            // Cleared so that finally recycles the thumbnail only when an exception left it
            // unhandled.
            bitmap = null;
        } catch (NullPointerException e) {
            // A NullPointerException returns any scaled copy made so far, or null, skipping the
            // default-bitmap fallback.
            return newbmp;
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        if (newbmp == null) {
            newbmp = defBmp;
        }
        return newbmp;
    }

    /**
     * 加载大图防止内存溢出
     */
    public static Bitmap getImageInfo(Context context, String fileName,
                                      Bitmap defBmp) {
        if (TextUtils.isEmpty(fileName))
            return defBmp;
        Bitmap newbmp = null;
        Bitmap bitmap = null;
        try {
            int defWidth = defBmp.getWidth();
            int defHeight = defBmp.getHeight();

            int scale = 1;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image's width and height and allocates no pixels.
            options.inJustDecodeBounds = true;
            FileInputStream in = new FileInputStream(fileName);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int imgWd = options.outWidth;
            int imgHt = options.outHeight;
            // Sub-sampling happens only when both sides exceed the target. scale grows by one per
            // halving, so 4000x3000 against 100x100 halves down to 125x93 and gives a scale of 6.
            if (imgWd > defWidth && imgHt > defHeight) {
                while (imgWd >= defWidth && imgHt >= defHeight) {
                    imgWd /= 2;
                    imgHt /= 2;
                    scale++;
                }
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel, half of ARGB_8888, and has no alpha.
            o2.inPreferredConfig = Bitmap.Config.RGB_565;
            o2.inDither = false; // Disable Dithering mode
            o2.inSampleSize = scale;
            in = new FileInputStream(fileName);
            bitmap = BitmapFactory.decodeStream(in, null, o2);
            in.close();
            if (bitmap != null) {
                if (defBmp != null) {
                    // The final resize is exact to the default size and ignores the file's aspect
                    // ratio.
                    newbmp = Bitmap.createScaledBitmap(bitmap,
                            defBmp.getWidth(), defBmp.getHeight(), true);
                }
                if (newbmp != bitmap)
                    bitmap.recycle();
            }
            bitmap = null;
        } catch (IOException e) {
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        // Reached when the file is missing or unreadable (IOException) or decoding fails, so the
        // default bitmap is returned.
        if (newbmp == null) {
            newbmp = defBmp;
        }
        return newbmp;
    }

    /**
     * Same sub-sampled decode, but the result is returned as decoded: it is not resized to
     * defWidth x defHeight and may stay larger. It is null on an empty name, an IOException or a
     * failed decode.
     */
    public static Bitmap getImageInfo(Context context, String fileName, int defWidth, int defHeight) {
        if (TextUtils.isEmpty(fileName))
            return null;
        Bitmap bitmap = null;
        try {

            int scale = 1;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream in = new FileInputStream(fileName);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int imgWd = options.outWidth;
            int imgHt = options.outHeight;
            if (imgWd > defWidth && imgHt > defHeight) {
                while (imgWd >= defWidth && imgHt >= defHeight) {
                    imgWd /= 2;
                    imgHt /= 2;
                    scale++;
                }
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inPreferredConfig = Bitmap.Config.RGB_565;
            o2.inDither = false; // Disable Dithering mode
            o2.inSampleSize = scale;
            in = new FileInputStream(fileName);
            bitmap = BitmapFactory.decodeStream(in, null, o2);
            in.close();
        } catch (IOException e) {
        }
        return bitmap;
    }
}
