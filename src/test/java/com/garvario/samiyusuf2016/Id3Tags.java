package com.garvario.samiyusuf2016;

import android.media.MediaMetadataRetriever;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Stands in for the device's tag reading under Robolectric, whose MediaMetadataRetriever only
 * returns metadata registered for a data source: reads the ID3v2 tag of a file's bytes.
 */
final class Id3Tags {
    private static final Map<String, Integer> KEYS = new HashMap<>();
    private static final Charset[] ENCODINGS = { StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8 };

    static {
        KEYS.put("TIT2", MediaMetadataRetriever.METADATA_KEY_TITLE);
        KEYS.put("TPE1", MediaMetadataRetriever.METADATA_KEY_ARTIST);
        KEYS.put("TALB", MediaMetadataRetriever.METADATA_KEY_ALBUM);
        KEYS.put("TYER", MediaMetadataRetriever.METADATA_KEY_YEAR);
        KEYS.put("TCON", MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    /** Registers the tags of the ID3v2 tag at the start of file for source (URL sources: DataSource.toDataSource(url)). */
    static void register(DataSource source, byte[] file) {
        if (file.length < 10 || file[0] != 'I' || file[1] != 'D' || file[2] != '3') {
            return;
        }
        int end = Math.min(file.length, 10 + size(file, 6, true));
        int i = 10;
        while (i + 10 <= end && file[i] != 0) {
            int size = size(file, i + 4, file[3] == 4);
            if (size < 1 || i + 10 + size > end) {
                return;
            }
            Integer key = KEYS.get(new String(file, i, 4, StandardCharsets.ISO_8859_1));
            if (key != null) {
                String text = new String(file, i + 11, size - 1, ENCODINGS[file[i + 10] & 3]);
                ShadowMediaMetadataRetriever.addMetadata(source, key, text.replaceAll("\u0000+$", ""));
            }
            i += 10 + size;
        }
    }

    /**
     * File descriptor sources (MetadataLoadTask on an asset) are keyed by the descriptor object, so
     * they are read when set: installs a transform that registers the tag at the descriptor's offset
     * under Robolectric's default key. Robolectric resets it between tests.
     */
    static void readTagsOnOpen() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = fd.toString() + offset;
            try {
                // Positional reads leave the descriptor's position alone; the stream is not closed
                // as that would close the descriptor.
                FileInputStream in = new FileInputStream(fd);
                ByteBuffer header = ByteBuffer.allocate(10);
                in.getChannel().read(header, offset);
                ByteBuffer file = ByteBuffer.allocate(10 + size(header.array(), 6, true));
                in.getChannel().read(file, offset);
                register(DataSource.toDataSource(key), file.array());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return key;
        });
    }

    // Big-endian size of 4 bytes; synchsafe (7 bits a byte) in tag headers and ID3v2.4 frames.
    private static int size(byte[] b, int at, boolean synchsafe) {
        int bits = synchsafe ? 7 : 8;
        int size = 0;
        for (int i = at; i < at + 4; i++) {
            size = (size << bits) | (b[i] & (synchsafe ? 0x7f : 0xff));
        }
        return size;
    }
}
