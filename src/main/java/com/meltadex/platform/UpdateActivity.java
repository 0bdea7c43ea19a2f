package com.meltadex.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Layar pembaruan manual: mengambil manifest rilis, mengunduh APK ke cacheDir,
 * memverifikasi ukuran, SHA-256 dan tanda tangan APK-nya, lalu menyerahkan
 * hasilnya ke pemasang bawaan Android lewat FileProvider.
 *
 * Tampilan dibangun langsung di onCreate().
 *
 * Pemeriksaan dan unduhan jalan di thread latar; setiap sentuhan ke UI lewat ui().
 */
public class UpdateActivity extends Activity {

    /**
     * With a single thread, check and download never overlap. Queued tasks run in submission
     * order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Referensi UI, dibuat di onCreate.
    private TextView status;
    private ProgressBar progress;
    private Button action;

    private File apk;              // lokasi APK final setelah verifikasi
    private ReleaseManifest release; // rilis yang ditemukan; null jika belum/sudah terbaru
    private boolean downloaded;    // true setelah unduhan lolos verifikasi
    /**
     * This is volatile because onDestroy writes it on the UI thread while worker loops read it.
     */
    private volatile boolean closed; // true setelah activity ditutup; tugas latar berhenti

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Susunan vertikal: judul, status, progress, tombol utama, tombol kembali.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // For example, a density of 2.0 gives 48 px of padding on every side.
        int pad = (int) (getResources().getDisplayMetrics().density * 24f);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText(R.string.update_title);
        title.setTextSize(24f);

        status = new TextView(this);
        status.setText(R.string.checking_update);
        status.setTextSize(16f);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setVisibility(View.GONE);

        action = new Button(this);
        action.setText(R.string.checking_button);
        action.setEnabled(false);

