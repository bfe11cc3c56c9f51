/*
 * UTF-8 and hex helpers over okio types: mapping a code point position in UTF-8 bytes to a UTF-16
 * char index, parsing and listing hex digits, and copying a ByteString's bytes into a Buffer. The
 * index mapping decodes sequences of one to four bytes, checks continuation bytes, and rejects
 * overlong forms, surrogates and values above U+10FFFF.
 */
package app.util.io;

import kotlin.jvm.internal.Intrinsics;

import okio.Buffer;
import okio.ByteString;

public abstract class Utf8Kt {
    private static final char[] HEX_DIGIT_CHARS;

    static {
        HEX_DIGIT_CHARS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    }

    /**
     * byteIndex is compared with the number of code points passed, not with a byte offset. The
     * result is the UTF-16 index where code point number byteIndex starts, or the total char count
     * if the input ends first. For bytes 61 C3 A9 ("aé"), byteIndex 1 gives 1 and byteIndex 2
     * gives 2. A malformed sequence found exactly at the target still yields the char index.
     */
    public static final int utf8ToCharIndex(byte[] $this$utf8ToCharIndexImpl, int byteIndex) {
        return utf8ToCharIndexImpl($this$utf8ToCharIndexImpl, byteIndex);
    }

    /**
     * Accepts 0 to 9 and a to f in either case, and throws IllegalArgumentException for anything
     * else.
     */
    public static final int hexDigitValue(char c) {
        return parseHexDigit(c);
    }

