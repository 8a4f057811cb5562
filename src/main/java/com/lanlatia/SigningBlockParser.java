/*
 * Locates the APK Signing Block in a ZIP-based file and splits it into its ID-value pairs.
 * findSigningBlock searches backwards for the End of Central Directory record and takes the
 * central directory offset from it. It then reads the 24-byte footer just before that offset and
 * checks the magic and size. Finally it reads the whole block and checks the leading size against
 * the footer. parseIdValues takes that block buffer and walks its pairs. Malformed data raises
 * SigningBlockException, and read failures raise IOException.
 */
package com.lanlatia;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds the APK Signing Block, which ends where the ZIP central directory starts, and reads its
 * ID-value pairs. All numbers are little-endian. Block layout: uint64 size (the block length
 * without this field), the ID-value pairs, the same uint64 size again, then the 16-byte magic
 * "APK Sig Block 42". Each pair is a uint64 length, a uint32 ID and (length - 4) value bytes.
 */
final class SigningBlockParser {
    /**
     * Length of the EOCD record without its trailing comment; the comment length sits at offset 20
     * and the central directory offset at offset 16.
     */
    private static final int EOCD_SIZE = 22;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    /**
     * Together with MAGIC_HI, compared against footer bytes 8 to 23, read as two little-endian
     * longs.
     */
    private static final long MAGIC_LO = 0x20676953204b5041L;
    private static final long MAGIC_HI = 0x3234206b636f6c42L;
    /**
     * The uint64 size plus the 16-byte magic.
     */
    private static final int FOOTER_SIZE = 24;

    /**
     * Minimal two-value holder; only first has a getter, and second is read as a field.
     */
    static final class Pair<A, B> {
        final A first;
        final B second;

        Pair(A first, B second) {
            this.first = first;
            this.second = second;
        }

        A getFirst() {
            return first;
        }
    }

    /**
     * @return the whole block in a little-endian heap buffer, and its offset in the file
     */
    static Pair<ByteBuffer, Long> findSigningBlock(FileChannel channel) throws IOException, SigningBlockException {
        long centralDirOffset = findCentralDirOffset(channel);
        // 32 is the smallest possible block: the 8-byte leading size plus the 24-byte footer, with
        // no pairs.
        if (centralDirOffset < 32) {
            throw new SigningBlockException("APK too small for an APK Signing Block");
        }
        // The footer is the 24 bytes ending exactly where the central directory starts.
        ByteBuffer footer = read(channel, centralDirOffset - FOOTER_SIZE, FOOTER_SIZE);
        if (footer.getLong(8) != MAGIC_LO || footer.getLong(16) != MAGIC_HI) {
            throw new SigningBlockException("No APK Signing Block before the central directory");
        }
        long blockSize = footer.getLong(0);
        // The size counts the pairs and footer but not the leading field, so it is at least 24;
        // the upper limit keeps blockSize + 8 within an int for the array below.
        if (blockSize < FOOTER_SIZE || blockSize > Integer.MAX_VALUE - 8) {
            throw new SigningBlockException("APK Signing Block size out of range: " + blockSize);
        }
        // Subtracts the size plus its own 8-byte field: a central directory at 4096 with size 1000
        // puts the block at 3088, 1008 bytes long.
        long blockOffset = centralDirOffset - (blockSize + 8);
        if (blockOffset < 0) {
            throw new SigningBlockException("APK Signing Block offset out of range: " + blockOffset);
        }
        ByteBuffer block = read(channel, blockOffset, (int) (blockSize + 8));
        // The leading copy of the size must equal the footer's copy.
        if (block.getLong(0) != blockSize) {
            throw new SigningBlockException("APK Signing Block sizes in header and footer do not match");
        }
        return new Pair<>(block, blockOffset);
    }