        // Tombol kembali hanya menutup layar.
        Button back = new Button(this);
        back.setText(R.string.back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        root.addView(title);
        root.addView(status);
        root.addView(progress);
        root.addView(action);
        root.addView(back);
        setContentView(root);

        // Nama acak per sesi; unduhan ditulis ke file .part lalu di-rename ke sini.
        apk = new File(new File(getCacheDir(), "updates"), "update-" + UUID.randomUUID() + ".apk");
        // Tombol utama berubah menjadi cek -> unduh -> pasang sesuai keadaan.
        action.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (downloaded) install();
                else if (release != null) download();
                else check();
            }
        });
        check();
    }

    // Dapat ditimpa subclass untuk mengganti cara koneksi dibuat.
    protected HttpURLConnection createConnection(URL url) throws Exception {
        return (HttpURLConnection) url.openConnection();
    }

    // Redirect tidak diikuti; hanya respons 200 yang diterima.
    private HttpURLConnection connect(String url) throws Exception {
        HttpURLConnection c = createConnection(new URL(url));
        // Any 3xx counts as a failure, because only 200 passes the check below.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        // With identity encoding, the bytes read, counted and hashed are the raw body that
        // Content-Length describes.
        c.setRequestProperty("Accept-Encoding", "identity");
        c.setRequestProperty("Cache-Control", "no-cache");
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            throw new Exception("Unduhan belum tersedia.");
        }
        return c;
    }

    /**
     * Ambil manifest rilis (maksimal 64 KB), urai lewat ReleaseManifest.parse, lalu
     * cocokkan versionCode dengan app terpasang. Kalau lebih baru, tampilkan tombol unduh.
     */
    private void check() {
        action.setEnabled(false);
        executor.execute(new Runnable() { public void run() {
            HttpURLConnection c = null;
            try {
                c = connect("https://updates.example/install/release.json");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[4096]; int n;
                    while ((n = in.read(buf)) != -1) {
                        // Closing ends the task silently, with no failure message. finally still
                        // disconnects.
                        if (closed) return;
                        // The limit is 65536 bytes in total. A chunk that would push past it fails
                        // the whole check.
                        if (out.size() + n > 64 * 1024) throw new Exception("Informasi pembaruan terlalu besar.");
                        out.write(buf, 0, n);
                    }
                }
                // Batas ukuran APK: 128 MiB.
                final ReleaseManifest parsed = ReleaseManifest.parse(out.toString(StandardCharsets.UTF_8.name()),
                        "https://updates.example", getPackageName(), BuildConfig.MAX_APK_BYTES);
                // release is set before the availability and version checks, and those checks
                // clear it again. While it is null, the button runs check().
                release = parsed;
                PackageInfo current = getPackageManager().getPackageInfo(getPackageName(), 0);
                if (!parsed.available) {
                    release = null;
                    ui(new Runnable() { public void run() {
                        status.setText(R.string.no_apk_update); action.setVisibility(View.GONE);
                    }});
                    return;
                }
                // An equal versionCode also counts as up to date. Only a strictly higher one
                // offers a download.
                if (parsed.versionCode <= version(current)) {
                    release = null;
                    ui(new Runnable() { public void run() {
                        status.setText(R.string.already_latest); action.setVisibility(View.GONE);
                    }});
                    return;
                }
                ui(new Runnable() { public void run() {
                    // Format ukuran untuk ditampilkan: MB bila >1 MB, selain itu KB.
                    String size = parsed.size / 1048576.0 > 1
                            ? String.format(Locale.US, "%.1f MB", parsed.size / 1048576.0)
                            : (parsed.size / 1024) + " KB";
                    status.setText(getString(R.string.version_available, parsed.versionName, size));
                    action.setText(R.string.download_button); action.setEnabled(true);
                }});
            } catch (Exception ignored) {
                // A network error, a parse error or the size limit all end in the same
                // check_failed message.
                fail(getString(R.string.check_failed));
            } finally { if (c != null) c.disconnect(); }
        }});
    }

    /**
     * Unduh APK berbatas ukuran ke file .part di cacheDir, sambil menghitung SHA-256
     * berjalan (MessageDigest.update di dalam loop); progress dikirim lewat ui()
     * setiap kali persennya berubah. Setelah tuntas:
     *
     * - Verifikasi ukuran + digest.
     * - verifyApk pada file .part — package name, versionCode, tanda tangan cert.
     * - Rename ke path final; file .part yang tersisa dihapus di blok finally.
     */
    private void download() {
        action.setEnabled(false); progress.setProgress(0); progress.setVisibility(View.VISIBLE);
        status.setText(R.string.downloading_update);
        executor.execute(new Runnable() { public void run() {
            File temp = new File(apk.getAbsolutePath() + ".part");
            HttpURLConnection c = null;
            try {
                if (!apk.getParentFile().isDirectory() && !apk.getParentFile().mkdirs()) throw new Exception();
                long total = 0;
                c = connect(release.url);
                // Batas ini melindungi storage privat sebelum byte APK dibaca.
                if (c.getContentLengthLong() > 0 && c.getContentLengthLong() != release.size) {
                    throw new Exception();
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream in = c.getInputStream()) {
                    try (FileOutputStream out = new FileOutputStream(temp)) {
                        byte[] buf = new byte[32768]; int n;
                        int lastPercent = -1;
                        while ((n = in.read(buf)) != -1) {
                            if (closed || Thread.currentThread().isInterrupted()) throw new Exception();
                            total += n;
                            // The stream stops as soon as it exceeds the manifest size or 128 MiB,
                            // even when the server sent no Content-Length.
                            if (total > release.size || total > BuildConfig.MAX_APK_BYTES) throw new Exception();
                            out.write(buf, 0, n); digest.update(buf, 0, n);
                            // The multiplication is in long because total is long, so it cannot
                            // overflow under the 128 MiB cap. For example, 1048576 of 4194304
                            // bytes gives 25.
                            final int percent = (int) (100 * total / release.size);
                            // Hanya persen yang berubah yang dikirim balik ke UI thread.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                ui(new Runnable() { public void run() { progress.setProgress(percent); } });
                            }
                        }
                        // The data is flushed to disk before the hash comparison, archive parsing
                        // and rename that follow.
                        out.getFD().sync();
                    }
                }
                // Every check here runs after the stream is closed: the byte count must equal the
                // manifest size exactly, and the lowercase hex digest must equal release.sha256 as
                // a string, so the manifest must carry lowercase hex.
                if (closed || Thread.currentThread().isInterrupted() || total != release.size || !hex(digest.digest()).equals(release.sha256)) throw new Exception();
                verifyApk(temp);
                // An existing file at the final path is removed first. If deletion fails, the
                // download fails instead of keeping the old file.
                if (apk.exists() && !apk.delete()) throw new Exception();
                if (!temp.renameTo(apk)) throw new Exception();
                downloaded = true;
                ui(new Runnable() { public void run() {
                    progress.setVisibility(View.GONE); status.setText(R.string.ready_to_install);
                    action.setText(R.string.install_button); action.setEnabled(true);
                }});
            } catch (Exception ignored) {
                fail(getString(R.string.download_failed));
            } finally {
                if (c != null) c.disconnect();
                // On any failure the partial .part file is removed. After a successful rename it
                // no longer exists, so nothing is deleted.
                if (temp.exists()) temp.delete();
            }
        }});
    }

    // Flag untuk membaca tanda tangan: SigningInfo mulai API 28, signatures sebelumnya.
    private static final int PACKAGE_SIGNATURES = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;

    /**
     * APK harus terbaca, memakai package name app ini, versionCode sesuai manifest dan
     * lebih baru dari yang terpasang, serta sertifikatnya persis sama.
     */
    private void verifyApk(File candidate) throws Exception {
        PackageManager pm = getPackageManager();
        // If the archive cannot be parsed, this returns null and the file is rejected.
        PackageInfo pending = pm.getPackageArchiveInfo(candidate.getAbsolutePath(), PACKAGE_SIGNATURES);
        PackageInfo current = pm.getPackageInfo(getPackageName(), PACKAGE_SIGNATURES);
        // Set equality means both packages have the same signer digests, in any order. One extra
        // or missing certificate is rejected.
        if (pending == null || !getPackageName().equals(pending.packageName)
                || version(pending) != release.versionCode
                || version(pending) <= version(current)
                || !certificates(pending).equals(certificates(current))) throw new Exception("APK tidak sesuai.");
    }

    // Kumpulan SHA-256 dari sertifikat penandatangan paket.
    @SuppressWarnings("deprecation")
    private Set<String> certificates(PackageInfo packageInfo) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo info = packageInfo.signingInfo;
            if (info == null) signatures = null;
            else signatures = info.getApkContentsSigners();
        } else signatures = packageInfo.signatures;
        // A package without readable signatures makes verifyApk fail, not compare empty sets.
        if (signatures == null || signatures.length == 0) throw new Exception("Tanda tangan tidak tersedia.");
        Set<String> result = new HashSet<String>();
        for (Signature signature : signatures) {
            result.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        }
        return result;
    }

    /**
     * Serahkan APK final ke pemasang sistem. Mengecek izin pemasangan lewat
     * canRequestPackageInstalls; bila belum, mengarahkan ke pengaturan izin sumber
     * tak dikenal. Lalu FileProvider.getUriForFile membuat URI content:// untuk apk,
     * dan startActivity membuka ACTION_VIEW dengan MIME
     * application/vnd.android.package-archive + akses baca sementara.
     */
    private void install() {
        try {
            // The final file is verified again here, so whatever sits at apk at install time must
            // still pass the package, version and certificate checks.
            verifyApk(apk);
            if (!getPackageManager().canRequestPackageInstalls()) {
                status.setText(R.string.allow_install);
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
                return;
            }
            // The authority must match a FileProvider declared with getPackageName() + ".updates"
            // whose paths cover cacheDir/updates. If it does not match, the exception is caught
            // and shown as install_failed.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", apk);
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception ignored) {
            // With downloaded false and release still set, the next tap goes back to download()
            // rather than check().
            downloaded = false;
            fail(getString(R.string.install_failed));
        }
    }

    /**
     * From API 28, getLongVersionCode is used, which also includes versionCodeMajor.
     */
    private static long version(PackageInfo info) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; }

    /**
     * Masking with 255 stops sign extension, so byte -1 prints "ff", not "ffffffff". SHA-256
     * always yields 64 lowercase characters.
     */
    private static String hex(byte[] data) { StringBuilder b = new StringBuilder(); for (byte x : data) b.append(String.format(Locale.US, "%02x", x & 255)); return b.toString(); }
    /**
     * Results that arrive after close or destroy are dropped, so a late background task never
     * touches views of a finished activity.
     */
    private void ui(final Runnable action) { runOnUiThread(new Runnable() { public void run() { if (!closed && !isDestroyed()) action.run(); } }); }
    private void fail(final String message) { ui(new Runnable() { public void run() { progress.setVisibility(View.GONE); status.setText(message); action.setText(R.string.retry_button); action.setEnabled(true); }}); }
    /**
     * closed is set before shutdownNow, so the worker sees it even when the interrupt lands
     * outside read().
     */
    @Override public void onDestroy() { closed = true; executor.shutdownNow(); super.onDestroy(); }
}
