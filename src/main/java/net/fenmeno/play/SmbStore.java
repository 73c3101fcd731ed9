package net.fenmeno.play;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saved SMB servers. Passwords are stored in prefs encrypted with an AES-GCM key from the
 * Android Keystore.
 * <p>
 * Locations travel as {@code smb://host:port/share/path?s=<serverId>}; the query names the
 * server whose stored credentials apply.
 */
final class SmbStore {

    static final class Server {
        /**
         * Empty defaults keep json from writing nulls; port falls back to 445, the standard SMB
         * port, here and in from.
         */
        String id = "";
        String name = "";
        String host = "";
        String share = "";
        String user = "";
        String domain = "";
        int port = 445;

        /**
         * The password is not part of this object; save stores it under its own key.
         */
        JSONObject json() throws Exception {
            return new JSONObject()
                    .put("id", id).put("name", name).put("host", host)
                    .put("share", share).put("user", user).put("domain", domain)
                    .put("port", port);
        }

        /**
         * optString gives an empty string for a missing key, so partial entries still load.
         */
        static Server from(JSONObject o) {
            Server s = new Server();
            s.id = o.optString("id");
            s.name = o.optString("name");
            s.host = o.optString("host");
            s.share = o.optString("share");
            s.user = o.optString("user");
            s.domain = o.optString("domain");
            s.port = o.optInt("port", 445);
            return s;
        }

        String label() {
            // Without a name the label is host\share, e.g. pc\Movies.
            return name.isEmpty() ? host + "\\" + share : name;
        }
    }

    /**
     * Alias of the single AES key that encrypts every stored password.
     */
    private static final String ALIAS = "pplay-smb";

    private SmbStore() {
    }

    static List<Server> all() {
        List<Server> out = new ArrayList<>();
        // A missing or corrupt list yields the entries parsed before the error, possibly none.
        try {
            JSONArray a = new JSONArray(PlayApp.prefs().getString("smb.servers", "[]"));
            for (int i = 0; i < a.length(); i++)
                out.add(Server.from(a.getJSONObject(i)));
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Returns null when no saved server has this id.
     */
    static Server get(String id) {
        for (Server s : all())
            if (s.id.equals(id)) return s;
        return null;
    }

    static void save(Server s, String password) {
        List<Server> list = all();
        boolean replaced = false;
        // Every entry with a matching id is replaced in place; if none matches, the server is
        // appended.
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).id.equals(s.id)) {
                list.set(i, s);
                replaced = true;
            }
        if (!replaced) list.add(s);
        try {
            JSONArray a = new JSONArray();
            for (Server x : list) a.put(x.json());
            // apply writes in the background, but the in-memory preferences see the new list at
            // once.
            PlayApp.prefs().edit().putString("smb.servers", a.toString()).apply();
        } catch (Exception ignored) {
        }
        // A null password leaves the stored one untouched; a failed encryption stores an empty
        // string.
        if (password != null)
            PlayApp.prefs().edit().putString("smb.pw." + s.id, encrypt(password)).apply();
    }

    static void remove(String id) {
        List<Server> list = all();
        list.removeIf(s -> s.id.equals(id));
        try {
            JSONArray a = new JSONArray();
            for (Server s : list) a.put(s.json());
            // The server entry and its password key are removed in one edit.
            PlayApp.prefs().edit().putString("smb.servers", a.toString()).remove("smb.pw." + id).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns an empty array when no password is stored or when decryption fails.
     */
    static char[] password(String id) {
        String enc = PlayApp.prefs().getString("smb.pw." + id, "");
        if (enc.isEmpty()) return new char[0];
        String plain = decrypt(enc);
        return plain == null ? new char[0] : plain.toCharArray();
    }

    // base64(iv-len || iv || ciphertext)

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // Loads the key under ALIAS, or on first use creates a 256-bit AES key for GCM there, so
        // later calls get the same key.
        ks.load(null);
        if (ks.containsAlias(ALIAS))
            return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gen.generateKey();
    }

    static String encrypt(String s) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the Keystore picks a fresh one for each call; getIV reads it
            // back.
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(s.getBytes(StandardCharsets.UTF_8));
            // Layout: one length byte, the IV, then the ciphertext with its tag; e.g. a 12-byte IV
            // gives out[0] = 12 and ciphertext from index 13.
            byte[] out = new byte[1 + iv.length + ct.length];
            out[0] = (byte) iv.length;
            System.arraycopy(iv, 0, out, 1, iv.length);
            System.arraycopy(ct, 0, out, 1 + iv.length, ct.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            // password() treats the empty result as if no password were stored.
            return "";
        }
    }

    static String decrypt(String b64) {
        try {
            byte[] in = Base64.decode(b64, Base64.NO_WRAP);
            // The IV occupies in[1..ivLen], and the ciphertext starts at 1 + ivLen.
            int ivLen = in[0];
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits; a changed value or a different key makes doFinal
            // throw, giving null.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 1, ivLen));
            return new String(c.doFinal(in, 1 + ivLen, in.length - 1 - ivLen), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // "smb://host:port/Share/path/to/file.mkv?s=<serverId>"

    static String uri(Server s, String path) {
        StringBuilder sb = new StringBuilder("smb://").append(s.host).append(':').append(s.port)
                .append('/').append(enc(s.share));
        // Splits on both slash and backslash and drops empty pieces, so \Films\a b.mkv becomes
        // /Films/a%20b.mkv.
        for (String part : path.split("[\\\\/]"))
            if (!part.isEmpty()) sb.append('/').append(enc(part));
        return sb.append("?s=").append(s.id).toString();
    }

    static String[] parse(String uri) {
        if (uri == null || !uri.startsWith("smb://")) return null;
        // Everything after the first ?s= is taken as the server id.
        int q = uri.indexOf("?s=");
        if (q < 0) return null;
        String id = uri.substring(q + 3);
        String[] parts = uri.substring(6, q).split("/");
        if (parts.length < 2) return null;
        StringBuilder path = new StringBuilder();
        for (int i = 2; i < parts.length; i++) {
            // Segments are joined with backslashes; a URI that names only the share gives an empty
            // path.
            if (path.length() > 0) path.append('\\');
            path.append(dec(parts[i]));
        }
        return new String[]{id, path.toString()};
    }

    private static String enc(String s) {
        try {
            // URLEncoder turns spaces into +, so these are rewritten as %20 to stay literal spaces
            // in the path.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }

    private static String dec(String s) {
        try {
            // A literal + becomes %2B before decoding, because URLDecoder would turn it into a
            // space.
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
