/*
 * Streams an update package from in to out while hashing it with SHA-256. The package is accepted
 * only when the stream ends with exactly the expected byte count and digest. The caller's
 * Cancelled flag is polled before every read. Progress receives the running total after every
 * written chunk.
 */
package com.talvavel.tv.legacy.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** 边下载边计算 SHA-256，并校验安装包大小与摘要。 */
public final class VerifiedDownload {
    public interface Cancelled { boolean get(); }
    public interface Progress { void update(long received, long total); }

    public static void copy(InputStream in, OutputStream out, long maxBytes,
                     String sha256, Cancelled cancelled, Progress progress)
            throws IOException {
        // maxBytes is the exact expected size and must lie in 1..41943040, which is 40 MiB.
        if (maxBytes <= 0L || maxBytes > 40L * 1024L * 1024L) {
            throw new IOException("安装包大小无效");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32 * 1024];
            long received = 0L;
            while (!cancelled.get()) {
                int read = in.read(buffer);
                if (read < 0) {
                    if (cancelled.get()) throw new IOException("更新已取消");
                    // A short stream or a digest that differs from sha256, ignoring case, fails;
                    // bytes already written remain in out.
                    if (received != maxBytes || !hex(digest.digest())
                            .equalsIgnoreCase(sha256)) {
                        throw new IOException("安装包校验失败，请重试");
                    }
                    return;
                }
                if (read == 0) continue;
                received += read;
                // Checked before writing, so no more than maxBytes bytes ever reach out.
                if (received > maxBytes) throw new IOException("安装包大小不匹配");
                out.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                progress.update(received, maxBytes);
            }
            // Reached only when the cancel flag was seen before a read.
            throw new IOException("更新已取消");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("无法校验安装包");
        }
    }

    /**
     * Produces lowercase hex, high nibble first, two digits per byte. Byte -1 gives ff and byte 10
     * gives 0a, so a 32-byte SHA-256 digest becomes 64 characters.
     */
    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            text.append(Character.forDigit((b >>> 4) & 0xF, 16));
            text.append(Character.forDigit(b & 0xF, 16));
        }
        return text.toString();
    }
}
