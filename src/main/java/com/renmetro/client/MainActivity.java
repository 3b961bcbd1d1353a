package com.renmetro.client;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start: the patch screen while the patch runs, then the game screen, the engine's
 * surface with the HUD over it and a chat field that shows when asked for.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback {
    /** Points the patch at another root than BuildConfig.PATCH_BASE_URL. */
    static final String PREF_PATCH_BASE_URL = "patch_base_url";

    PatchProgressView patchView;
    Thread patchThread;
    MobileHudView hud;
    EditText chatInput;
    /** Set when the patch downloaded files, so Start restarts the process on them. */
    private boolean updated;
    /** Finger distance of the last two-finger event on the surface; 0 when none. */
    private float pinchSpan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FontRasterizer.initialize(getAssets());
        AndroidAudio.initialize(this);
        patchView = new PatchProgressView(this);
        setContentView(patchView);
        if (BuildConfig.PATCH_APK) {
            patchThread = new Thread(this::runPatch, "mobile2009-patch");
            patchThread.start();
        } else {
            patchView.setReady(this::startGame);
        }
    }

    /** The same root as PatchProgressView and MobileHudView read their files from. */
    private File filesRoot() {
        File root = getExternalFilesDir(null);
        return root != null ? root : getFilesDir();
    }

    /**
     * Reads catalogue.txt at the patch root, one "path size md5" line a file, and downloads each
     * file that is missing under the files root or differs in size or md5.
     */
    private void runPatch() {
        String base = getSharedPreferences(MobileHudView.PREFS_NAME, MODE_PRIVATE)
                .getString(PREF_PATCH_BASE_URL, BuildConfig.PATCH_BASE_URL);
        File root = filesRoot();
        try {
            List<String[]> needed = new ArrayList<>();
            long total = 0;
            try (BufferedReader catalogue = new BufferedReader(new InputStreamReader(
                    open(base + "/catalogue.txt"), StandardCharsets.UTF_8))) {
                String line;
                while ((line = catalogue.readLine()) != null) {
                    if (line.trim().isEmpty()) continue;
                    String[] entry = line.trim().split("\\s+");
                    if (entry.length != 3) throw new IOException("bad catalogue line: " + line);
                    long size = Long.parseLong(entry[1]);
                    File file = new File(root, entry[0]);
                    if (file.isFile() && file.length() == size
                            && md5(file).equalsIgnoreCase(entry[2])) continue;
                    needed.add(entry);
                    total += size;
                }
            }
            long downloaded = 0;
            byte[] buffer = new byte[64 * 1024];
            for (String[] entry : needed) {
                File file = new File(root, entry[0]);
                File part = new File(file.getPath() + ".part");
                part.getParentFile().mkdirs();
                MessageDigest digest = MessageDigest.getInstance("MD5");
                try (InputStream in = open(base + "/" + entry[0]);
                     OutputStream out = new FileOutputStream(part)) {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        downloaded += read;
                        patchView.setProgress((int) (downloaded * 100 / Math.max(1, total)),
                                downloaded, total);
                    }
                }
                // A file takes its own name only once its size and md5 are right.
                if (part.length() != Long.parseLong(entry[1])
                        || !hex(digest.digest()).equalsIgnoreCase(entry[2])
                        || !part.renameTo(file)) {
                    part.delete();
                    throw new IOException("download does not match the catalogue: " + entry[0]);
                }
            }
            // The end state is set on the UI thread, where Start reads it.
            boolean current = needed.isEmpty();
            runOnUiThread(() -> {
                updated = !current;
                if (current) patchView.setAlreadyCurrent(true);
                patchView.setReady(this::startGame);
            });
        } catch (Exception e) {
            Log.e("Mobile2009", "patch failed from " + base, e);
            runOnUiThread(patchView::setFailed);
        }
    }

    private static InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection.getInputStream();
    }

    private static String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) value.append(String.format("%02x", b));
        return value.toString();
    }

    /** The Start action: a fresh process after an update, else the game screen. */
    private void startGame() {
        if (updated) RestartActivity.restart(this);
        else showGame();
    }

    private void showGame() {
        FrameLayout root = new FrameLayout(this);
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        surface.setOnTouchListener((view, event) -> onSurfaceTouch(event));
        hud = new MobileHudView(this);
        chatInput = new EditText(this);
        chatInput.setSingleLine(true);
        chatInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
        chatInput.setVisibility(View.GONE);
        chatInput.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND || event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                sendChat();
                return true;
            }
            return false;
        });
        root.addView(surface, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(hud, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The field lies over the HUD's chat tray, between the chat buttons, so they stay tappable.
        FrameLayout.LayoutParams chatParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        chatParams.leftMargin = chatParams.rightMargin = (int) (getResources().getDisplayMetrics().widthPixels * 0.265f);
        root.addView(chatInput, chatParams);
        setContentView(root);
        NativeLib.startGame(filesRoot().getAbsolutePath());
    }

    /** Touches that no HUD control took: one finger goes to the engine, two pinch the camera. */
    private boolean onSurfaceTouch(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            pinchSpan = 0f;
            NativeLib.touchEvent(event.getActionMasked(), event.getX(), event.getY());
            return true;
        }
        float span = (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && pinchSpan > 0f && span > 0f) {
            hud.setCameraKnobFromPinch(hud.getCameraKnob()
                    + (float) (Math.log(pinchSpan / span) / MobileHudView.PINCH_LOG_RANGE));
        }
        pinchSpan = span;
        return true;
    }

    void sendHudTouch(int action, float x, float y) {
        NativeLib.touchEvent(action, x, y);
    }

    void sendWorldDragFromHud(int action, float x, float y) {
        NativeLib.touchEvent(action, x, y);
    }

    void requestTextInput() {
        chatInput.setVisibility(View.VISIBLE);
        chatInput.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .showSoftInput(chatInput, InputMethodManager.SHOW_IMPLICIT);
    }

    void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
        chatInput.setVisibility(View.GONE);
    }

    /**
     * Sends a typed line, if there is one, and clears the field. The field and the keyboard stay
     * open for the next line until the HUD's chat button closes them.
     */
    private void sendChat() {
        String text = chatInput.getText().toString();
        if (!text.isEmpty()) NativeLib.sendText(text);
        chatInput.setText("");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        NativeLib.setSurface(holder.getSurface(), width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        NativeLib.setSurface(null, 0, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GameKeepAliveService.stop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidAudio.setAppPaused(false);
    }

    @Override
    protected void onPause() {
        AndroidAudio.setAppPaused(true);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Only the game screen going to the background keeps the process alive.
        if (hud != null && !isFinishing()) GameKeepAliveService.start(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AndroidAudio.shutdown();
        if (hud != null) hud.releaseArt();
        super.onDestroy();
    }
}
