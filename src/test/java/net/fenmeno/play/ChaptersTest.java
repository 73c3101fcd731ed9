/*
 * Builds tiny MP4 and Matroska files byte by byte, writes each to a temp file and checks the
 * chapters that Chapters.read finds through a FileChannel, then checks the Chapters.at lookup. The
 * cat, box, chpl and mp4 helpers nest ISO boxes; el, atom and mkv nest EBML elements the same way.
 * The read helper is the one way into the code under test, and it turns each chapter into a "ms
 * name" string so whole lists can be compared.
 */
package net.fenmeno.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.Test;

public class ChaptersTest {
    /**
     * Joins the arrays in order; ByteArrayOutputStream.write on an array never throws, so no
     * exception handling is needed.
     */
    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    /** An ISO box: 32-bit size, type, payload. */
    static byte[] box(String type, byte[]... payload) {
        byte[] p = cat(payload);
        // The size counts the 8 header bytes plus the payload, so box("ftyp", "isom") is 12 bytes
        // long; ISO-8859-1 writes each type character as exactly one byte.
        return cat(ByteBuffer.allocate(4).putInt(8 + p.length).array(), type.getBytes(StandardCharsets.ISO_8859_1), p);
    }

    /** A chpl box of the given version; the entries are start ms, title pairs. */
    static byte[] chpl(int version, Object... entries) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // A version byte, then three zero flag bytes.
        o.write(version); o.write(0); o.write(0); o.write(0);
        // Any non-zero version gets four zero bytes before the count, which is the "4 extra bytes"
        // the first test relies on.
        if (version != 0) o.writeBytes(new byte[4]);
        // The count is a single byte, written as half the number of arguments.
        o.write(entries.length / 2);
        for (int i = 0; i < entries.length; i += 2) {
            byte[] t = ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8);
            // The start is a 64-bit big-endian value in 100 ns units, so 60_000 ms is written as
            // 600_000_000.
            o.writeBytes(ByteBuffer.allocate(8).putLong((Long) entries[i] * 10_000L).array());
            // The title length is one byte and counts UTF-8 bytes, so "Café" is written as 5
            // bytes.
            o.write(t.length); o.writeBytes(t);
        }
        return box("chpl", o.toByteArray());
    }

    /** An MP4 whose moov > udta > chpl holds these chapters. */
    static byte[] mp4(Object... entries) {
        // The 20-byte trak sits in front of udta, so the reader has to step over a sibling box;
        // the chpl box is always version 1 here.
        return cat(box("ftyp", "isom".getBytes()), box("moov", box("trak", new byte[20]), box("udta", chpl(1, entries))));
    }

    /** An EBML element: its id as written, a one- or two-byte size, the data. */
    static byte[] el(long id, byte[]... data) {
        byte[] d = cat(data);
        // The id is written without its leading zero bytes, so 0x1A45DFA3 takes four bytes and
        // 0xB6 takes one.
        byte[] idb = ByteBuffer.allocate(8).putLong(id).array();
        int lead = 0;
        while (idb[lead] == 0) lead++;
        // Lengths below 127 use one byte with the 0x80 marker, so 3 bytes of data gives 0x83. A
        // length of 127 would make 0xFF, the all-ones value that the second Matroska test writes
        // by hand as an unknown size. Longer data uses the two-byte 0x40 form.
        byte[] size = d.length < 127 ? new byte[]{(byte) (0x80 | d.length)}
                : new byte[]{(byte) (0x40 | d.length >> 8), (byte) d.length};
        return cat(Arrays.copyOfRange(idb, lead, 8), size, d);
    }

    static byte[] atom(long ms, String name) {
        // A chapter atom whose start is in nanoseconds (90_000 ms becomes 90_000_000_000), with a
        // display element holding "eng" and the UTF-8 name.
        return el(0xB6, el(0x91, ByteBuffer.allocate(8).putLong(ms * 1_000_000L).array()),
                el(0x80, el(0x437C, "eng".getBytes()), el(0x85, name.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * The header holds the string "matroska"; every mkv file and the hand-built files start with
     * it.
     */
    static final byte[] EBML = el(0x1A45DFA3, el(0x4282, "matroska".getBytes()));

    /** A Matroska file: EBML header, then a Segment holding a cluster and these Chapters. */
    static byte[] mkv(byte[]... editions) {
        // The 30-byte cluster comes before the chapters, so the reader has to skip it to reach
        // them.
        return cat(EBML, el(0x18538067, el(0x1F43B675, new byte[30]), el(0x1043A770, editions)));
    }

    static List<String> read(byte[] file) throws Exception {
        // The file goes to disk because Chapters.read takes a FileChannel, not a byte array.
        File f = File.createTempFile("chapters", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), file);
        List<String> out = new ArrayList<>();
        try (FileChannel ch = FileChannel.open(f.toPath())) {
            for (Chapters.Ch c : Chapters.read(ch)) out.add(c.ms + " " + c.name);
        }
        return out;
    }

    @Test public void mp4ChplBoxesAreFoundAndRead() throws Exception {
        // Nero v1 (4 extra bytes), beside other boxes, with a UTF-8 title.
        assertEquals(Arrays.asList("0 Intro", "60000 Café", "90000 End"),
                read(mp4(0L, "Intro", 60_000L, "Café", 90_000L, "End")));
        // Version 0 has no prefix; a 64-bit "free" box before moov is skipped by its large size.
        byte[] large = cat(ByteBuffer.allocate(16).putInt(1).put("free".getBytes()).putLong(24).array(), new byte[8]);
        // A size field of 1 means a 64-bit size follows; 24 covers the 16 header bytes plus 8 zero
        // bytes, so the reader has to jump 24 bytes to land on moov.
        assertEquals(List.of("1500 Only"), read(cat(large, box("moov", box("udta", chpl(0, 1500L, "Only"))))));
        // A title cut short by the box's end ends the list after the whole entries.
        byte[] cut = mp4(0L, "One", 5_000L, "Two");
        // Dropping the last two bytes cuts into the title "Two", while every box size still claims
        // the full length, so the end of the file is what bounds the data.
        assertEquals(List.of("0 One"), read(Arrays.copyOf(cut, cut.length - 2)));
        // No udta, a box smaller than its header, and a tiny file give nothing.
        assertEquals(List.of(), read(cat(box("moov", box("trak", new byte[12])), new byte[8])));
        // The size 4 is smaller than the 8-byte header it sits in.
        assertEquals(List.of(), read(cat(new byte[]{0, 0, 0, 4}, "moov".getBytes(), new byte[16])));
        // Four bytes are too few for even one box header.
        assertEquals(List.of(), read("tiny".getBytes()));
    }

    @Test public void matroskaChaptersComeFromTheFirstEditionThatHasAny() throws Exception {
        // An edition with no atoms in it, so it gives no chapters and the search moves on.
        byte[] empty = el(0x45B9, el(0x45BC, new byte[]{1}));
        // An atom with a start of 23 s and no display element; it comes out named "Chapter 2"
        // because it is the second chapter.
        byte[] untitled = el(0xB6, el(0x91, ByteBuffer.allocate(8).putLong(23_000_000_000L).array()));
        // An atom with a name but no start time; it is dropped from the result.
        byte[] noStart = el(0xB6, el(0x80, el(0x85, "Lost".getBytes())));
        // The name " Opening\0" is expected back as "Opening", so the leading space and the NUL
        // are trimmed.
        byte[] first = el(0x45B9, atom(0, " Opening\0"), untitled, noStart, atom(90_000, "Credits"));
        byte[] second = el(0x45B9, atom(1_000, "Other cut"));
        // The second edition is ignored because the first one already gave chapters.
        assertEquals(Arrays.asList("0 Opening", "23000 Chapter 2", "90000 Credits"), read(mkv(empty, first, second)));
        // A Segment of unknown size is bounded by the file; an unknown-size child ends the search.
        byte[] unknownSize = {0x18, 0x53, (byte) 0x80, 0x67, (byte) 0xFF};
        // Without a Segment size, the chapters are still found by reading to the end of the file.
        assertEquals(3, read(cat(EBML, unknownSize, el(0x1F43B675, new byte[30]), el(0x1043A770, first))).size());
        byte[] unknownCluster = {0x1F, 0x43, (byte) 0xB6, 0x75, (byte) 0xFF};
        // A cluster of unknown size can't be stepped over, so the chapters after it are never
        // reached.
        assertEquals(List.of(), read(cat(EBML, unknownSize, unknownCluster, el(0x1043A770, first))));
    }

    @Test public void atFindsTheChapterUnderThePlayheadWithSlack() {
        List<Chapters.Ch> ch = Arrays.asList(new Chapters.Ch(5_000, "a"), new Chapters.Ch(60_000, "b"));
        // There are 300 ms of slack, so a chapter starting at 5_000 counts from 4_700: 4_699 is
        // before any chapter (-1), and 59_700 already counts as the second chapter.
        assertArrayEquals(new int[]{-1, 0, 0, 1}, IntStream.of(4_699, 4_700, 59_699, 59_700).map(t -> Chapters.at(ch, t)).toArray());
        // An empty list gives -1.
        assertEquals(-1, Chapters.at(new ArrayList<>(), 10_000));
    }
}
