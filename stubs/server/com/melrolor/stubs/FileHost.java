// Stands in for the SDK server's file hosts (dl.gamesdk.example, img.gamesdk.example) and the QQ/WeChat avatar host
// (*.qlogo.cn): the APKs of the game list and of an update, icons, share images and avatars, and the images users
// upload; answered whole or by byte range (206).
package com.melrolor.stubs;

import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

final class FileHost {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final Map<String, byte[]> files = new HashMap<>();
    /** Files whose range answers drop the connection, and how (see StandInServer.dropRanges). */
    final Map<String, SocketPolicy> dropped = new ConcurrentHashMap<>();

    /** Keeps bytes at host + path, e.g. "dl.gamesdk.example/games/a.apk". */
    void put(String hostAndPath, byte[] bytes) {
        files.put(hostAndPath, bytes);
    }

    byte[] get(String hostAndPath) {
        return files.get(hostAndPath);
    }

    MockResponse handle(Req req) {
        byte[] bytes = files.get(req.host + req.path);
        if (bytes == null && (req.host.startsWith("img.") || req.host.endsWith(".qlogo.cn"))) {
            // Icons, share pictures and avatars named in the servers' data: one solid colour each, from the name.
            bytes = png(0xff000000 | (req.path.hashCode() & 0xffffff));
            files.put(req.host + req.path, bytes);
        }
        if (bytes == null) {
            return new MockResponse().setResponseCode(404).setBody("not found");
        }
        String type = req.path.endsWith(".apk") ? "application/vnd.android.package-archive"
                : req.path.endsWith(".jpg") ? "image/jpeg" : "image/png";
        String range = req.raw.getHeader("Range");
        MockResponse response = new MockResponse().setHeader("Content-Type", type).setHeader("Accept-Ranges", "bytes");
        if ("HEAD".equals(req.method)) {
            return response.setHeader("Content-Length", bytes.length);
        }
        // Only a single range of the form bytes=first- or bytes=first-last matches. A suffix range
        // such as bytes=-500 gets the whole file with 200 here, where an HTTP server sends the
        // last 500 bytes with 206. A list such as bytes=0-9,20-29 also gets the whole file, where
        // an HTTP server may send each part.
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) {
            return response.setBody(new Buffer().write(bytes));
        }
        long start = Long.parseLong(m.group(1));
        long end = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(Long.parseLong(m.group(2)), bytes.length - 1);
        if (start > end) {
            return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + bytes.length);
        }
        response.setResponseCode(206)
                .setHeader("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length)
                .setBody(new Buffer().write(bytes, (int) start, (int) (end - start + 1)));
        SocketPolicy drop = dropped.get(req.host + req.path);
        return drop == null ? response : response.setSocketPolicy(drop);
    }

    /** A 16x16 PNG of one colour (0xAARRGGBB). */
    static byte[] png(int argb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < 16; y++) {
                raw.write(0);
                for (int x = 0; x < 16; x++) {
                    raw.write(argb >> 16);
                    raw.write(argb >> 8);
                    raw.write(argb);
                    raw.write(argb >>> 24);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            while (!deflater.finished()) {
                packed.write(buffer, 0, deflater.deflate(buffer));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put((byte) 8).put((byte) 6).put((byte) 0)
                    .put((byte) 0).put((byte) 0).array());
            chunk(out, "IDAT", packed.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes("US-ASCII"));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /**
     * A small unsigned APK: a binary AndroidManifest.xml (package, versionCode, versionName, uses-sdk, application),
     * a classes.dex header and an icon, so a package parser reads the package and version from it.
     */
    static byte[] apk(String packageName, int versionCode, String versionName) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(manifest(packageName, versionCode, versionName));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("classes.dex"));
            byte[] dex = new byte[112];
            System.arraycopy("dex\n035\0".getBytes("US-ASCII"), 0, dex, 0, 8);
            zip.write(dex);
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("res/drawable/icon.png"));
            zip.write(png(0xff3a7bd5));
            zip.closeEntry();
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Android's binary XML: a string pool, the resource ids of the android: attribute names, then the elements.
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private static byte[] manifest(String packageName, int versionCode, String versionName) {
        List<String> strings = new ArrayList<>();
        // Attribute names with resource ids come first, in the order of the resource map.
        String[] attrs = {"versionCode", "versionName", "minSdkVersion", "targetSdkVersion"};
        int[] attrIds = {android.R.attr.versionCode, android.R.attr.versionName, android.R.attr.minSdkVersion,
                android.R.attr.targetSdkVersion};
        for (String a : attrs) strings.add(a);
        for (String s : new String[]{"android", ANDROID_NS, "package", "manifest", "uses-sdk", "application",
                packageName, versionName}) {
            strings.add(s);
        }
        int ns = strings.indexOf(ANDROID_NS);
        ByteBuffer body = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        // string pool (UTF-16)
        int poolStart = body.position();
        int count = strings.size();
        ByteBuffer chars = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = chars.position();
            String s = strings.get(i);
            chars.putShort((short) s.length());
            for (char c : s.toCharArray()) chars.putChar(c);
            chars.putShort((short) 0);
        }
        while (chars.position() % 4 != 0) chars.put((byte) 0);
        int poolSize = 28 + 4 * count + chars.position();
        body.putShort((short) 0x0001).putShort((short) 28).putInt(poolSize).putInt(count).putInt(0).putInt(0)
                .putInt(28 + 4 * count).putInt(0);
        for (int o : offsets) body.putInt(o);
        body.put(chars.array(), 0, chars.position());
        if (body.position() - poolStart != poolSize) throw new IllegalStateException("pool");
        // resource map
        body.putShort((short) 0x0180).putShort((short) 8).putInt(8 + 4 * attrIds.length);
        for (int id : attrIds) body.putInt(id);
        // <manifest xmlns:android package versionCode versionName>
        body.putShort((short) 0x0100).putShort((short) 16).putInt(24).putInt(1).putInt(-1)
                .putInt(strings.indexOf("android")).putInt(ns);
        startElement(body, strings.indexOf("manifest"), new int[][]{
                {-1, strings.indexOf("package"), strings.indexOf(packageName), TypedValue.TYPE_STRING, strings.indexOf(packageName)},
                {ns, 0, -1, TypedValue.TYPE_INT_DEC, versionCode},
                {ns, 1, strings.indexOf(versionName), TypedValue.TYPE_STRING, strings.indexOf(versionName)}});
        startElement(body, strings.indexOf("uses-sdk"), new int[][]{{ns, 2, -1, TypedValue.TYPE_INT_DEC, 21},
                {ns, 3, -1, TypedValue.TYPE_INT_DEC, 34}});
        endElement(body, strings.indexOf("uses-sdk"));
        startElement(body, strings.indexOf("application"), new int[0][]);
        endElement(body, strings.indexOf("application"));
        endElement(body, strings.indexOf("manifest"));
        body.putShort((short) 0x0101).putShort((short) 16).putInt(24).putInt(1).putInt(-1)
                .putInt(strings.indexOf("android")).putInt(ns);
        ByteBuffer file = ByteBuffer.allocate(8 + body.position()).order(ByteOrder.LITTLE_ENDIAN);
        file.putShort((short) 0x0003).putShort((short) 8).putInt(8 + body.position());
        file.put(body.array(), 0, body.position());
        return file.array();
    }

    /** Each attribute: namespace, name, raw value (string index or -1), value type, value data. */
    private static void startElement(ByteBuffer out, int name, int[][] attributes) {
        out.putShort((short) 0x0102).putShort((short) 16).putInt(36 + 20 * attributes.length).putInt(1).putInt(-1);
        out.putInt(-1).putInt(name).putShort((short) 20).putShort((short) 20).putShort((short) attributes.length)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0);
        for (int[] a : attributes) {
            out.putInt(a[0]).putInt(a[1]).putInt(a[2]).putShort((short) 8).put((byte) 0).put((byte) a[3]).putInt(a[4]);
        }
    }

    private static void endElement(ByteBuffer out, int name) {
        out.putShort((short) 0x0103).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(name);
    }
}