    /**
     * @return the value of each ID, each a heap buffer over the block's array
     */
    static Map<Integer, ByteBuffer> parseIdValues(ByteBuffer block) throws SigningBlockException {
        // 32 bytes is the least a block can hold: the leading size and the footer.
        if (block.capacity() < 8 + FOOTER_SIZE) {
            throw new SigningBlockException("APK Signing Block too small");
        }
        // Pairs lie between the 8-byte leading size and the footer; indexes in this slice start at
        // 0.
        ByteBuffer pairs = slice(block, 8, block.capacity() - FOOTER_SIZE);
        Map<Integer, ByteBuffer> idValues = new LinkedHashMap<>();
        int position = 0;
        while (position < pairs.capacity()) {
            int remaining = pairs.capacity() - position;
            // Each pair needs at least its 8-byte length field.
            if (remaining < 8) {
                throw new SigningBlockException("Truncated ID-value pair length");
            }
            long length = pairs.getLong(position);
            // length counts the 4-byte ID plus the value and must fit after its own field.
            // Example: with 40 bytes left and length 20, the value is bytes 12 to 27, and the next
            // pair starts at 28 with 12 bytes left.
            if (length < 4 || length > remaining - 8) {
                throw new SigningBlockException("ID-value pair length out of range: " + length);
            }
            int id = pairs.getInt(position + 8);
            // A repeated ID replaces the earlier value but keeps its first place in the insertion
            // order; value buffers share the block's array.
            idValues.put(id, slice(pairs, position + 12, position + 8 + (int) length));
            position += 8 + (int) length;
        }
        return idValues;
    }

    private static long findCentralDirOffset(FileChannel channel) throws IOException, SigningBlockException {
        long fileSize = channel.size();
        if (fileSize < EOCD_SIZE) {
            throw new SigningBlockException("Not a ZIP file");
        }
        // A ZIP comment holds at most 65535 bytes, and no more than the file has beyond the fixed
        // record.
        int maxCommentLength = (int) Math.min(fileSize - EOCD_SIZE, 0xffff);
        ByteBuffer tail = read(channel, fileSize - EOCD_SIZE - maxCommentLength, EOCD_SIZE + maxCommentLength);
        // Tries the shortest comment first, i.e. the record nearest the end, and accepts a
        // signature only if its comment length field equals the number of bytes after the record.
        for (int commentLength = 0; commentLength <= maxCommentLength; commentLength++) {
            int eocd = maxCommentLength - commentLength;
            if (tail.getInt(eocd) == EOCD_SIGNATURE && (tail.getShort(eocd + 20) & 0xffff) == commentLength) {
                // Stored as an unsigned 32-bit value, so it is masked into a long.
                long centralDirOffset = tail.getInt(eocd + 16) & 0xffffffffL;
                // The central directory must start no later than the EOCD record.
                if (centralDirOffset > fileSize - EOCD_SIZE - commentLength) {
                    throw new SigningBlockException("Central directory offset out of range: " + centralDirOffset);
                }
                return centralDirOffset;
            }
        }
        throw new SigningBlockException("No ZIP End of Central Directory record");
    }

    /**
     * Positional reads leave the channel's own position unchanged. The loop repeats until the
     * buffer is full, and reaching end of file first raises IOException.
     */
    private static ByteBuffer read(FileChannel channel, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, offset + buffer.position()) < 0) {
                throw new IOException("Unexpected end of file");
            }
        }
        // Wrapped again so the result starts at position 0 and reads little-endian.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer slice(ByteBuffer buffer, int start, int end) {
        // The duplicate leaves the source buffer's position and limit untouched; the Buffer casts
        // below call Buffer's own limit and position methods.
        ByteBuffer copy = buffer.duplicate();
        ((Buffer) copy).limit(end);
        ((Buffer) copy).position(start);
        // slice starts indexes at 0 and defaults to big-endian, so the order is set again.
        return copy.slice().order(ByteOrder.LITTLE_ENDIAN);
    }
}
