package net.fenmeno.play;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Rect;
import android.media.Image;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/** ONNX segmentation in three flavours sharing one run path:
 *  <ul>
 *    <li>ANIME - 1024 long side, aspect kept, centred on a zero-padded
 *        1024x1024 square, input in [0,1].</li>
 *    <li>U2HUMAN - 320x320 stretched, ImageNet mean/std.</li>
 *    <li>MODNET - 512 long side snapped to multiples of 32, (x-0.5)/0.5.</li>
 *  </ul>
 *  The first output is clamped to [0,1]. Per-use session lifetime. */
final class CutModels implements AutoCloseable {
    static final int MODNET = 0, U2HUMAN = 1, ANIME = 2;
    private static final float[] MEAN = {0.485f, 0.456f, 0.406f};
    private static final float[] STD = {0.229f, 0.224f, 0.225f};

    /** Display-space source frame: YUV plane buffers + rotation. */
    static final class Frame {
        final Image img;
        final int rot;        // rotation in degrees: 0, 90, 180, 270
        final int dispW, dispH;
        Frame(Image img, int rot) {
            this.img = img;
            this.rot = rot;
            Rect cr = img.getCropRect();
            boolean swap = rot == 90 || rot == 270;
            // Quarter-turn rotations swap the crop's sides, so a 1920x1080 crop at 90 degrees
            // displays as 1080x1920.
            dispW = swap ? cr.height() : cr.width();
            dispH = swap ? cr.width() : cr.height();
        }
    }

    private final OrtEnvironment env;
    private final OrtSession session;
    private final String inName;
    final int kind;           // MODNET / U2HUMAN / ANIME

    CutModels(Context ctx, int kind, ModelStore.Progress progress, AtomicBoolean cancel) throws Exception {
        this.kind = kind;
        // Any kind other than ANIME or U2HUMAN loads the PERSON model.
        File file = ModelStore.get(ctx,
                kind == ANIME ? ModelStore.ANIME
                        : kind == U2HUMAN ? ModelStore.HUMAN : ModelStore.PERSON,
                progress, cancel);
        env = OrtEnvironment.getEnvironment();
        // The options are native memory of their own, closed once the session is made or failed.
        try (OrtSession.SessionOptions opts = new OrtSession.SessionOptions()) {
            int cores = Runtime.getRuntime().availableProcessors();
            // Uses cores - 1 threads, kept within 2..4: 8 cores give 4, and 2 cores give 2.
            opts.setIntraOpNumThreads(Math.max(2, Math.min(4, cores - 1)));
            opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
            session = env.createSession(file.getAbsolutePath(), opts);
        }
        // The model is fed through its first input only.
        inName = session.getInputNames().iterator().next();
    }

    /** Run for the box corners (fractions of the DISPLAYED frame); returns an
     *  alpha mask of outSize[0] x outSize[1]. */
    float[] run(Frame f, float l, float t, float r, float b, int[] outSize) throws Exception {
        // The box size in display pixels, from which the scale factors below are derived.
        float cw = (r - l) * f.dispW, ch = (b - t) * f.dispH;
        int outW, outH, inW, inH, padX, padY, norm;
        if (kind == ANIME) {
            // 1024 long side, aspect kept, centred on a zero-padded square.
            float s = 1024f / Math.max(cw, ch);
            outW = Math.max(8, Math.round(cw * s));
            outH = Math.max(8, Math.round(ch * s));
            padX = (1024 - outW) / 2;
            padY = (1024 - outH) / 2;
            inW = inH = 1024;
            norm = 0;
        } else if (kind == U2HUMAN) {
            // 320x320 fixed, stretched.
            inW = inH = 320;
            outW = outH = 320;
            padX = padY = 0;
            norm = 2;
        } else {
            // 512 long side, snapped to multiples of 32.
            float s = 512f / Math.max(cw, ch);
            // Example: a 600x400 box gives s = 0.8533. Then 512 and 341.3 round to 16 and 11
            // multiples of 32, giving 512x352.
            outW = Math.max(32, Math.round(cw * s / 32f) * 32);
            outH = Math.max(32, Math.round(ch * s / 32f) * 32);
            inW = outW;
            inH = outH;
            padX = padY = 0;
            norm = 1;
        }
        // A fresh array is all zeros, and those zeros form the ANIME padding.
        float[] tensor = new float[3 * inW * inH];
        sample(f, l, t, r, b, outW, outH, inW, inH, padX, padY, tensor, norm);
        // NCHW layout: batch 1 with three planar channels.
        long[] shape = {1, 3, inH, inW};
        float[] alpha;
        try (OnnxTensor in = OnnxTensor.createTensor(env, FloatBuffer.wrap(tensor), shape);
             OrtSession.Result res = session.run(Collections.singletonMap(inName, in))) {
            // First output, clamped to [0,1].
            float[][][][] a = (float[][][][]) res.get(0).getValue();
            alpha = new float[outW * outH];
            for (int y = 0; y < outH; y++) {
                for (int x = 0; x < outW; x++) {
                    // Reads back only the image area and skips the padding. This needs the output
                    // to share the input's spatial size. Only channel 0 of batch 0 is used.
                    float v = a[0][0][y + padY][x + padX];
                    alpha[y * outW + x] = v < 0 ? 0 : (v > 1 ? 1 : v);
                }
            }
        }
        // outSize is written only after a successful run.
        outSize[0] = outW;
        outSize[1] = outH;
        return alpha;
    }

