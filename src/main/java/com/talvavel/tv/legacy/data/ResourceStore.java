/*
 * Keeps up to 20 saved media sources as one JSON array in a single SharedPreferences string,
 * encrypted and authenticated. The 32-byte master key lives in a separate file in the app's files
 * directory. list decrypts and parses the whole array, and save and remove change that list in
 * memory and rewrite everything through saveSources. Each change therefore re-encrypts every
 * source with a fresh IV. get, list, save and remove are synchronized on the instance, so their
 * read-modify-write steps do not interleave within one ResourceStore.
 */
package com.talvavel.tv.legacy.data;

import android.content.Context;
import android.content.SharedPreferences;

import okhttp3.HttpUrl;
import okio.ByteString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResourceStore {
    private static final String PREF = "encrypted_sources";
    public static final String PREFIX = "resource:";

    public static final class Source {
        /**
         * A new Source gets a random UUID id, which list overwrites with the stored id. catalog()
         * turns the id into the "resource:"-prefixed key that get matches.
         */
        public String id = UUID.randomUUID().toString(), type = "", name = "", url = "";
        public String user = "", secret = "", userId = "";

        public String catalog() { return PREFIX + id; }
    }

    public final SharedPreferences prefs;
    public final File keyFile;

    public ResourceStore(Context c) {
        prefs = c.getSharedPreferences("tv3_resources", Context.MODE_PRIVATE);
        keyFile = new File(c.getFilesDir(), "tv3-resources.key");
    }

    // Accepts a bare host or a URL without credentials, query or fragment.
    public static String address(String input, boolean secure) {
        String text = input == null ? "" : input.trim();
        if (text.indexOf("://") < 0) text = (secure ? "https://" : "http://").concat(text);
        HttpUrl parsed = null;
        try { parsed = HttpUrl.get(text); } catch (IllegalArgumentException ignored) {}
        // Input that fails to parse, carries a user name or password, or has a query or fragment
        // all end at the same IllegalArgumentException below.
        if (parsed != null && parsed.encodedUsername().isEmpty() && parsed.encodedPassword().isEmpty()) {
            String query = parsed.encodedQuery();
            if (query == null && parsed.encodedFragment() == null) {
                String value = parsed.toString();
                return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
            }
        }
        throw new IllegalArgumentException("请输入有效服务器地址，账号请填在独立输入框");
    }

    public synchronized Source get(String catalog) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // Every lookup decrypts the full list and scans it, and an unknown catalog key is reported
        // as IOException.
        for (Source source : list()) if (source.catalog().equals(catalog)) return source;
        throw new IOException("资源已移除，请重新添加");
    }

    public synchronized List<Source> list() throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        ArrayList<Source> sources = new ArrayList<>();
        String encrypted = prefs.getString(PREF, "");
        // With no stored data it returns an empty list without touching the key file, so listing
        // never creates a key.
        if (encrypted.isEmpty()) return sources;
        // If data exists but the key file is gone, readOrCreateKey throws instead of generating a
        // key that could not read that data.
        JSONArray array = new JSONArray(JsonHelper.decrypt(readOrCreateKey(), encrypted));
        for (int i = 0; i < array.length(); ++i) {
            JSONObject item = array.getJSONObject(i);
            Source source = new Source();
            // id, type, name and url are required, and getString throws JSONException if any is
            // missing. user, secret and userId default to empty.
            source.id = item.getString("id"); source.type = item.getString("type");
            source.name = item.getString("name"); source.url = item.getString("url");
            source.user = item.optString("user", ""); source.secret = item.optString("secret", "");
            source.userId = item.optString("userId", ""); sources.add(source);
        }
        return sources;
    }

    public synchronized void save(Source source) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        List<Source> sources = list();
        boolean replaced = false;
        for (int i = 0; i < sources.size(); ++i) {
            // An existing id is replaced in place and keeps its position. The limit of 20 only
            // blocks adding a new id, so editing still works with 20 stored.
            if (sources.get(i).id.equals(source.id)) { sources.set(i, source); replaced = true; break; }
        }
        if (!replaced) {
            if (sources.size() >= 20) throw new IOException("最多保存 20 个资源");
            sources.add(source);
        }
        saveSources(sources);
    }

    public synchronized void remove(String id) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        List<Source> sources = list();
        // Walking backwards keeps indexes valid while removing and drops every entry with that id.
        // An unknown id still rewrites the unchanged list.
        for (int i = sources.size() - 1; i >= 0; --i) if (sources.get(i).id.equals(id)) sources.remove(i);
        saveSources(sources);
    }

    // Stored as iv.ciphertext.mac, with the MAC taken over "iv.ciphertext".
    public final void saveSources(List<Source> sources) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        JSONArray array = new JSONArray();
        for (Source source : sources) array.put(new JSONObject()
                .put("id", source.id).put("type", source.type).put("name", source.name)
                .put("url", source.url).put("user", source.user).put("secret", source.secret)
                .put("userId", source.userId));
        SharedPreferences.Editor editor = prefs.edit();
        byte[] key = readOrCreateKey();
        String plain = array.toString();
        // Every save uses a fresh random IV. Encryption and HMAC use two separate keys derived
        // from the one master key with different labels.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(JsonHelper.deriveKey(key, "encrypt"), "AES"),
                new IvParameterSpec(iv));
        String payload = ByteString.of(iv).base64() + "."
                + ByteString.of(cipher.doFinal(plain.getBytes("UTF-8"))).base64();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(JsonHelper.deriveKey(key, "authenticate"), "HmacSHA256"));
        // commit writes synchronously and returns false on failure, which becomes an IOException
        // instead of a silently lost save.
        if (!editor.putString(PREF, payload + "." + ByteString.of(mac.doFinal(payload.getBytes("UTF-8"))).base64())
                .commit()) {
            throw new IOException("无法保存资源");
        }
    }

    /**
     * The key file must hold exactly 32 bytes, so a shorter file or any extra byte is treated as
     * damaged.
     */
    public final byte[] readOrCreateKey() throws IOException {
        byte[] key = new byte[32];
        if (keyFile.isFile()) {
            try (FileInputStream stream = new FileInputStream(keyFile)) {
                int filled = 0;
                while (filled < key.length) {
                    int read = stream.read(key, filled, key.length - filled);
                    if (read <= 0) break; filled += read;
                }
                if (filled != key.length || stream.read() != -1) throw new IOException("资源密钥损坏");
            }
            return key;
        }
        if (!prefs.getString(PREF, "").isEmpty()) throw new IOException("资源密钥缺失");
        new SecureRandom().nextBytes(key);
        // The key is written to a .tmp file, synced and then renamed, so this method never leaves
        // keyFile holding a partly written key.
        File temp = new File(keyFile.getPath() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temp)) { stream.write(key); stream.getFD().sync(); }
        if (!temp.renameTo(keyFile)) throw new IOException("无法保存资源密钥");
        return key;
    }

}
