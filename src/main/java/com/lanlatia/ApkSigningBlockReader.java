/*
 * Looks up one entry of an APK signing block by its integer ID and returns a copy of its bytes.
 * readSigningBlocks opens the file and has SigningBlockParser locate the block and split it into
 * an ID-to-buffer map, closing the channel and file afterwards. readBlockById then copies out the
 * requested buffer. A read or parse failure and an absent ID both end as null.
 */
package com.lanlatia;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;

public final class ApkSigningBlockReader {
    public static byte[] readBlockById(File apkFile, int id) {
        Map<Integer, ByteBuffer> idBlock = readSigningBlocks(apkFile);
        if (idBlock == null) {
            return null;
        }
        ByteBuffer buffer = idBlock.get(Integer.valueOf(id));
        return buffer == null ? null : copyBufferBytes(buffer);
    }

    private static byte[] copyBufferBytes(ByteBuffer buffer) {
        byte[] bytes = buffer.array();
        int arrayOffset = buffer.arrayOffset();
        // Copies from position to limit of the backing array, shifted by arrayOffset: with offset
        // 8, position 4 and limit 20 it copies indices 12 to 27, which is 16 bytes. It needs an
        // array-backed buffer.
        return Arrays.copyOfRange(bytes, arrayOffset + buffer.position(), arrayOffset + buffer.limit());
    }

    private static Map<Integer, ByteBuffer> readSigningBlocks(File apkFile) {
        try {
            RandomAccessFile raf = new RandomAccessFile(apkFile, "r");
            FileChannel channel = raf.getChannel();
            try {
                try {
                    return SigningBlockParser.parseIdValues(
                            SigningBlockParser.findSigningBlock(channel).getFirst());
                } catch (IOException e) {
                    return null;
                }
            } finally {
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (IOException e) {
                    }
                }
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (SigningBlockException e) {
            return null;
        } catch (IOException e) {
            // This also covers a file that cannot be opened, because the RandomAccessFile
            // constructor sits outside the inner try.
            return null;
        }
    }
}
