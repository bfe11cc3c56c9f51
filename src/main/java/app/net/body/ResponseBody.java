/*
 * Defines an abstract HTTP response body whose subclasses supply an okio BufferedSource, a content
 * type and a length. byteStream and string both read from that source, and string reads it to the
 * end and then closes it. The nested Companion builds concrete bodies: create writes a byte array
 * into a new okio Buffer and passes it to a. a returns an anonymous subclass that hands back the
 * captured source, type and length on every call. For bodies built by a, the source is the same
 * object each time, so the text can be read only once.
 */
package app.net.body;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import okhttp3.MediaType;
import okhttp3.internal.Util;
import okio.Buffer;
import okio.BufferedSource;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public abstract class ResponseBody implements Closeable {
    /**
     * Holds the factory methods; the null argument selects the marker constructor.
     */
    public static final Companion Companion = new Companion(null);

    public final InputStream byteStream() {
        return source().inputStream();
    }

    @Override
    public void close() {
        // closeQuietly swallows any failure while closing, so close() never throws.
        Util.closeQuietly(source());
    }

    public abstract MediaType contentType();

    public abstract BufferedSource source();

    public abstract long contentLength();

    public final String string() throws IOException {
        BufferedSource bufferedSource = this.source();

        String string;
        try {
            // readBomAsCharset consumes a leading byte-order mark and returns its charset,
            // otherwise charset(); a body typed ISO-8859-1 but starting with a UTF-8 mark is
            // decoded as UTF-8, then readString reads to the end.
            string = bufferedSource.readString(Util.readBomAsCharset(bufferedSource, this.charset()));
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                // Rethrows the read error and closes the source on the way out; closeFinally
                // attaches any close failure to it as suppressed.
                CloseableKt.closeFinally(bufferedSource, e);
            }
        }

        // On success the source is closed too, and a failure while closing propagates to the
        // caller.
        CloseableKt.closeFinally(bufferedSource, null);

        return string;
    }

    private final Charset charset() {
        MediaType mediaType = this.contentType();
        Charset charset;
        if (mediaType != null) {
            charset = mediaType.charset(Charsets.UTF_8);
        } else {
            charset = null;
        }

        // A missing content type or a null charset both fall back to UTF-8.
        return charset != null ? charset : Charsets.UTF_8;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Applies the default content type when bit 0 of the mask is set
        public static ResponseBody c(Companion companion, byte[] content, MediaType mediaType, int mask, Object marker) {
            // Only bit 0 of mask is read and marker is ignored: mask 3 passes null as the type,
            // while mask 2 keeps mediaType.
            return companion.create(content, (mask & 1) != 0 ? null : mediaType);
        }

        public final ResponseBody create(byte[] content, MediaType mediaType) {
            Intrinsics.checkNotNullParameter(content, "<this>");
            // The array length becomes contentLength, so a 5-byte array reports 5.
            return this.a(new Buffer().write(content), mediaType, content.length);
        }

        public final ResponseBody a(BufferedSource source, MediaType contentType, long contentLength) {
            Intrinsics.checkNotNullParameter(source, "<this>");
            // The anonymous body returns the captured arguments unchanged on every call.
            return new ResponseBody() {
                @Override
                public long contentLength() {
                    return contentLength;
                }

                @Override
                public MediaType contentType() {
                    return contentType;
                }

                @Override
                public BufferedSource source() {
                    return source;
                }
            };
        }
    }
}
