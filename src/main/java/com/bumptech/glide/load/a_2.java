/*
 * Finds an image's type or orientation by asking each ImageHeaderParser in list order and
 * returning the first answer that is not the unknown value. Each public method adapts one source
 * into a TypeReader or OrientationReader. An InputStream is marked once and reset after each
 * parser. A ByteBuffer is handed to each parser as is. A ParcelFileDescriptorRewinder gets a
 * freshly opened, rewound stream for each parser. The two private loops share the search rule, so
 * the source types differ only in how one parser reads its bytes.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

public final class a_2 {

    /**
     * Lets getOrientationInternal run the same loop whether each attempt reads a shared marked
     * stream or a freshly opened descriptor stream.
     */
    private interface OrientationReader {

        int getOrientation(ImageHeaderParser parser) throws IOException;
    }

    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers,
                                         final InputStream is, final ArrayPool byteArrayPool) throws IOException {
        // A null stream answers UNKNOWN at once and no parser is consulted.
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        // A stream that cannot mark is wrapped in a RecyclableBufferedInputStream, which takes its
        // buffer from byteArrayPool, so that reset() below can return to the start.
        final InputStream finalIs = !is.markSupported() ? new RecyclableBufferedInputStream(is, byteArrayPool) : is;
        // The limit is 5 * 1024 * 1024 = 5,242,880 bytes. Under the InputStream contract, reset()
        // is only guaranteed to work if a parser reads no more than that many bytes.
        finalIs.mark(5 * 1024 * 1024);

        return getTypeInternal(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(finalIs);
                } finally {
                    // The reset sits in finally so the next parser starts at the marked position
                    // even if this one throws. The exception still propagates and ends the search.
                    finalIs.reset();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, final ByteBuffer buffer)
            throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        return getTypeInternal(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                // Every parser receives the same buffer object, and its position is not restored
                // here between parsers.
                return parser.getType(buffer);
            }
        });
    }

    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers,
                                         final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, final ArrayPool byteArrayPool)
            throws IOException {
        // Every parser gets its own newly opened stream. rewindAndGet() is called before opening and
        // again in finally, after the stream is closed.
        return getTypeInternal(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                InputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(
                            new FileInputStream(parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()),
                            byteArrayPool);
                    // The stream is opened on the descriptor the rewinder just reset, so every
                    // parser reads from the start, regardless of what earlier parsers consumed.
                    return parser.getType(is);
                } finally {
                    // A failure to close is swallowed, so it cannot replace the parser's result or
                    // its exception.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            // Ignored.
                        }
                    }
                    parcelFileDescriptorRewinder.rewindAndGet();
                }
            }
        });
    }

    /**
     * Plays the same role as OrientationReader, for getTypeInternal.
     */
    private interface TypeReader {

        ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException;
    }

    /**
     * Parsers are tried in list order, and the first result other than UNKNOWN wins. With parsers
     * [A, B], where A returns UNKNOWN and B returns a known type T, the method returns T. An empty
     * list, or one where every parser returns UNKNOWN, gives UNKNOWN.
     */
    private static ImageHeaderParser.ImageType getTypeInternal(List<ImageHeaderParser> parsers, TypeReader reader) throws IOException {
        final int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            // An IOException from any reader ends the loop at once, so later parsers are never
            // tried.
            final ImageHeaderParser.ImageType type = reader.getType(parser);
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }

        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Same approach as getType, but for orientation. The pool is also handed to each parser.
     */
    public static int getOrientation(List<ImageHeaderParser> parsers, final InputStream is, final ArrayPool byteArrayPool)
            throws IOException {
        if (is == null) {
            // A null stream yields UNKNOWN_ORIENTATION without touching any parser.
            return ImageHeaderParser.UNKNOWN_ORIENTATION;
        }
        // As in getType, a stream without mark support is wrapped so that each parser can be
        // followed by a reset to the start.
        final InputStream finalIs = !is.markSupported() ? new RecyclableBufferedInputStream(is, byteArrayPool) : is;
        finalIs.mark(5 * 1024 * 1024);

        return getOrientationInternal(parsers, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(finalIs, byteArrayPool);
                } finally {
                    finalIs.reset();
                }
            }
        });
    }

    public static int getOrientation(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder,
                                     final ArrayPool byteArrayPool)
            throws IOException {
        return getOrientationInternal(parsers, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser parser) throws IOException {
                InputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(
                            new FileInputStream(parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()),
                            byteArrayPool);
                    return parser.getOrientation(is, byteArrayPool);
                } finally {
                    if (is != null) {
                        try {
                             is.close();
                        } catch (IOException e) {
                             // Ignored.
                        }
                    }
                    // The descriptor is rewound after the stream is closed, leaving it at the
                    // start for the next parser or for the caller.
                    parcelFileDescriptorRewinder.rewindAndGet();
                }
            }
        });
    }

    /**
     * Uses the same first-match rule as getTypeInternal. UNKNOWN_ORIENTATION is the only value
     * treated as "no answer", so any other int a parser returns stops the search.
     */
    private static int getOrientationInternal(List<ImageHeaderParser> parsers, OrientationReader reader) throws IOException {
        final int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            final int orientation = reader.getOrientation(parser);
            if (orientation != ImageHeaderParser.UNKNOWN_ORIENTATION) {
                return orientation;
            }
        }

        return ImageHeaderParser.UNKNOWN_ORIENTATION;
    }
}
