package net.fenmeno.play;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** SMB shares through smbj. One client, connection, session and share per saved server, kept
 *  until {@link #forget}. Paths are relative to the share, with backslashes ("" = its top). */
final class Smb {

    /** One name in a folder listing. */
    static final class Entry {
        final String name; final boolean dir;
        Entry(String name, boolean dir) { this.name = name; this.dir = dir; }
    }

    private static final class Conn {
        final SMBClient client; final DiskShare share;
        Conn(SMBClient client, DiskShare share) { this.client = client; this.share = share; }
    }

    private static final Map<String, Conn> open = new HashMap<>();

    private Smb() {}

    /** The folder's entries in the server's order, without "." and "..". */
    static List<Entry> list(SmbStore.Server s, String dir) throws IOException {
        List<Entry> out = new ArrayList<>();
        for (FileIdBothDirectoryInformation i : share(s).list(dir)) {
            String n = i.getFileName();
            if (n.equals(".") || n.equals("..")) continue;
            out.add(new Entry(n, EnumWithValue.EnumUtils.isSet(i.getFileAttributes(),
                    FileAttributes.FILE_ATTRIBUTE_DIRECTORY)));
        }
        return out;
    }

    /** The file's first {@code max} bytes, or all of it when shorter. */
    static byte[] readSmall(SmbStore.Server s, String path, int max) throws IOException {
        try (File f = openRead(s, path)) {
            long len = f.getFileInformation().getStandardInformation().getEndOfFile();
            byte[] b = new byte[(int) Math.min(len, max)];
            int got = 0, n;
            while (got < b.length && (n = f.read(b, got, got, b.length - got)) > 0) got += n;
            return got == b.length ? b : Arrays.copyOf(b, got);
        }
    }

    /** Opened for reading, shared with other readers and writers. */
    static File openRead(SmbStore.Server s, String path) throws IOException {
        return share(s).openFile(path, EnumSet.of(AccessMask.GENERIC_READ), null,
                SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
    }

    /** Drops and closes the server's connection; the next call connects afresh. */
    static void forget(String serverId) {
        Conn c;
        synchronized (open) { c = open.remove(serverId); }
        if (c != null) c.client.close();
    }

    private static DiskShare share(SmbStore.Server s) throws IOException {
        synchronized (open) {
            Conn c = open.get(s.id);
            if (c != null && c.share.isConnected()) return c.share;
            if (c != null) c.client.close();
            SMBClient client = new SMBClient();
            try {
                // No user signs in as guest: smbj 0.14's anonymous login fails on SMB 3 servers.
                DiskShare share = (DiskShare) client.connect(s.host, s.port)
                        .authenticate(s.user.isEmpty() ? AuthenticationContext.guest()
                                : new AuthenticationContext(s.user, SmbStore.password(s.id), s.domain))
                        .connectShare(s.share);
                open.put(s.id, new Conn(client, share));
                return share;
            } catch (IOException | RuntimeException e) {
                client.close();
                throw e;
            }
        }
    }
}
