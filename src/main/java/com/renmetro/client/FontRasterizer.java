package com.renmetro.client;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Minimal rasterizer that lets the native core map a game font family
 * to a typeface and draw individual code points with android.graphics.
 *
 * Glyphs are drawn into an ARGB_8888 bitmap with the origin on the
 * baseline (x = 0) and copied into the caller's buffer. The bearings
 * and ink width returned by measure() are in 24.8 fixed-point format.
 */
public final class FontRasterizer {
    /**
     * Scale 256: 1.5 px is stored as 384.
     */
    public static final int FIXED_SHIFT = 8;

    private static final boolean BOLD_TEXT = true;
    private static final float BOLD_STROKE_RATIO = 0.020f;

    private static AssetManager sAssets;
    private static final ArrayList<Paint> sFonts = new ArrayList<>();

    private FontRasterizer() {}

    public static synchronized void initialize(AssetManager assets) {
        sAssets = assets;
    }

    /**
     * @param pixelSize glyph size in pixels; 0 selects 12
     * @param italic    whether the requested font is drawn italic
     * @param family    requested family name ("Tahoma", "TahomaName", ...)
     * @return font id
     */
    public static synchronized int createFont(int pixelSize, boolean italic, String family) {
        // A negative size is treated as its magnitude.
        int size = Math.abs(pixelSize);
        if (size <= 0) size = 12;
        boolean tahomaNameAlias =
            family != null && family.equalsIgnoreCase("TahomaName");
        // The alias loads the same bundled Tahoma but skips fake bold below.
        if (tahomaNameAlias) family = "Tahoma";
        int style = italic ? Typeface.ITALIC : Typeface.NORMAL;

        Typeface typeface;
        try {
            if (family != null && family.equalsIgnoreCase("Tahoma")
                    && sAssets != null) {
                // Tahoma is shipped as a bundled TTF.
                typeface = Typeface.create(Typeface.createFromAsset(
                    sAssets, "fonts/tahoma.ttf"), style);
            } else if (family != null && family.length() > 0) {
                typeface = Typeface.create(family, style);
            } else {
                typeface = Typeface.create(Typeface.DEFAULT, style);
            }
        } catch (RuntimeException e) {
            // A missing or unreadable asset makes createFromAsset throw; fall back to the default
            // typeface in the requested style.
            typeface = Typeface.defaultFromStyle(style);
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        // Every font except the TahomaName alias gets synthetic bold.
        paint.setFakeBoldText(!tahomaNameAlias);
        // White ink, so alpha alone carries glyph coverage.
        paint.setColor(0xFFFFFFFF);
        paint.setSubpixelText(false);
        paint.setHinting(Paint.HINTING_ON);
        // Each call adds a new Paint, even for identical arguments. Ids are list indices and stay
        // valid because fonts are never removed.
        sFonts.add(paint);
        return sFonts.size() - 1;
    }

    private static Paint paintFor(int fontId) {
        // Unknown ids give null, which measure() returns as null and rasterize() as false.
        if (fontId < 0 || fontId >= sFonts.size()) return null;
        return sFonts.get(fontId);
    }

    /**
     * Glyph metric: [advance, height, bearingX, bitmapWidth, trailingSideBearing].
     * advance and height are whole pixels, the rest 24.8 fixed point.
     * height is font-wide (ascent+descent), the same for every code
     * point of the font.
     */
    public static synchronized int[] measure(int fontId, int codePoint) {
        Paint paint = paintFor(fontId);
        if (paint == null) return null;
        // A code point outside the Unicode range makes Character.toChars throw.
        String text = new String(Character.toChars(codePoint));
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float advance = paint.measureText(text);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Font-wide height = ascent+descent; fall back to the text size.
        int height = (int) Math.ceil(fm.descent - fm.ascent);
        if (height <= 0) height = (int) Math.ceil(paint.getTextSize());
        // Ink bearings relative to the pen position.
        float bearingLeft = bounds.left;
        float bitmapWidth = bounds.width();
        float bearingRight = advance - bounds.right;
        // Glyphs without ink (whitespace) use the advance as width.
        if (bounds.width() <= 0) {
            bearingLeft = 0f;
            bitmapWidth = advance;
            bearingRight = 0f;
        }
        // Rounds up and also covers ink past the advance; never below 1.
        int advancePixels = (int) Math.ceil(Math.max(advance, bounds.right));
        if (advancePixels <= 0) advancePixels = 1;
        // The casts truncate toward zero, so -0.5 px becomes -128.
        return new int[] {
            advancePixels,
            height,
            (int) (bearingLeft * (1 << FIXED_SHIFT)),
            (int) (bitmapWidth * (1 << FIXED_SHIFT)),
            (int) (bearingRight * (1 << FIXED_SHIFT)),
        };
    }

    /**
     * Rasterizes the code point into buffer[0..width*height) in ARGB_8888
     * byte order (R,G,B,A).
     */
    public static synchronized boolean rasterize(int fontId, int codePoint,
                                                 ByteBuffer buffer,
                                                 int width, int height) {
        Paint paint = paintFor(fontId);
        if (paint == null || buffer == null || width <= 0 || height <= 0) return false;
        // The pen starts at x = 0, so ink left of the pen (negative bearingX) falls outside the
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Baseline at -ascent so the top of the font lands on row 0.
        canvas.drawText(new String(Character.toChars(codePoint)),
                        0f, -fm.ascent, paint);
        ((Buffer) buffer).rewind();
        // Copies from position 0 after the rewind. It writes width*height*4 bytes and throws if
        // the buffer is smaller. The Buffer cast binds the rewind to Buffer.rewind(), which exists
        // on every runtime.
        bitmap.copyPixelsToBuffer(buffer);
        bitmap.recycle();
        return true;
    }
}
