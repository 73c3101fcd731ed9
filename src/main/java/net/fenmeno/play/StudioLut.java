/*
 * Reads a 3D colour lookup table in the .cube text format into a cube of packed ARGB colours. One
 * pass over the lines picks up the size and domain keywords and rejects 1D tables. Each numeric
 * data line is stored at the next index in red-fastest order, scaled from the domain to 0–255. The
 * size must be declared before any data and the table must be filled completely, or parse throws
 * IOException.
 */
package net.fenmeno.play;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A .cube 3D LUT reader.
 */
final class StudioLut {

    private StudioLut() {}

    /**
     * Parse a .cube file into lut[r][g][b] of packed ARGB: entries run
     * fastest on the red axis, then green, then blue. 1D files are rejected;
     * values are mapped from the domain to 0..255 and clamped.
     */
    static int[][][] parse(Reader in) throws IOException {
        BufferedReader br = new BufferedReader(in);
        int n = 0, k = 0;
        float[] lo = {0, 0, 0}, hi = {1, 1, 1};
        int[][][] lut = null;
        for (String line; (line = br.readLine()) != null; ) {
            line = line.trim();
            // Blank lines, comments and TITLE lines are skipped.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("TITLE")) continue;
            String[] t = line.split("\\s+");
            if (t[0].equals("LUT_3D_SIZE")) {
                n = Integer.parseInt(t[1]);
                if (n < 2 || n > 128)
                    throw new IOException("LUT size " + n + " not supported");
                lut = new int[n][n][n];
            } else if (t[0].equals("DOMAIN_MIN")) {
                // Without DOMAIN_MIN or DOMAIN_MAX the domain stays 0 to 1 on each channel.
                for (int i = 0; i < 3; i++) lo[i] = Float.parseFloat(t[i + 1]);
            } else if (t[0].equals("DOMAIN_MAX")) {
                for (int i = 0; i < 3; i++) hi[i] = Float.parseFloat(t[i + 1]);
            } else if (t[0].equals("LUT_1D_SIZE")) {
                throw new IOException("1D LUTs aren't supported (use a 3D .cube)");
            } else if (Character.isDigit(t[0].charAt(0)) || t[0].charAt(0) == '-'
                    || t[0].charAt(0) == '.') {
                // A data line starts with a digit, '-' or '.', and is only valid after the size
                // line. Lines with fewer than three values are skipped without using an index.
                if (lut == null) throw new IOException("LUT_3D_SIZE missing");
                if (t.length < 3) continue;
                int[] rgb = new int[3];
                for (int i = 0; i < 3; i++) {
                    float v = Float.parseFloat(t[i]);
                    // Domain → 0..255.
                    float s = (v - lo[i]) / Math.max(1e-6f, hi[i] - lo[i]);
                    // Example: with the default domain, 0.5 gives 127.5, which rounds to 128.
                    // Values outside the domain clamp to 0 or 255.
                    rgb[i] = Math.max(0, Math.min(255, Math.round(s * 255f)));
                }
                // Example: with n = 17 and k = 300, ri = 300 % 17 = 11, gi = (300 / 17) % 17 = 0
                // and bi = 300 / 289 = 1.
                int ri = k % n, gi = (k / n) % n, bi = k / (n * n);
                if (bi >= n) break;                // ignore entries past the table
                // Alpha is always opaque, and red, green and blue each take 8 bits.
                lut[ri][gi][bi] = 0xff000000 | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
                k++;
            }
        }
        // Also catches a file with no LUT_3D_SIZE line, where both n and k stay 0.
        if (lut == null || k < n * n * n)
            throw new IOException("the LUT file is incomplete (" + k + " of "
                    + (n * n * n) + " entries)");
        return lut;
    }

}
