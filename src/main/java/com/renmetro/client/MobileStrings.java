/*
 * Looks up patch-screen texts by key in a fixed table of {key, English, Turkish} rows, returning
 * the Turkish column only when the context's first locale has language code tr. Nothing is cached:
 * each call reads the locale again and scans the table, so a change of device language shows on
 * the next lookup.
 */
package com.renmetro.client;

import android.content.Context;

/** The patch screen's texts: Turkish when the device language is Turkish, English otherwise. */
final class MobileStrings {
    // {key, English, Turkish}
    private static final String[][] TEXTS = {
            {"patch_checking", "Checking for updates...", "Güncellemeler denetleniyor..."},
            {"patch_checking_help", "Comparing the game files with the server.",
                    "Oyun dosyaları sunucuyla karşılaştırılıyor."},
            {"patch_downloading", "Downloading the update", "Güncelleme indiriliyor"},
            {"patch_downloading_help", "Keep the app open until the download ends.",
                    "İndirme bitene kadar uygulamayı açık tutun."},
            {"patch_ready", "Update complete", "Güncelleme tamamlandı"},
            {"patch_current", "The game is up to date", "Oyun güncel"},
            {"patch_ready_help", "Tap Start to enter the game.", "Oyuna girmek için Başlat'a dokunun."},
            {"patch_error", "Update failed", "Güncelleme başarısız"},
            {"patch_error_help", "Check your connection and start the app again.",
                    "Bağlantınızı denetleyip uygulamayı yeniden başlatın."},
            {"start_game", "START", "BAŞLAT"},
            {"download_stopped", "Download stopped", "İndirme durdu"},
            {"secure_connecting", "Connecting securely...", "Güvenli bağlantı kuruluyor..."},
            {"speed_pending", "Measuring speed...", "Hız ölçülüyor..."},
            {"remaining", "Time left", "Kalan süre"},
            {"seconds", "sec", "sn"},
            {"minutes", "min", "dk"},
    };

    /**
     * Never instantiated; the table and the lookup are static.
     */
    private MobileStrings() {}

    /** An unknown key is returned as it is. */
    static String get(Context context, String key) {
        // Only the first locale counts, and only its bare language code, so tr-TR and tr-CY both
        // give Turkish while a second-listed Turkish gives English.
        boolean turkish = "tr".equals(
                context.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // A linear scan of the 16 rows; if a key appeared twice, the first row would win.
        for (String[] text : TEXTS) {
            if (text[0].equals(key)) return turkish ? text[2] : text[1];
        }
        return key;
    }
}
