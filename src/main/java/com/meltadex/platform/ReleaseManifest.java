/*
 * Turns an update manifest JSON string into an immutable record, throwing on anything unexpected.
 * Only schemaVersion 1 with a boolean available is accepted; when available is false, an empty
 * record is returned without reading other fields. Otherwise applicationId must equal packageName,
 * versionCode and size must be whole numbers within their caps, the URL must be an https .apk
 * under /downloads/ on platformUrl's host and port, and sha256 must be 64 lowercase hex
 * characters. Missing keys make json.get throw JSONException.
 */
package com.meltadex.platform;

import java.net.URI;

import org.json.JSONObject;

final class ReleaseManifest {
  final boolean available;
  final long versionCode;
  final long size;
  final String versionName;
  final String url;
  final String sha256;

  private ReleaseManifest(boolean available, long versionCode, long size, String versionName, String url, String sha256) {
    this.available = available;
    this.versionCode = versionCode;
    this.size = size;
    this.versionName = versionName;
    this.url = url;
    this.sha256 = sha256;
  }

  static ReleaseManifest parse(String value, String platformUrl, String packageName, long maxBytes) throws Exception {
    JSONObject json = new JSONObject(value);
    // integer with a cap of 1 both checks the type and requires exactly 1.
    if (integer(json.get("schemaVersion"), 1L) != 1 || !(json.get("available") instanceof Boolean)) throw new IllegalArgumentException("Format pembaruan tidak valid.");
    if (!json.getBoolean("available")) return new ReleaseManifest(false, 0, 0, "", "", "");
    if (!packageName.equals(string(json.get("applicationId")))) throw new IllegalArgumentException("Identitas aplikasi tidak sesuai.");
    // Capped at Integer.MAX_VALUE, the range of Android's int versionCode.
    long versionCode = integer(json.get("versionCode"), Integer.MAX_VALUE);
    // With maxBytes 134217728, a size of 134217729 is rejected.
    long size = integer(json.get("size"), maxBytes);
    String versionName = string(json.get("versionName"));
    String sha256 = string(json.get("sha256"));
    URI base = new URI(platformUrl);
    URI download = new URI(string(json.get("url")));
    if (!"https".equals(download.getScheme()) || !base.getHost().equals(download.getHost())
        || download.getPort() != base.getPort() || download.getUserInfo() != null
        || download.getQuery() != null || download.getFragment() != null
        || !download.getRawPath().matches("/downloads/[a-zA-Z0-9._-]+\\.apk")
        || !sha256.matches("[a-f0-9]{64}") || versionName.trim().isEmpty() || versionName.length() > 64) {
      throw new IllegalArgumentException("Sumber pembaruan tidak valid.");
    }
    return new ReleaseManifest(true, versionCode, size, versionName, download.toString(), sha256);
  }

  private static String string(Object value) {
    if (!(value instanceof String)) throw new IllegalArgumentException("Teks pembaruan tidak valid.");
    return (String) value;
  }

  private static long integer(Object value, long maxValue) {
    if (!(value instanceof Number)) throw new IllegalArgumentException("Angka pembaruan tidak valid.");
    double original = ((Number) value).doubleValue();
    long number = ((Number) value).longValue();
    // A 3.0 becomes 3, while 3.5, 0 and negatives throw; the double and long differ for fractions
    // and out-of-range values.
    if (Double.isNaN(original) || Double.isInfinite(original) || original != number || number < 1 || number > maxValue) {
      throw new IllegalArgumentException("Angka pembaruan di luar batas.");
    }
    return number;
  }
}
