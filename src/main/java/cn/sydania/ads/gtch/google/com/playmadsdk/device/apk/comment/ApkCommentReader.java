/*
 * Reads a channel string appended to the end of an APK file. The file must end with the ASCII
 * marker "MCPT", preceded by a 2-byte little-endian length and that many bytes of UTF-8 version
 * text. For version "1.1", in front of that sit a one-byte encryption flag, another 2-byte length
 * and the channel bytes, which may be DES-CBC encrypted with the caller's password. readTrailer
 * parses the outer layer and returns where it begins, and readChannelBytes steps backwards from
 * there through the inner layer. The public entry points catch exceptions from reading and
 * decrypting and return null or a default.
 */
package cn.sydania.ads.gtch.google.com.playmadsdk.device.apk.comment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ApkCommentReader {

    // 加密需要的一个向量
    private final static byte[] iv = {1, 3, 1, 4, 5, 2, 0, 1};


    // 这个是返回渠道相关的Bytes
    private static byte[] readChannelBytes(File apkFile, String password) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] channelBytes = null;

        byte[] fileID = "MCPT".getBytes("UTF-8");
        byte[] fileIDBytes = new byte[fileID.length];
        RandomAccessFile randomAccessFile = new RandomAccessFile(apkFile, "r");

        try {
            Object[] object = readTrailer(randomAccessFile);
            long channelStartOffset = (long) object[0];
            String version = (String) object[1];

            if ("1.1".equals(version)) {
                // 检查是否需要解密
                byte[] encryptMarkBytes = new byte[1];
                long encryptMarkStartOffset = channelStartOffset - encryptMarkBytes.length;
                readFully(randomAccessFile, encryptMarkStartOffset, encryptMarkBytes);
                // The flag byte sits immediately before the version text; only the value 1 means
                // encrypted, and any other value means plain.
                boolean isEncryptMode = encryptMarkBytes[0] == 1;

                // 读取长度
                byte[] lengthBytes = new byte[2];
                long lengthOffset = encryptMarkStartOffset - lengthBytes.length;
                readFully(randomAccessFile, lengthOffset, lengthBytes);
                // The length is a signed short, so a stored value above 32767 becomes negative and
                // the array allocation throws, which readChannel turns into null.
                short length = readShort(lengthBytes, 0);
                channelBytes = new byte[length];
                long channelOffset = lengthOffset - length;
                readFully(randomAccessFile, channelOffset, channelBytes);

                // Encrypted bytes are returned still encrypted when no non-empty password is
                // given, so the caller then gets ciphertext decoded as UTF-8.
                if (isEncryptMode && password != null && password.length() > 0) {
                    channelBytes = decryptDes(password, channelBytes);
                }
            }
        } finally {
            // Closing in finally releases the file handle even when a read or the decryption
            // throws.
            randomAccessFile.close();
        }
        // 生成result
        return channelBytes;
    }

    /**
     * Returns {offset, version}. Example: for a 1000-byte file with a stored length of 3, the
     * marker is at 996, the length at 994–995, the version at 991–993, and 991 is returned.
     * Without the marker it returns {996, null}; a file shorter than four bytes makes the seek
     * throw.
     */
    private static Object[] readTrailer(RandomAccessFile randomAccessFile) throws IOException {
        //这里先读出"MCPT"
        byte[] trailerID = "MCPT".getBytes("UTF-8");
        byte[] trailerIDBytes = new byte[trailerID.length];
        long trailerStartOffset = randomAccessFile.length() - trailerIDBytes.length;
        readFully(randomAccessFile, trailerStartOffset, trailerIDBytes);
        String channel = null;
        // 比较
        if (Arrays.equals(trailerIDBytes, trailerID)) {
            // 读取长度
            byte[] lengthBytes = new byte[2];
            long lengthOffset = trailerStartOffset - lengthBytes.length;
            readFully(randomAccessFile, lengthOffset, lengthBytes);
            short length = readShort(lengthBytes, 0);
            // 读取渠道信息
            byte[] channelBytes = new byte[length];
            long channelOffset = lengthOffset - length;
            readFully(randomAccessFile, channelOffset, channelBytes);
            channel = new String(channelBytes, "UTF-8");
            trailerStartOffset = channelOffset;
        }
        return new Object[]{trailerStartOffset, channel};
    }

    /**
     * Throws EOFException when fewer bytes remain after offset than the array holds.
     */
    private static void readFully(RandomAccessFile inputStream, long offset, byte[] bytes) throws IOException {
        inputStream.seek(offset);
        inputStream.readFully(bytes);
    }

    // 下面两个是读取渠道的
    public static String readChannel(File apkFile, String password) {
        String channel = null;
        try {
            byte[] channelBytes = readChannelBytes(apkFile, password);
            channel = new String(channelBytes, "UTF-8");
        } catch (Exception e) {
        }
        return channel;
    }

    /**
     * Returns defaultValue for a null or empty channel. The context must expose
     * getPackageCodePath, since a null path makes new File throw NullPointerException to the
     * caller here.
     */
    public static String getChannelOrDefault(Object context, String password, String defaultValue) {
        File apkFile = new File(getApkPath(context));
        String channel = readChannel(apkFile, password);
        return channel == null || channel.length() == 0 ? defaultValue : channel;
    }

    // 读取路径的
    private static String getApkPath(Object context) {
        String result = null;
        try {
            Method method = context.getClass().getMethod("getPackageCodePath");
            result = (String) method.invoke(context);
        } catch (Exception e) {
        }
        return result;
    }



    private static byte[] decryptDes(String secret, byte[] content) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        return desCipher(Cipher.DECRYPT_MODE, secret, content);
    }

    /**
     * DESKeySpec takes the first 8 bytes of the UTF-8 key and throws InvalidKeyException when
     * there are fewer. A wrong key or IV usually fails the PKCS5 padding check with
     * BadPaddingException.
     */
    private static byte[] desCipher(int encryptMode, String key, byte[] content)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(encryptMode, secretKey, new IvParameterSpec(iv));
        return cipher.doFinal(content);
    }


    /**
     * Little-endian and signed: bytes {0x10, 0x00} give 16, {0x00, 0x01} give 256, and {0xFF,
     * 0xFF} give -1.
     */
    private static short readShort(byte[] bytes, int offset) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(bytes[offset]);
        byteBuffer.put(bytes[offset + 1]);
        return byteBuffer.getShort(0);
    }


}