    /** Nearest-neighbour RGB sample of the display-space box into the NCHW tensor;
     *  x reflects at the frame edges.
     *  norm 0 = [0,1], 1 = (x-0.5)/0.5, 2 = ImageNet ((x - mean)/std). */
    private static void sample(Frame f, float l, float t, float r, float b,
                               int outW, int outH, int inW, int inH, int padX, int padY,
                               float[] data, int norm) {
        Image img = f.img;
        Rect cr = img.getCropRect();
        Image.Plane[] planes = img.getPlanes();
        ByteBuffer yBuf = planes[0].getBuffer(), u = planes[1].getBuffer(),
                v = planes[2].getBuffer();
        int yRow = planes[0].getRowStride(), yPix = planes[0].getPixelStride();
        int uRow = planes[1].getRowStride(), uPix = planes[1].getPixelStride();
        int vRow = planes[2].getRowStride(), vPix = planes[2].getPixelStride();
        int cW = cr.width(), cH = cr.height(), ox = cr.left, oy = cr.top;
        int total = inW * inH;
        for (int py = 0; py < outH; py++) {
            // Samples pixel centres: row py + 0.5 out of outH across the box.
            float dy = t + (b - t) * (py + 0.5f) / outH;
            float fy = f.dispH * dy;
            for (int px = 0; px < outW; px++) {
                float dx = l + (r - l) * (px + 0.5f) / outW;
                float fx = f.dispW * dx;
                // Reflect about 0 and dim-1 (cv2.BORDER_REFLECT_101).
                int nx = (int) Math.floor(fx);
                // Example with dispW 100: fx -1.5 maps to 2, and fx 100.2 maps to 98. The clamp
                // that follows bounds larger overshoots. y is only clamped, never reflected.
                if (nx < 0) nx = -nx;
                else if (nx > f.dispW - 1) nx = 2 * (f.dispW - 1) - nx;
                nx = Math.min(f.dispW - 1, Math.max(0, nx));
                int ny = Math.min(f.dispH - 1, Math.max(0, (int) fy));
                // display -> buffer coordinates
                int bx, by;
                // Maps the display pixel back into the unrotated crop. At 90 degrees, display
                // column nx is read from buffer row cH - 1 - nx.
                switch (f.rot) {
                    case 90: bx = ny; by = cH - 1 - nx; break;
                    case 180: bx = cW - 1 - nx; by = cH - 1 - ny; break;
                    case 270: bx = cW - 1 - ny; by = nx; break;
                    default: bx = nx; by = ny;
                }
                // The crop offset is added after clamping, so reads stay inside the crop
                // rectangle.
                bx = Math.min(cW - 1, Math.max(0, bx)) + ox;
                by = Math.min(cH - 1, Math.max(0, by)) + oy;
                float Y = (yBuf.get(by * yRow + bx * yPix) & 0xFF) - 16f;
                // Chroma indices halve both coordinates, matching 4:2:0 planes.
                float U = (u.get((by >> 1) * uRow + (bx >> 1) * uPix) & 0xFF) - 128f;
                float V = (v.get((by >> 1) * vRow + (bx >> 1) * vPix) & 0xFF) - 128f;
                // BT.601 limited-range to RGB. Results are clamped to [0,255] and scaled to [0,1]
                // before normalisation.
                float yv = Y * 1.164f;
                float re = yv + 1.596f * V;
                float gr = yv - 0.392f * U - 0.813f * V;
                float bl = yv + 2.017f * U;
                re = Math.max(0, Math.min(255, re)) / 255f;
                gr = Math.max(0, Math.min(255, gr)) / 255f;
                bl = Math.max(0, Math.min(255, bl)) / 255f;
                if (norm == 1) {
                    re = (re - 0.5f) / 0.5f;
                    gr = (gr - 0.5f) / 0.5f;
                    bl = (bl - 0.5f) / 0.5f;
                } else if (norm == 2) {
                    re = (re - MEAN[0]) / STD[0];
                    gr = (gr - MEAN[1]) / STD[1];
                    bl = (bl - MEAN[2]) / STD[2];
                }
                // Planes are stored R, G, B, each inW*inH floats. padX and padY place the image
                // inside the ANIME square.
                int o = (py + padY) * inW + px + padX;
                data[o] = re;
                data[total + o] = gr;
                data[2 * total + o] = bl;
            }
        }
    }

