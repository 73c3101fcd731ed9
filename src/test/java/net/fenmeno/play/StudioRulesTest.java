package net.fenmeno.play;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The Studio's CPU rules: shape masks, blend and mask keys, split-screen and blur-fill mapping, .cube files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudioRulesTest {

    @Test public void shapeMaskCutsAPictureToItsShape() {
        Bitmap b = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        assertSame(b, ShapeMask.apply(b, "", true));
        assertSame(b, ShapeMask.apply(b, "blob", false));

        // A circle of the short side, centred: corners and the far left are cut, the middle is kept.
        Bitmap c = ShapeMask.apply(b, "circle", false);
        assertEquals(Color.RED, c.getPixel(10, 5));
        assertEquals(Color.RED, c.getPixel(5, 5));
        assertEquals(0, Color.alpha(c.getPixel(0, 0)));
        assertEquals(0, Color.alpha(c.getPixel(2, 5)));
        assertEquals(Color.RED, b.getPixel(0, 0));
        // The soft edge fades the pixels near the edge, not those well inside.
        Bitmap s = ShapeMask.apply(b, "circle", true);
        int edge = Color.alpha(s.getPixel(5, 5));
        assertTrue(edge > 0 && edge < 255);
        assertEquals(Color.RED, s.getPixel(10, 5));

        // Rounded corners keep the edges' middles; the diamond cuts them except at its points.
        Bitmap r = ShapeMask.apply(b, "rounded", false);
        assertEquals(0, Color.alpha(r.getPixel(0, 0)));
        assertEquals(255, Color.alpha(r.getPixel(10, 0)));
        assertEquals(255, Color.alpha(r.getPixel(0, 5)));
        Bitmap d = ShapeMask.apply(b, "diamond", false);
        assertEquals(0, Color.alpha(d.getPixel(4, 1)));
        assertEquals(255, Color.alpha(d.getPixel(1, 5)));
    }

    @Test public void blendAndMaskKeys() {
        assertEquals(ShapeMask.MASKS.length, ShapeMask.NAMES.length);
        assertEquals(PipBlend.BLENDS.length, PipBlend.NAMES.length);
        for (int i = 0; i < ShapeMask.MASKS.length; i++) assertEquals(i, ShapeMask.index(ShapeMask.MASKS[i]));
        for (int i = 0; i < PipBlend.BLENDS.length; i++) assertEquals(i, PipBlend.mode(PipBlend.BLENDS[i]));
        assertEquals(0, ShapeMask.index(null));
        assertEquals(0, ShapeMask.index("Circle"));
        assertEquals(0, PipBlend.mode(null));
        assertEquals(0, PipBlend.mode("dissolve"));
    }

    @Test public void splitPlaceKeepsTheMiddleOfTheSourceInTheMainHalf() {
        // Side 0 keeps the top half (y-up), 1 the bottom, 2 the left, 3 the right; the rest is black.
        assertNull(SplitPlace.map(0, 0.3f, 0.2f));
        assertArrayEquals(new float[]{0.3f, 0.5f}, SplitPlace.map(0, 0.3f, 0.75f), 1e-6f);
        assertNull(SplitPlace.map(1, 0.3f, 0.5f));
        assertArrayEquals(new float[]{0.3f, 0.25f}, SplitPlace.map(1, 0.3f, 0f), 1e-6f);
        assertNull(SplitPlace.map(2, 0.5f, 0.4f));
        assertArrayEquals(new float[]{0.5f, 0.4f}, SplitPlace.map(2, 0.25f, 0.4f), 1e-6f);
        assertNull(SplitPlace.map(3, 0.49f, 0.4f));
        assertArrayEquals(new float[]{0.75f, 0.4f}, SplitPlace.map(3, 1f, 0.4f), 1e-6f);
        assertArrayEquals(new float[]{0.1f, 0.9f}, SplitPlace.map(-1, 0.1f, 0.9f), 1e-6f);
        // An inset on top leaves the main clip the bottom half, opposite the inset's anchor.
        assertEquals(1, SplitPlace.mainSide("top"));
        assertEquals(0.5f, SplitPlace.anchor("top")[1], 0f);
        assertNull(SplitPlace.map(SplitPlace.mainSide("top"), 0.5f, 0.75f));
        assertEquals(-1, SplitPlace.mainSide(""));
    }

    @Test public void blurFillFitsSharpAndCoversBlurred() {
        assertArrayEquals(new float[]{1f, 0.31640625f, 3.1604939f, 1f}, BlurFill.rects(1920, 1080, 1080, 1920), 1e-5f);
        assertArrayEquals(new float[]{0.31640625f, 1f, 1f, 3.1604939f}, BlurFill.rects(1080, 1920, 1920, 1080), 1e-5f);
        assertArrayEquals(new float[]{1f, 1f, 1f, 1f}, BlurFill.rects(1280, 720, 1920, 1080), 1e-6f);
    }

    static String lutError(String text) {
        try {
            StudioLut.parse(new StringReader(text));
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    @Test public void lutParsesA3dCubeAndRefusesOthers() throws IOException {
        String good = "TITLE \"x\"\n# comment\nLUT_3D_SIZE 2\nDOMAIN_MAX 1 1 2\n"
                + "0 0 0\n1 0 0\n0 1 0\n1 1 0\n0 0 1\n0.5 1.5 2\n0 1 1\n-0.2 1 2\n9 9 9\n";
        int[][][] lut = StudioLut.parse(new StringReader(good));
        // Red runs fastest: entry 1 is r=1, entry 2 is g=1, entry 5 is r=1 b=1.
        assertEquals(0xFFFF0000, lut[1][0][0]);
        assertEquals(0xFF00FF00, lut[0][1][0]);
        assertEquals(0xFF000080, lut[0][0][1]);
        // 0.5 → 128, 1.5 clamps to 255, 2 of the blue domain 0..2 is 255.
        assertEquals(0xFF80FFFF, lut[1][0][1]);
        assertEquals(0xFF00FFFF, lut[1][1][1]);
        assertTrue(lutError("LUT_1D_SIZE 4\n0 0 0\n").contains("1D"));
        assertEquals("LUT_3D_SIZE missing", lutError("0 0 0\nLUT_3D_SIZE 2\n"));
        assertEquals("the LUT file is incomplete (7 of 8 entries)",
                lutError("LUT_3D_SIZE 2\n0 0 0\n1 0 0\n0 1 0\n1 1 0\n0 0 1\n1 0 1\n0 1 1\n"));
        assertTrue(lutError("# nothing\n").startsWith("the LUT file is incomplete"));
        assertEquals("LUT size 1 not supported", lutError("LUT_3D_SIZE 1\n"));
    }
}