    // Walks the UTF-8 bytes code point by code point; returns -1 on malformed input or control characters.
    private static final int utf8ToCharIndexImpl(byte[] $this$utf8ToCharIndexImpl, int byteIndex) {
        int byteCount = $this$utf8ToCharIndexImpl.length;
        int offset = 0;
        int charIndex = 0;
        int codePointIndex = 0;
        while (offset < byteCount) {
            byte byte0 = $this$utf8ToCharIndexImpl[offset];
            if (byte0 >= 0) {
                // Run of single-byte code points
                int nextCodePointIndex = codePointIndex + 1;
                if (codePointIndex == byteIndex) {
                    return charIndex;
                }
                // For a byte from 0 to 127, this rejects 0 to 31 except line feed (10) and
                // carriage return (13), and also rejects 127; every other byte counts as one char.
                if (byte0 != 10 && byte0 != 13 && (byte0 >= 0 && byte0 < 32 || 127 <= byte0 && byte0 < 160) || byte0 == 65533) {
                    return -1;
                }
                charIndex += byte0 < 65536 ? 1 : 2;
                offset++;
                // Consumes the following ASCII bytes without going back through the lead-byte
                // dispatch, and stops at the first negative byte or the end of the input.
                while (true) {
                    codePointIndex = nextCodePointIndex;
                    if (offset >= byteCount) {
                        break;
                    }
                    byte byte1 = $this$utf8ToCharIndexImpl[offset];
                    if (byte1 < 0) {
                        break;
                    }
                    offset++;
                    nextCodePointIndex = codePointIndex + 1;
                    if (codePointIndex == byteIndex) {
                        return charIndex;
                    }
                    if (byte1 != 10 && byte1 != 13 && (byte1 >= 0 && byte1 < 32 || 127 <= byte1 && byte1 < 160) || byte1 == 65533) {
                        return -1;
                    }
                    charIndex += byte1 < 65536 ? 1 : 2;
                }
                continue;
            }
            // Because the shift sign-extends, -2 here matches lead bytes 110xxxxx, that is 0xC0 to
            // 0xDF.
            if (byte0 >> 5 == -2) {
                int secondOffset = offset + 1;
                // The second byte is missing, so the sequence is truncated.
                if (byteCount <= secondOffset) {
                    if (codePointIndex == byteIndex) {
                        return charIndex;
                    }
                    return -1;
                }
                byte byte1 = $this$utf8ToCharIndexImpl[secondOffset];
                // A continuation byte must have the form 10xxxxxx.
                if ((byte1 & 0xc0) == 128) {
                    // The XOR cancels the sign extension and the marker bits; for example, C3 A9
                    // decodes to 0xE9, which is 233.
                    int codePoint = byte0 << 6 ^ (byte1 ^ 0xf80);
                    // Values below 128 are overlong two-byte forms.
                    if (codePoint < 128) {
                        if (codePointIndex == byteIndex) {
                            return charIndex;
                        }
                        return -1;
                    }
                    int nextCodePointIndex = codePointIndex + 1;
                    if (codePointIndex == byteIndex) {
                        return charIndex;
                    }
                    if (codePoint != 10 && codePoint != 13 && (codePoint >= 0 && codePoint < 32 || 127 <= codePoint && codePoint < 160) || codePoint == 65533) {
                        return -1;
                    }
                    charIndex += codePoint < 65536 ? 1 : 2;
                    offset += 2;
                    codePointIndex = nextCodePointIndex;
                    continue;
                }
                if (codePointIndex == byteIndex) {
                    return charIndex;
                }
                return -1;
            }
            int nextCodePointIndex;
            // Lead bytes 1110xxxx, that is 0xE0 to 0xEF, start three-byte sequences.
            if (byte0 >> 4 == -2) {
                int lastOffset = offset + 2;
                if (byteCount <= lastOffset) {
                    if (codePointIndex == byteIndex) {
                        return charIndex;
                    }
                    return -1;
                }
                byte byte1 = $this$utf8ToCharIndexImpl[offset + 1];
                if ((byte1 & 0xc0) != 128) {
                    if (codePointIndex == byteIndex) {
                        return charIndex;
                    }
                    return -1;
                }
                byte byte2 = $this$utf8ToCharIndexImpl[lastOffset];
                if ((byte2 & 0xc0) != 128) {
                    if (codePointIndex == byteIndex) {
                        return charIndex;
                    }
                    return -1;
                }
                int codePoint = byte0 << 12 ^ (byte2 ^ 0xfffe1f80 ^ byte1 << 6);
                // Values below 2048 are overlong three-byte forms.
                if (codePoint < 2048) {
                    if (codePointIndex == byteIndex) {
                        return charIndex;
                    }
                    return -1;
                }
                // Code points from U+D800 to U+DFFF are surrogates and cannot be encoded in UTF-8.
                if (55296 <= codePoint && codePoint < 57344) {
                    if (codePointIndex == byteIndex) {
                        return charIndex;
                    }
                    return -1;
                }
                nextCodePointIndex = codePointIndex + 1;
                if (codePointIndex == byteIndex) {
                    return charIndex;
                }
                if (codePoint != 10 && codePoint != 13 && (codePoint >= 0 && codePoint < 32 || 127 <= codePoint && codePoint < 160) || codePoint == 65533) {
                    return -1;
                }
                charIndex += codePoint < 65536 ? 1 : 2;
                offset += 3;
            } else {
                // Only lead bytes 11110xxx can remain here; a stray continuation byte or 0xF8 and
                // above is malformed.
                if (byte0 >> 3 != -2) {
                    if (codePointIndex == byteIndex) {
                        return charIndex;
                    }
                    return -1;
                }
                int lastOffset = offset + 3;
                if (byteCount <= lastOffset) {
                    if (codePointIndex == byteIndex) {
                        return charIndex;
                    }
                    return -1;
                }
                byte byte1 = $this$utf8ToCharIndexImpl[offset + 1];
                if ((byte1 & 0xc0) != 128) {
                    if (codePointIndex == byteIndex) {
                        return charIndex;
                    }
                    return -1;
                }
                byte byte2 = $this$utf8ToCharIndexImpl[offset + 2];
                if ((byte2 & 0xc0) != 128) {
                    if (codePointIndex == byteIndex) {
                        return charIndex;
                    }
                    return -1;
                }
                byte byte3 = $this$utf8ToCharIndexImpl[lastOffset];
                if ((byte3 & 0xc0) != 128) {
                    if (codePointIndex == byteIndex) {
                        return charIndex;
                    }
                    return -1;
                }
                int codePoint = byte0 << 18 ^ (byte3 ^ 0x381f80 ^ byte2 << 6 ^ byte1 << 12);
                // Values above U+10FFFF lie outside Unicode.
                if (codePoint > 1114111) {
                    if (codePointIndex == byteIndex) {
                        return charIndex;
                    }
                    return -1;
                }
                if (55296 <= codePoint && codePoint < 57344) {
                    if (codePointIndex == byteIndex) {
                        return charIndex;
                    }
                    return -1;
                }
                // Values below 65536 are overlong four-byte forms.
                if (codePoint < 65536) {
                    if (codePointIndex == byteIndex) {
                        return charIndex;
                    }
                    return -1;
                }
                nextCodePointIndex = codePointIndex + 1;
                if (codePointIndex == byteIndex) {
                    return charIndex;
                }
                if (codePoint != 10 && codePoint != 13 && (codePoint >= 0 && codePoint < 32 || 127 <= codePoint && codePoint < 160) || codePoint == 65533) {
                    return -1;
                }
                // Every code point reaching here is at least 65536, so it takes two UTF-16 chars
                // as a surrogate pair.
                charIndex += codePoint < 65536 ? 1 : 2;
                offset += 4;
            }
            codePointIndex = nextCodePointIndex;
        }
        // The input ended before the target index, so the total char count is returned.
        return charIndex;
    }

    /**
     * Appends byteCount bytes of the ByteString's backing data, starting at offset, to buffer.
     */
    public static final void copyTo(ByteString byteString, Buffer buffer, int offset, int byteCount) {
        Intrinsics.checkNotNullParameter(byteString, "<this>");
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        buffer.write(byteString.getData$okio(), offset, byteCount);
    }

    private static final int parseHexDigit(char c) {
        // ':' and 'g' or 'G' are the characters right after '9' and 'f' or 'F', so each range is
        // inclusive of its last digit; for example, 'B' gives 1 + 10 = 11.
        if ('0' <= c && c < ':') {
            return c - '0';
        } else if ('a' <= c && c < 'g') {
            return (c - 'a') + 10;
        } else {
            if ('A' <= c && c < 'G') {
                return (c - 'A') + 10;
            }
            throw new IllegalArgumentException("Unexpected hex digit: " + c);
        }
    }

    /**
     * Returns the stored array itself, so a write to it is seen by every caller.
     */
    public static final char[] getHexDigitChars() {
        return HEX_DIGIT_CHARS;
    }
}
