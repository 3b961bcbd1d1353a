/*
 * Draws a full-screen patch download screen and turns a tap on its Start button into a one-shot
 * launch action. A downloader reports progress through setProgress or setProgressPercent, then
 * calls setReady with the launch Runnable or calls setFailed. Those calls set the state flags that
 * onDraw reads to pick the status text, the bar fill, the detail line and the button look. While
 * neither ready nor failed, onDraw keeps scheduling itself so the shimmer animates. The
 * backgrounds and the button skin are bitmaps, loaded from app storage when present and released
 * after launch or on detach.
 */
package com.renmetro.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

final class PatchProgressView extends View {
    private static final int GOLD = Color.rgb(239, 197, 91);
    private static final int GOLD_LIGHT = Color.rgb(255, 226, 145);
    private static final int GOLD_DARK = Color.rgb(132, 83, 25);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final RectF startButton = new RectF();
    /**
     * Time origin for the shimmer phase computed in onDraw.
     */
    private final long startedAt = SystemClock.uptimeMillis();
    /**
     * Multiplies each colour channel by 0xC5/0xFF (197/255, about 0.77), darkening the skin while
     * it is pressed.
     */
    private final LightingColorFilter pressedTint = new LightingColorFilter(0xC5C5C5, 0);
    private final Rect skinSource = new Rect();
    private final RectF skinTarget = new RectF();
    private Bitmap startSkin;
    private Bitmap background;
    private Bitmap wideBackground;

    /**
     * The volatile modifier makes writes made on another thread visible to onDraw on the UI
     * thread.
     */
    private volatile int progress;
    private volatile boolean downloadStarted;
    private volatile long downloadedBytes;
    private volatile long totalBytes;
    private volatile boolean ready;
    private volatile boolean failed;
    private boolean alreadyCurrent;
    private boolean buttonPressed;
    private Runnable launchAction;

    /**
     * The time (elapsedRealtime) and byte count of the last speed sample; each new measurement is
     * taken relative to this baseline.
     */
    private long speedSampleAt;
    private long speedSampleBytes;
    /**
     * Smoothed download rate, used for the speed and ETA text in buildDetails; zero means no rate
     * is known yet.
     */
    private double bytesPerSecond;