    /** Per-cell colour and chroma. Each cell averages a 2x2 set of YUV samples,
     *  expands limited range to full and packs Y/U/V into 4 bits each; outChroma
     *  receives the chroma magnitude. Cells map back through the rotated buffer
     *  geometry. */
    static void colours(Frame f, int gw, int gh, short[] outColor, byte[] outChroma) {
        Image img = f.img;
        Rect cr = img.getCropRect();
        Image.Plane[] planes = img.getPlanes();
        ByteBuffer yBuf = planes[0].getBuffer(), u = planes[1].getBuffer(),
                v = planes[2].getBuffer();
        int yRow = planes[0].getRowStride(), yPix = planes[0].getPixelStride();
        int uRow = planes[1].getRowStride(), uPix = planes[1].getPixelStride();
        int vRow = planes[2].getRowStride(), vPix = planes[2].getPixelStride();
        int cW = cr.width(), cH = cr.height(), ox = cr.left, oy = cr.top;
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                int sumY = 0, sumU = 0, sumV = 0;
                for (int s = 0; s < 4; s++) {
                    // The four samples sit at the 0.25 and 0.75 points of the cell on each axis.
                    float dx = (gx + 0.25f + 0.5f * (s & 1)) / gw * f.dispW;
                    float dy = (gy + 0.25f + 0.5f * (s >> 1)) / gh * f.dispH;
                    int fx = Math.min(f.dispW - 1, (int) dx);
                    int fy = Math.min(f.dispH - 1, (int) dy);
                    int bx, by;
                    switch (f.rot) {
                        case 90: bx = fy; by = cH - 1 - fx; break;
                        case 180: bx = cW - 1 - fx; by = cH - 1 - fy; break;
                        case 270: bx = cW - 1 - fy; by = fx; break;
                        default: bx = fx; by = fy;
                    }
                    bx = Math.min(cW - 1, Math.max(0, bx)) + ox;
                    by = Math.min(cH - 1, Math.max(0, by)) + oy;
                    sumY += yBuf.get(by * yRow + bx * yPix) & 0xFF;
                    sumU += u.get((by >> 1) * uRow + (bx >> 1) * uPix) & 0xFF;
                    sumV += v.get((by >> 1) * vRow + (bx >> 1) * vPix) & 0xFF;
                }
                float Y = sumY / 4f, U = sumU / 4f, V = sumV / 4f;
                // Limited (studio) YUV is Y:16-235, U/V:16-240; expand to full
                // [0,255] before quantizing.
                int fullY = Math.max(0, Math.min(255, Math.round((Y - 16) * 255f / 219f)));
                int fullU = Math.max(0, Math.min(255, Math.round((U - 128) * 255f / 224f + 128)));
                int fullV = Math.max(0, Math.min(255, Math.round((V - 128) * 255f / 224f + 128)));
                int cell = gy * gw + gx;
                // Chroma: distance of (U, V) from neutral grey on the expanded scale.
                outColor[cell] = (short) (((fullY >> 4) << 8) | (fullU >> 4 << 4) | (fullV >> 4));
                // The magnitude is at most hypot(128,128), about 181. The byte cast turns values
                // above 127 negative, so readers must mask with 0xFF.
                outChroma[cell] = (byte) Math.min(255, Math.round((float) Math.hypot(fullU - 128, fullV - 128)));
            }
        }
    }

    @Override
    public void close() {
        try { session.close(); } catch (Exception ignored) {}
    }
}
