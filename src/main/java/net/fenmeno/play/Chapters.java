/*
 * Reads chapter start times and titles from a media file through a seekable channel, picking an
 * EBML walk or an ISO box walk from the first four bytes. read returns an empty list for files
 * under 16 bytes or when any exception is thrown. The MP4 path descends moov, udta and chpl with
 * findBox and decodes the chpl payload. The MKV path finds a Segment, then its Chapters child, and
 * keeps the atoms of the first edition that yields any. Every read goes through readAt, which
 * moves the channel's position, and at then maps a playback time onto the list.
 */
package net.fenmeno.play;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Minimal chapter reader: ISO/Nero {@code chpl} for M4V/MP4, and EBML ChapterAtoms
 *  for MKV/WEBM. Times are milliseconds. Pure Java, no native libs. */
final class Chapters {
    /**
     * One chapter: its start in milliseconds and its display title.
     */
    static final class Ch {
        final long ms; final String name;
        Ch(long ms, String name) { this.ms = ms; this.name = name; }
    }

    private Chapters() {}

    static List<Ch> read(SeekableByteChannel ch) {
        try {
            long size = ch.size();
            if (size < 16) return new ArrayList<>();
            byte[] b4 = new byte[4];
            readAt(ch, 0, b4);
            // These four bytes are the EBML magic that opens Matroska and WebM files; anything
            // else is parsed as ISO BMFF.
            boolean mkv = (b4[0] & 0xFF) == 0x1A && (b4[1] & 0xFF) == 0x45
                    && (b4[2] & 0xFF) == 0xDF && (b4[3] & 0xFF) == 0xA3;
            return mkv ? mkv(ch, size) : mp4(ch, size);
        } catch (Exception e) { return new ArrayList<>(); }
    }

    // ---- MP4 / ISO BMFF : moov > udta > chpl ------------------------------

    private static List<Ch> mp4(SeekableByteChannel ch, long size) throws IOException {
        // Each level is searched only inside its parent's payload, and the first box with a
        // matching type wins.
        long[] moov = findBox(ch, 0, size, "moov");
        if (moov == null) return new ArrayList<>();
        long[] udta = findBox(ch, moov[0], moov[1], "udta");
        if (udta == null) return new ArrayList<>();
        long[] chpl = findBox(ch, udta[0], udta[1], "chpl");
        if (chpl == null) return new ArrayList<>();

        // The payload is capped at 1 MiB; for a larger box the loop ends when the remaining-bytes
        // checks fail.
        byte[] data = new byte[(int) Math.min(chpl[1] - chpl[0],
                1024 * 1024)];
        readAt(ch, chpl[0], data);
        ByteBuffer b = ByteBuffer.wrap(data);
        List<Ch> out = new ArrayList<>();
        int version = b.get() & 0xFF;
        ((Buffer) b).position(4);            // version + 3 flag bytes
        if (version != 0) b.getInt();        // Nero v1 timestamp prefix
        int n = b.get() & 0xFF;
        // At least 9 bytes must remain for the 8-byte start and the length byte; the count is one
        // byte, so at most 255 chapters are read.
        for (int i = 0; i < n && b.remaining() >= 9; i++) {
            long start = b.getLong();        // 100-ns units
            int len = b.get() & 0xFF;
            if (b.remaining() < len) break;
            byte[] s = new byte[len];
            b.get(s);
            // 100-ns units divide by 10,000 to give ms, e.g. 600,000,000 becomes 60,000 ms.
            out.add(new Ch(start / 10_000L, new String(s, StandardCharsets.UTF_8)));
        }
        return out;
    }

