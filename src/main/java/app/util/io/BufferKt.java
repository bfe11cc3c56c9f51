/*
 * Reads lines from, and matches option tries against, an okio Buffer's circular chain of segments.
 * readUtf8Line consumes one line given the index of its line feed. select walks the trie from
 * Options over the buffer's bytes without consuming them and reports which option matched.
 */
package app.util.io;

import java.io.EOFException;

import kotlin.jvm.internal.Intrinsics;

import okio.Buffer;
import okio.Options;
import okio.Segment;
import okio._JvmPlatformKt;

public abstract class BufferKt {
    /**
     * Lowercase hex digit bytes. getHexDigits returns this same array on every call, so a write to
     * it is seen by every caller.
     */
    private static final byte[] HEX_DIGITS;

    static {
        HEX_DIGITS = _JvmPlatformKt.asUtf8ToByteArray("0123456789abcdef");
    }

    public static final byte[] getHexDigits() {
        return HEX_DIGITS;
    }

    /**
     * newline must be the index of the line feed byte, and a carriage return just before it is
     * dropped as well. For "ab\r\n" with newline 3, the byte at index 2 is 13, so "ab" is read and
     * 2 bytes are skipped. With newline 0 the result is empty and one byte is skipped.
     */
    public static final String readUtf8Line(Buffer buffer, long newline) throws EOFException {
        Intrinsics.checkNotNullParameter(buffer, "<this>");
        String string;
        if (newline > 0 && buffer.getByte(newline - 1) == (byte) 13) {
            string = buffer.readUtf8(newline - 1L);
            buffer.skip(2L);
        } else {
            string = buffer.readUtf8(newline);
            buffer.skip(1L);
        }
        return string;
    }

    /**
     * Each trie node starts with two ints. Scan nodes hold a negated byte count, then those bytes,
     * then one next value. Select nodes hold a choice count n, then n sorted bytes, then n next
     * values. A non-negative next value is the matched option index, and a negative one is the
     * negated position of the next node. The result is -1 for no match, and -2 when
     * selectTruncated is set and the buffer ends inside the trie.
     */
    public static final int select(Buffer buffer, Options options, boolean selectTruncated) {
        Intrinsics.checkNotNullParameter(buffer, "<this>");
        Intrinsics.checkNotNullParameter(options, "options");
        Segment head = buffer.head;
        // An empty buffer ends before any byte, so it counts as truncated.
        if (head == null) {
            return selectTruncated ? -2 : -1;
        }
        boolean needMoreBytes;
        byte[] data = head.data;
        int pos = head.pos;
        int limit = head.limit;
        int[] trie = options.getTrie$okio();
        Segment s = head;
        int triePos = 0;
        int result = -1;
        int segmentCeil;
        scanning:
        while (true) {
            int scanOrSelect = trie[triePos++];
            // A prefix index other than -1 records that the bytes matched so far already form a
            // whole option, which becomes the fallback result.
            int prefixIndex = trie[triePos++];
            if (prefixIndex != -1) {
                result = prefixIndex;
            }
            // s becomes null once the walk has wrapped back to head, meaning the buffer's bytes
            // are used up.
            if (s == null) {
                break;
            } else if (scanOrSelect < 0) {
                // Scan
                int scanByteCount = -1 * scanOrSelect;
                int trieCeil = triePos + scanByteCount;
                while (true) {
                    segmentCeil = pos + 1;
                    int b = data[pos] & 0xff;
                    // This becomes true on the last byte of the scan run.
                    needMoreBytes = triePos + 1 == trieCeil;
                    // A mismatch ends the search with the last recorded prefix match, or -1 if
                    // there is none.
                    if (b != trie[triePos]) return result;
                    triePos++;

                    // At the end of a segment the walk moves to the next one; arriving back at
                    // head means the buffer is exhausted.
                    if (segmentCeil == limit) {
                        Intrinsics.checkNotNull(s);
                        s = s.next;
                        Intrinsics.checkNotNull(s);
                        segmentCeil = s.pos;
                        data = s.data;
                        limit = s.limit;
                        if (s == head) {
                            // The run still needs bytes but none are left, so the walk stops and
                            // falls through to the truncation handling.
                            if (!needMoreBytes) break scanning;
                            s = null;
                        }
                    }

                    if (needMoreBytes) {
                        // The next value sits right after the run's last byte.
                        scanOrSelect = trie[triePos];
                        break;
                    }
                    pos = segmentCeil;
                }
            } else {
                // Binary search
                segmentCeil = pos + 1;
                int b = data[pos] & 0xff;
                int selectChoiceCeil = triePos + scanOrSelect;
                while (true) {
                    // All choices were tried without a match.
                    if (triePos == selectChoiceCeil) return result;
                    if (b == trie[triePos]) {
                        // The next value for choice i sits n entries after it, where n is the
                        // choice count still held in scanOrSelect.
                        scanOrSelect = trie[triePos + scanOrSelect];
                        if (segmentCeil == limit) {
                            s = s.next;
                            Intrinsics.checkNotNull(s);
                            segmentCeil = s.pos;
                            data = s.data;
                            limit = s.limit;
                            if (s == head) {
                                s = null;
                            }
                        }
                        break;
                    }
                    triePos++;
                }
            }

            if (scanOrSelect >= 0) return scanOrSelect;
            // A negative next value is the negated trie position of the next node, and matching
            // resumes at the following byte.
            triePos = -scanOrSelect;
            pos = segmentCeil;
        }

        // The input ran out partway through the trie; without selectTruncated the last prefix
        // match, or -1, is returned.
        if (selectTruncated) return -2;
        return result;
    }

    public static int select(Buffer buffer, Options options, boolean selectTruncated, int mask, Object marker) {
        // Bit 2 of mask forces selectTruncated to false before delegating; other bits leave the
        // given value.
        if ((mask & 2) != 0) {
            selectTruncated = false;
        }
        return select(buffer, options, selectTruncated);
    }
}