    PatchProgressView(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);
        setBackgroundColor(Color.rgb(5, 9, 15));
        // The bundled background is always decoded; the downloaded wide background and skin are
        // tried here and again in setReady.
        background = BitmapFactory.decodeResource(getResources(), R.drawable.patch_background);
        loadDownloadedWideBackground();
        loadDownloadedStartSkin();
    }

    /**
     * Reuses the last byte counts, so only the percentage changes and the speed sampler sees no
     * new bytes.
     */
    void setProgressPercent(int value) {
        setProgress(value, downloadedBytes, totalBytes);
    }

    void setProgress(int value, long downloaded, long total) {
        long now = SystemClock.elapsedRealtime();
        long safeDownloaded = Math.max(0, downloaded);
        long safeTotal = Math.max(0, total);
        // The baseline is reset on the first call or when the byte count goes backwards, and the
        // speed is zeroed so the details show speed_pending.
        if (speedSampleAt == 0 || safeDownloaded < speedSampleBytes) {
            speedSampleAt = now;
            speedSampleBytes = safeDownloaded;
            bytesPerSecond = 0;
        } else if (safeDownloaded > speedSampleBytes && now - speedSampleAt >= 350) {
            // Smooth the speed with an exponential moving average.
            double instant = (safeDownloaded - speedSampleBytes) * 1000.0 /
                    Math.max(1, now - speedSampleAt);
            // Samples are at least 350 ms apart. Example: the baseline is 2,000,000 B and
            // 2,700,000 B arrive 500 ms later, giving an instant rate of 1,400,000 B/s; with a
            // previous average of 1,000,000 B/s the new value is 680,000 + 448,000 = 1,128,000
            // B/s.
            bytesPerSecond = bytesPerSecond <= 0 ? instant : bytesPerSecond * 0.68 + instant * 0.32;
            speedSampleAt = now;
            speedSampleBytes = safeDownloaded;
        }
        // Clamped to 0..100, so 130 becomes 100 and -5 becomes 0.
        progress = Math.max(0, Math.min(100, value));
        downloadedBytes = safeDownloaded;
        totalBytes = safeTotal;
        // Any positive value switches the status from the checking text to the downloading text.
        downloadStarted = totalBytes > 0 || downloadedBytes > 0 || progress > 0;
        // Clearing failed lets a later progress report take the screen out of the error display.
        failed = false;
        postInvalidateOnAnimation();
    }

    void setAlreadyCurrent(boolean current) {
        // Only changes which ready status text onDraw shows.
        alreadyCurrent = current;
    }

    /**
     * Forces 100% and stores the action run by the first tap on the button. It retries the wide
     * background and the Start button skin, which may have just been downloaded.
     */
    void setReady(Runnable onStart) {
        progress = 100;
        ready = true;
        failed = false;
        launchAction = onStart;
        loadDownloadedWideBackground();
        loadDownloadedStartSkin();
        postInvalidateOnAnimation();
    }

    /**
     * Dropping the action means a tap can no longer launch; onDraw then shows the error text, an
     * empty bar and "!".
     */
    void setFailed() {
        failed = true;
        ready = false;
        launchAction = null;
        postInvalidateOnAnimation();
    }

    /**
     * Every event is consumed so the whole gesture stays with this view. A press begins only
     * inside the button while ready, dragging out cancels it, and a release fires only if the
     * press is still inside.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                buttonPressed = ready && startButton.contains(x, y);
                if (buttonPressed) postInvalidateOnAnimation();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (buttonPressed && !startButton.contains(x, y)) {
                    buttonPressed = false;
                    postInvalidateOnAnimation();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // ready is checked again because setFailed may have run during the gesture.
                boolean fire = buttonPressed && ready && startButton.contains(x, y);
                buttonPressed = false;
                postInvalidateOnAnimation();
                if (fire) performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                buttonPressed = false;
                postInvalidateOnAnimation();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (!ready) return false;
        Runnable action = launchAction;
        // The action and the ready flag are cleared before running, so any later click returns
        // false and cannot run the action a second time.
        launchAction = null;
        ready = false;
        if (action != null) {
            action.run();
            // onDraw still works with the bitmaps null: drawBackground draws nothing and the
            // button uses the painted fallback.
            releaseArt();
        }
        return action != null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        long elapsed = SystemClock.uptimeMillis() - startedAt;
        drawBackground(canvas, width, height);

        // The panel spans 75.4% to 96.2% of the height with 2.2% of the width inset on each side;
        // for a 1080 px tall view that is about 814 px to 1039 px.
        float panelInset = width * 0.022f;
        RectF panel = new RectF(panelInset, height * 0.754f, width - panelInset, height * 0.962f);
        float radius = height * 0.012f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF080E17);
        canvas.drawRoundRect(panel, radius, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.5f, height * 0.0018f));
        paint.setShader(new LinearGradient(panel.left, 0, panel.right, 0,
                new int[]{0xB8E7B94D, 0xFFE9C66A, 0xB8E7B94D}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(panel, radius, radius, paint);
        paint.setShader(null);
        paint.setColor(0x605D4828);
        canvas.drawRoundRect(panel.left + 4, panel.top + 4, panel.right - 4,
                panel.bottom - 4, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);

        float textLeft = panel.left + panelInset;
        float right = panel.right - panelInset;
        // The button takes 22.5% of the width at the right, and the progress column ends 3.5% of
        // the width before the button.
        float buttonWidth = width * 0.225f;
        float buttonLeft = right - buttonWidth;
        float progressRight = buttonLeft - width * 0.035f;
        String status;
        String subtitle;
        // Precedence is failed, then ready, then downloading, then checking.
        if (failed) {
            status = text("patch_error");
            subtitle = text("patch_error_help");
        } else if (ready) {
            status = text(alreadyCurrent ? "patch_current" : "patch_ready");
            subtitle = text("patch_ready_help");
        } else if (downloadStarted) {
            status = text("patch_downloading");
            subtitle = text("patch_downloading_help");
        } else {
            status = text("patch_checking");
            subtitle = text("patch_checking_help");
        }

        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setLetterSpacing(0);
        paint.setTextSize(height * 0.035f);
        paint.setColor(failed ? Color.rgb(235, 108, 96) : GOLD_LIGHT);
        paint.setShadowLayer(height * 0.008f, 0, height * 0.003f, 0xD9000000);
        float textLimit = progressRight - textLeft;
        // The status text shrinks in proportion to fit; text 600 px wide in a 480 px limit has its
        // size scaled by 0.8.
        if (paint.measureText(status) > textLimit) {
            paint.setTextSize(paint.getTextSize() * textLimit / paint.measureText(status));
        }
        canvas.drawText(status, textLeft, panel.top + height * 0.056f, paint);
        paint.clearShadowLayer();

        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setLetterSpacing(0);
        paint.setTextSize(height * 0.026f);
        paint.setColor(0xFFD9DDE5);
        canvas.drawText(subtitle, textLeft, panel.top + height * 0.094f, paint);

        float progressTop = panel.top + height * 0.112f;
        // The bar is at least 7 px tall, and using its height as the corner radius fully rounds
        // its ends.
        float progressBottom = progressTop + Math.max(7f, radius);
        // The track stops 7.5% of the width short of progressRight, leaving room for the
        // right-aligned percentage.
        float trackRight = progressRight - width * 0.075f;
        paint.setColor(0xFF151D29);
        float progressCorner = progressBottom - progressTop;
        canvas.drawRoundRect(textLeft, progressTop, trackRight, progressBottom,
                progressCorner, progressCorner, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, height * 0.0015f));
        paint.setColor(0x99939BA8);
        canvas.drawRoundRect(textLeft, progressTop, trackRight, progressBottom,
                progressCorner, progressCorner, paint);
        paint.setStyle(Paint.Style.FILL);

        float fraction = failed ? 0 : progress / 100f;
        float fillRight = textLeft + Math.max(0, trackRight - textLeft) * fraction;
        // Nothing is filled until the fill is over one pixel wide, so 0% shows only the track.
        if (fillRight > textLeft + 1f) {
            paint.setShader(new LinearGradient(textLeft, 0, fillRight, 0,
                    GOLD_DARK, GOLD_LIGHT, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(textLeft, progressTop, fillRight, progressBottom,
                    progressCorner, progressCorner, paint);
            if (!ready) {
                float shimmerWidth = width * 0.045f;
                // The band sweeps once every 1700 ms from fully left of the fill to its right end,
                // and the clip keeps it inside the filled part; at elapsed 850 ms the sweep is
                // 0.5.
                float sweep = (elapsed % 1700L) / 1700f;
                float x = textLeft + sweep * (fillRight - textLeft + shimmerWidth) - shimmerWidth;
                paint.setShader(new LinearGradient(x, 0, x + shimmerWidth, 0,
                        new int[]{0x00FFFFFF, 0x88FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
                canvas.save();
                canvas.clipRect(textLeft, progressTop, fillRight, progressBottom);
                canvas.drawRect(x, progressTop, x + shimmerWidth, progressBottom, paint);
                canvas.restore();
            }
            paint.setShader(null);
        }

        paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(height * 0.038f);
        paint.setColor(failed ? Color.rgb(235, 108, 96) : GOLD_LIGHT);
        // The percent sign comes before the number, for example "%42".
        canvas.drawText(failed ? "!" : "%" + progress, progressRight, progressBottom + height * 0.002f, paint);

        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(height * 0.022f);
        paint.setColor(0xFFCFD3DA);
        canvas.drawText(buildDetails(), textLeft, panel.bottom - height * 0.027f, paint);

        // The button bounds are recomputed on each frame, and onTouchEvent tests against the last
        // drawn bounds; before the first draw the rectangle is empty, so no press can start.
        startButton.set(buttonLeft, panel.top + height * 0.056f,
                right, panel.bottom - height * 0.056f);
        drawStartButton(canvas, height);

        // Ready and failed screens are redrawn only when their state changes.
        if (!failed && !ready) postInvalidateOnAnimation();
    }

    private void drawStartButton(Canvas canvas, int height) {
        boolean hasSkin = startSkin != null && !startSkin.isRecycled();
        if (hasSkin) {
            // The skin is dimmed to alpha 130 until ready.
            paint.setAlpha(ready ? 255 : 130);
            paint.setFilterBitmap(true);
            paint.setColorFilter(buttonPressed ? pressedTint : null);
            // Three-part stretch: fixed caps on both ends, stretched middle.
            int cap = Math.min(startSkin.getWidth() / 3, Math.round(startSkin.getHeight() * 0.84f));
            float capWidth = Math.min(startButton.width() / 3f, startButton.height() * 0.84f);
            drawSkinPart(canvas, 0, cap, startButton.left, startButton.left + capWidth);
            drawSkinPart(canvas, cap, startSkin.getWidth() - cap,
                    startButton.left + capWidth, startButton.right - capWidth);
            drawSkinPart(canvas, startSkin.getWidth() - cap, startSkin.getWidth(),
                    startButton.right - capWidth, startButton.right);
            paint.setColorFilter(null);
            paint.setAlpha(255);
        } else {
            float radius = height * 0.008f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(buttonPressed ? 0xFF4C3215 : (ready ? 0xFF2B2114 : 0xE61A1714));
            canvas.drawRoundRect(startButton, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2f, height * 0.003f));
            paint.setShader(new LinearGradient(startButton.left, 0, startButton.right, 0,
                    ready ? new int[]{0xFF9A651E, 0xFFFFD572, 0xFF9A651E}
                            : new int[]{0x886B5530, 0xAA9D7C3E, 0x886B5530}, null, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(startButton, radius, radius, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
        }

        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(height * 0.030f);
        paint.setLetterSpacing(0);
        // Dark text on the skin, gold when the drawn button is ready, grey otherwise.
        paint.setColor(hasSkin ? 0xFF382006 : (ready ? GOLD_LIGHT : 0xFF9C917E));
        String label = text("start_game");
        // Part of the width, 0.8 times the button height, is kept as side margin, and the label
        // shrinks to fit the rest.
        float labelWidth = startButton.width() - startButton.height() * 0.80f;
        if (paint.measureText(label) > labelWidth) {
            paint.setTextSize(paint.getTextSize() * labelWidth / paint.measureText(label));
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Subtracting half of ascent plus descent centres the glyphs vertically; while pressed the
        // label moves down 1 px.
        float baseline = startButton.centerY() - (metrics.ascent + metrics.descent) * 0.5f +
                (buttonPressed ? 1 : 0);
        canvas.drawText(label, startButton.centerX(), baseline, paint);
        paint.setLetterSpacing(0);
    }

    private String text(String key) {
        return MobileStrings.get(getContext(), key);
    }

    /**
     * Example: 5,242,880 of 104,857,600 bytes at 1,048,576 B/s gives "5,0 MB / 100,0 MB", then the
     * speed "1,0 MB/" and the seconds word, then an ETA of ceil(99,614,720 / 1,048,576) = 95 s,
     * formatted as 1 minute 35 seconds.
     */
    private String buildDetails() {
        if (failed) return text("download_stopped");
        if (ready) return "";
        // Without a known total there are no sizes to show, only the connecting text.
        if (totalBytes <= 0) return text("secure_connecting");
        StringBuilder value = new StringBuilder();
        value.append(formatSize(downloadedBytes)).append(" / ").append(formatSize(totalBytes));
        if (bytesPerSecond > 0) {
            value.append("   |   ").append(formatSize((long) bytesPerSecond)).append("/").append(text("seconds"));
            long etaSeconds = (long) Math.ceil(Math.max(0, totalBytes - downloadedBytes) / bytesPerSecond);
            value.append("   |   ").append(text("remaining")).append(": ").append(formatDuration(etaSeconds));
        } else if (!ready) {
            value.append("   |   ").append(text("speed_pending"));
        }
        return value.toString();
    }

    /**
     * Copies source columns startX..endX at full skin height into the horizontal span left..right
     * of the button.
     */
    private void drawSkinPart(Canvas canvas, int startX, int endX, float left, float right) {
        skinSource.set(startX, 0, endX, startSkin.getHeight());
        skinTarget.set(left, startButton.top, right, startButton.bottom);
        canvas.drawBitmap(startSkin, skinSource, skinTarget, paint);
    }

    private void loadDownloadedStartSkin() {
        if (startSkin != null) return;
        // External app storage is preferred, and internal storage is used when it is unavailable.
        File root = getContext().getExternalFilesDir(null);
        if (root == null) root = getContext().getFilesDir();
        File skinFile = new File(root, "locale/common/ui/mobile2009/login_primary_button_v2.png");
        if (!skinFile.isFile()) return;
        BitmapRegionDecoder decoder = null;
        try {
            decoder = BitmapRegionDecoder.newInstance(skinFile.getAbsolutePath(), false);
            // Only a file of exactly this pixel size is used, and only a fixed sub-rectangle of it
            // is decoded; any other size or a decode error leaves startSkin null, so the painted
            // button is used.
            if (decoder.getWidth() == 1983 && decoder.getHeight() == 793) {
                startSkin = decoder.decodeRegion(new Rect(30, 223, 1954, 558), new BitmapFactory.Options());
            }
        } catch (IOException | RuntimeException ignored) {
        } finally {
            // The decoder is released in every case, including when decodeRegion throws.
            if (decoder != null) decoder.recycle();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseArt();
    }

    /**
     * Fields are nulled after recycling, so repeated calls do nothing and the draw code takes its
     * null paths.
     */
    private void releaseArt() {
        if (startSkin != null) {
            startSkin.recycle();
            startSkin = null;
        }
        if (background != null) {
            background.recycle();
            background = null;
        }
        if (wideBackground != null) {
            wideBackground.recycle();
            wideBackground = null;
        }
    }

    private void loadDownloadedWideBackground() {
        if (wideBackground != null) return;
        File root = getContext().getExternalFilesDir(null);
        if (root == null) root = getContext().getFilesDir();
        File file = new File(root, "locale/common/ui/mobile2009/patch_background_panorama_v3.png");
        if (!file.isFile()) return;
        // Reading only the bounds gets the size without allocating pixels, so the full decode
        // happens only within 1000 to 4096 by 400 to 2048 px.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth >= 1000 && bounds.outWidth <= 4096 &&
                bounds.outHeight >= 400 && bounds.outHeight <= 2048) {
            wideBackground = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
    }

    /**
     * Binary units; for example 1,572,864 bytes gives "1,5 MB".
     */
    private static String formatSize(long bytes) {
        if (bytes >= 1073741824L) return decimal(bytes / 1073741824d, 2) + " GB";
        if (bytes >= 1048576L) return decimal(bytes / 1048576d, 1) + " MB";
        if (bytes >= 1024L) return decimal(bytes / 1024d, 1) + " KB";
        return bytes + " B";
    }

    private static String decimal(double value, int places) {
        // US-locale formatting, then the point becomes a comma, so 2.25 with two places gives
        // "2,25".
        return String.format(Locale.US, "%1$." + places + "f", value).replace('.', ',');
    }

    /**
     * 45 gives "45 " plus the seconds word, 60 gives "1 " plus the minutes word, and 95 gives 1
     * minute and 35 seconds.
     */
    private String formatDuration(long seconds) {
        if (seconds < 60) return seconds + " " + text("seconds");
        long minutes = seconds / 60;
        long remaining = seconds % 60;
        return remaining == 0 ? minutes + " " + text("minutes")
                : minutes + " " + text("minutes") + " " + remaining + " " + text("seconds");
    }

    private void drawBackground(Canvas canvas, float width, float height) {
        // The wide image is used when the aspect is at least 1.9; a 2400x1080 view (2.22)
        // qualifies.
        Bitmap source = wideBackground != null && height > 0 && width / height >= 1.9f
                ? wideBackground : background;
        boolean wide = source == wideBackground;
        if (source == null) return;
        // The wide image covers the view, cropping at the edges, and the normal one fits inside
        // it; for a 2000x800 wide image in 2400x1080 the scales are 1.2 and 1.35, so 1.35 gives a
        // 2700 px width and left = -150.
        float scale = wide ? Math.max(width / source.getWidth(), height / source.getHeight())
                : Math.min(width / source.getWidth(), height / source.getHeight());
        float left = (width - source.getWidth() * scale) / 2f;
        float top = (height - source.getHeight() * scale) / 2f;
        paint.setAlpha(255);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(source, null, new RectF(left, top, width - left, height - top), paint);
    }
}