    /**
     * Walks sibling boxes in [start, end) and returns {payloadStart, payloadEnd clipped to end},
     * or null; e.g. a header 00 00 00 10 "udta" at 100 gives {108, 116}.
     */
    private static long[] findBox(SeekableByteChannel ch, long start, long end, String want)
            throws IOException {
        byte[] h = new byte[16];
        long pos = start;
        while (pos + 8 <= end) {
            readAt(ch, pos, h, 8);
            long size = (h[0] & 0xFFL) << 24 | (h[1] & 0xFFL) << 16 | (h[2] & 0xFFL) << 8 | h[3] & 0xFFL;
            String type = new String(h, 4, 4, StandardCharsets.ISO_8859_1);
            int hdr = 8;
            // A size of 1 means a 64-bit size follows the type, making the header 16 bytes; a size
            // of 0 means the box runs to end.
            if (size == 1) { readAt(ch, pos + 8, h, 8); size = ByteBuffer.wrap(h, 0, 8).getLong(); hdr = 16; }
            else if (size == 0) size = end - pos;
            // A size smaller than its own header would stop pos from advancing, so the walk gives
            // up instead.
            if (size < hdr) return null;
            if (type.equals(want)) return new long[]{pos + hdr, Math.min(pos + size, end)};
            pos += size;
        }
        return null;
    }

    // ---- MKV / EBML : Segment > Chapters > EditionEntry > ChapterAtom -----

    private static final long SEGMENT = 0x18538067, CHAPTERS = 0x1043A770, CLUSTER = 0x1F43B675,
            EDITION = 0x45B9, ATOM = 0xB6, START = 0x91, DISPLAY = 0x80, STRING = 0x85;

    /** Parse the first element header at {@code pos}: {id, headerStart, dataStart, dataEnd(-1=unknown)}.
     *  Positions are in absolute channel offsets (no shared buffer to corrupt). */
    private static long[] elem(SeekableByteChannel ch, long pos) throws IOException {
        byte[] hdr = new byte[12];           // max 4 id + 8 size
        int got = readAt(ch, pos, hdr, 12);
        if (got < 2) return null;
        // For a byte held in an int, leading zeros minus 23 is the bit position of the length
        // marker; e.g. 0x1A has 27 leading zeros, giving length 4, and 0xB6 gives 1. A zero byte
        // gives 9 and is rejected.
        int idLen = Integer.numberOfLeadingZeros(hdr[0] & 0xFF) - 23;
        if (idLen < 1 || idLen > 4) return null;
        long id = 0;
        for (int i = 0; i < idLen; i++) id = (id << 8) | (hdr[i] & 0xFF);
        int sb = hdr[idLen] & 0xFF;
        int szLen = Integer.numberOfLeadingZeros(sb) - 23;
        if (szLen < 1 || szLen > 8 || idLen + szLen > got) return null;
        // The marker bit is masked off; an all-ones value, e.g. 0x7F for a 1-byte size, means
        // unknown size.
        long size = sb & (0xFF >> szLen);
        boolean unknown = (size == (0xFF >> szLen));
        for (int i = 1; i < szLen; i++) { size = (size << 8) | (hdr[idLen + i] & 0xFF);
            // Unknown size holds only if every following size byte is also 0xFF.
            if ((hdr[idLen + i] & 0xFF) != 0xFF) unknown = false; }
        long dataStart = pos + idLen + szLen;
        long dataEnd = unknown ? -1 : dataStart + size;
        return new long[]{id, pos, dataStart, dataEnd};
    }

    private static List<Ch> mkv(SeekableByteChannel ch, long size) throws IOException {
        List<Ch> out = new ArrayList<>();
        long pos = 0;
        while (pos < size) {
            long[] seg = elem(ch, pos);
            if (seg == null) break;
            if (seg[0] == SEGMENT) {
                long cur = seg[2];
                // An unknown-size Segment is taken to run to the end of the channel.
                long segEnd = seg[3] < 0 ? size : Math.min(seg[3], size);
                int skips = 0;
                while (cur < segEnd) {
                    long[] e = elem(ch, cur);
                    // Without a known end the next sibling cannot be located, so the scan stops.
                    if (e == null || e[3] < 0) break;   // unknown-size child -> give up
                    if (e[0] == CHAPTERS) {
                        readChapters(ch, e[2], e[3], out);
                        return out;
                    }
                    // Only Cluster elements count toward the 4000 limit.
                    if (e[0] == CLUSTER && ++skips > 4000) return out; // not present, bail early
                    cur = e[3];
                }
                return out;
            }
            // Non-Segment top-level elements are skipped by their size; an unknown size ends the
            // loop.
            pos = seg[3];
            if (pos < 0) break;
        }
        return out;
    }

    private static void readChapters(SeekableByteChannel ch, long from, long to, List<Ch> out)
            throws IOException {
        long cur = from;
        while (cur < to) {
            long[] e = elem(ch, cur);
            if (e == null || e[3] < 0) break;
            if (e[0] == EDITION) {
                long c = e[2];
                while (c < e[3]) {
                    long[] a = elem(ch, c);
                    if (a == null || a[3] < 0) break;
                    if (a[0] == ATOM) readAtom(ch, a[2], a[3], out);
                    c = a[3];
                }
                // An edition that produced no chapters does not end the scan, so the next edition
                // is tried.
                if (!out.isEmpty()) return;   // first edition
            }
            cur = e[3];
        }
    }

    private static void readAtom(SeekableByteChannel ch, long from, long to, List<Ch> out)
            throws IOException {
        long start = -1; String name = null;
        long cur = from;
        while (cur < to) {
            long[] e = elem(ch, cur);
            if (e == null || e[3] < 0) break;
            if (e[0] == START) {
                // The value is divided by 1,000,000 below to give ms, so it is read as
                // nanoseconds.
                start = uint(ch, e[2], (int) (e[3] - e[2]));
            } else if (e[0] == DISPLAY && name == null) {
                long c = e[2];
                while (c < e[3]) {
                    long[] d = elem(ch, c);
                    if (d == null || d[3] < 0) break;
                    if (d[0] == STRING) {
                        // Titles are capped at 4096 bytes, and only the first string of the first
                        // display element is kept.
                        byte[] s = new byte[(int) Math.min(d[3] - d[2], 4096)];
                        readAt(ch, d[2], s);
                        name = new String(s, StandardCharsets.UTF_8).trim();
                        break;
                    }
                    c = d[3];
                }
            }
            cur = e[3];
        }
        // An atom without a start is dropped. An empty or missing title becomes "Chapter N" from
        // its place in the list, and 90,000,000,000 ns becomes 90,000 ms.
        if (start >= 0) out.add(new Ch(start / 1_000_000L, (name == null || name.isEmpty())
                ? "Chapter " + (out.size() + 1) : name));
    }

    // ---- helpers -----------------------------------------------------------

    private static long uint(SeekableByteChannel ch, long at, int len) throws IOException {
        // Reads big-endian; lengths over 8 use only the first 8 bytes, and a length of 0 gives 0.
        byte[] b = new byte[Math.min(len, 8)];
        readAt(ch, at, b);
        long v = 0;
        for (byte x : b) v = (v << 8) | (x & 0xFF);
        return v;
    }

    private static void readAt(SeekableByteChannel ch, long pos, byte[] into) throws IOException {
        readAt(ch, pos, into, into.length);
    }

    /** @return the number of bytes actually read (may be short near EOF). */
    private static int readAt(SeekableByteChannel ch, long pos, byte[] into, int len) throws IOException {
        // Loops until len bytes are read or read returns -1, which leaves the rest of the array
        // untouched.
        ch.position(pos);
        int got = 0;
        ByteBuffer bb = ByteBuffer.wrap(into, 0, len);
        while (bb.hasRemaining()) {
            int r = ch.read(bb);
            if (r < 0) break;
            got += r;
        }
        return got;
    }

    /** Index of the last chapter starting at or before {@code posMs} + 300 ms, or -1
     *  if there is none. */
    static int at(List<Ch> chapters, long posMs) {
        // Scans the whole list without an early exit. For starts 0, 60000 and 120000 and posMs
        // 59800, 60100 reaches 60000, giving index 1; an empty list gives -1.
        int idx = -1;
        for (int i = 0; i < chapters.size(); i++)
            if (chapters.get(i).ms <= posMs + 300) idx = i;
        return idx;
    }
}
