/*
 * Draws a project's clips, sounds and texts on four stacked lanes against a time axis centred on
 * the playhead, and turns touches into seek, select, trim, reorder and move callbacks. Time maps
 * to x through pps around the view's centre, with x and t as inverses, and hit combines that
 * mapping with the fixed lane geometry to find what lies under a point. onTouchEvent first checks
 * for a grab on a trim handle; otherwise it feeds the scale and gesture detectors, whose long
 * press switches mode, and later MOVE and UP events report through the listener. The shown code
 * only reads the project and passes proposed values to the listener, then redraws.
 */
package net.fenmeno.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** StudioTimeline: a multitrack, non-linear timeline.
    Video / Music / Voice / Text lanes; centre-anchored, pinch-zoom,
    drag-to-scrub; tap selects, drag a clip's edges to trim, long-press and drag
    to reorder video clips or to move sounds and texts. */
final class StudioTimeline extends View {
    /**
     * During a trim or move drag, onTrim and onSoundMove fire repeatedly with ended false, then
     * once more with ended true on up or cancel.
     */
    interface Listener {
        void onSeek(long ms);
        void onSelect(int lane, int index);
        void onTrim(int index, long inMs, long outMs, boolean ended);
        void onSoundMove(int lane, int index, long atMs, boolean ended);
        void onReorder(int from, int to);
    }
    /**
     * While this is null, onTouchEvent returns false and onDraw draws nothing.
     */
    StudioProject p;
    /**
     * Time in ms drawn at the horizontal centre; seekTo keeps it within 0 and the project
     * duration.
     */
    long playhead;
    /**
     * Pinching keeps this between 0.005 and 2.0; at the default 0.12, one second spans 120 px.
     */
    float pps = 0.12f;                 // pixels per millisecond
    /**
     * Both are -1 when nothing is selected; the index is into the list of the selected lane.
     */
    int selLane = -1, selIndex = -1;
    /**
     * Keyed by clip uri, "@" and inMs; with no entry the clip keeps its plain colour.
     */
    final Map<String, Bitmap> thumbs = new HashMap<>();        // uri@inMs -> frame

    /** Lanes, stacked top to bottom:
        0 Video (h:64)  1 Music (h:34)  2 Voice (h:34)  3 Text (h:30). */
    static final int LANE_VIDEO = 0, LANE_MUSIC = 1, LANE_VOICE = 2, LANE_TEXT = 3;

    /**
     * Only in NONE does scrolling seek; the other modes claim the drag for trimming, reordering or
     * moving.
     */
    private static final int NONE = 0, TRIM_LEFT = 1, TRIM_RIGHT = 2, REORDER = 3, SOUND_MOVE = 4;
    /**
     * dragFrom and dragTo are clip indices during a reorder and -1 otherwise.
     */
    private int mode = NONE, dragFrom = -1, dragTo = -1;
    private float downX;
    /**
     * Snapshots taken at the grab; each event adds the total finger offset to them, so values the
     * listener applies in between do not compound.
     */
    private long baseIn, baseOut, baseAt;
    private final float density;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    Listener listener;

    StudioTimeline(Context ctx, Listener listener) {
        super(ctx);
        this.listener = listener;
        density = ctx.getResources().getDisplayMetrics().density;
        text.setColor(0xFFFFFFFF); text.setTextSize(12 * density);
        line.setStrokeWidth(2 * density);
        gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            // Returning true keeps the detector receiving the rest of the sequence, so scroll and
            // long press can fire.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onSingleTapUp(MotionEvent e) {
                int[] s = hit(e.getX(), e.getY());
                selLane = s[0]; selIndex = s[1];
                listener.onSelect(selLane, selIndex);
                invalidate();
                return true;
            }
            // dx is the previous x minus the current x, so dragging left moves the playhead later;
            // 60 px at 0.12 pps seeks by 500 ms.
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (mode != NONE) return false;
                seekTo(playhead + Math.round(dx / pps));
                return true;
            }
            @Override public void onLongPress(MotionEvent e) {
                int[] s = hit(e.getX(), e.getY());
                // Blank lane space and points outside all lanes both give a negative index, so
                // nothing starts.
                if (s[1] < 0) return;
                selLane = s[0]; selIndex = s[1];
                listener.onSelect(selLane, selIndex);
                if (s[0] == LANE_VIDEO) { mode = REORDER; dragFrom = dragTo = s[1]; }
                else {
                    mode = SOUND_MOVE;
                    // Text items live in p.texts, while music and voice items come from lane().
                    baseAt = s[0] == LANE_TEXT ? p.texts.get(s[1]).atMs
                        : lane(s[0]).get(s[1]).atMs;
                    downX = e.getX();
                }
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                invalidate();
            }
        });
        scaleDetector = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                // Multiplies the current zoom by the pinch factor, then clamps it.
                pps = Math.max(0.005f, Math.min(2.0f, pps * d.getScaleFactor()));
                invalidate();
                return true;
            }
        });
    }

    /** Midpoint of the visible span — centered playhead. */
    private float centerX() { return getWidth() / 2f; }
    /**
     * Example: width 1000, playhead 5000, pps 0.12, ms 6000 gives 500 + 1000 * 0.12 = 620.
     */
    float x(long ms) { return centerX() + (ms - playhead) * pps; }
    /**
     * Inverse of x(), rounded to whole ms.
     */
    long t(float x) { return playhead + Math.round((x - centerX()) / pps); }

    /** Lane geometry in dp rows: y offset and height per lane. */
    private float top(int lane) {
        // Rows in dp: video 22–86, music 92–126, voice 132–166, text 172–202; all fit inside the
        // 208 dp height set in onMeasure.
        float y = lane == LANE_VIDEO ? 22 : lane == LANE_MUSIC ? 92 : lane == LANE_VOICE ? 132 : 172;
        return y * density;
    }
    private float laneHeight(int lane) {
        float h = lane == LANE_VIDEO ? 64 : lane == LANE_TEXT ? 30 : 34;
        return h * density;
    }
    /**
     * Any argument other than LANE_MUSIC yields the voice list, so callers pass only the two sound
     * lanes.
     */
    private List<StudioProject.Sound> lane(int which) {
        return which == LANE_MUSIC ? p.music : p.voice;
    }

    /**
     * The inner max keeps the upper bound at 0 or more, so an empty project still pins the
     * playhead to 0.
     */
    void seekTo(long ms) {
        playhead = Math.max(0, Math.min(Math.max(0, p.duration()), ms));
        listener.onSeek(playhead);
        invalidate();
    }

    /** Which lane/item is at a coordinate. Returns {lane, index}; index is -1 when the lane
        has nothing there, and {-1,-1} when outside all lanes. */
    int[] hit(float x, float y) {
        // Takes the first lane whose band contains y; both band edges count as inside.
        for (int lane = 0; lane <= LANE_TEXT; lane++) {
            if (y < top(lane) || y > top(lane) + laneHeight(lane)) continue;
            long t = t(x);
            if (lane == LANE_TEXT) {
                // Scanned from last to first, so where texts overlap, the one drawn last (on top)
                // is picked.
                for (int i = p.texts.size() - 1; i >= 0; i--)
                    if (t >= p.texts.get(i).atMs && t < p.texts.get(i).end())
                        return new int[]{lane, i};
                return new int[]{lane, -1};
            }
            if (lane == LANE_VIDEO) {
                // Clips sit end to end: each start is the sum of the earlier len() values, and
                // each span is half-open.
                long s = 0;
                for (int i = 0; i < p.clips.size(); i++) {
                    long e = s + p.clips.get(i).len();
                    if (t >= s && t < e) return new int[]{lane, i};
                    s = e;
                }
                return new int[]{lane, -1};
            }
            List<StudioProject.Sound> sounds = lane(lane);
            // Scanned from first to last, so the earliest overlapping sound wins.
            for (int i = 0; i < sounds.size(); i++)
                if (t >= sounds.get(i).atMs && t < sounds.get(i).end()) return new int[]{lane, i};
            return new int[]{lane, -1};
        }
        return new int[]{-1, -1};
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (p == null) return false;
        // Trim: which edge of the selected clip was grabbed?
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && selLane == LANE_VIDEO
                && selIndex >= 0 && selIndex < p.clips.size()) {
            // Screen edges of the selected clip, from its timeline start and length.
            float l = x(p.startOf(selIndex));
            float r = x(p.startOf(selIndex) + p.clips.get(selIndex).len());
            float y = e.getY(); float top = top(LANE_VIDEO); float bottom = top + laneHeight(LANE_VIDEO);
            if (y > top && y < bottom) {
                // A tolerance of 18 dp; the left edge is tested first, so on a very short clip
                // where both edges are in reach, the left one is trimmed.
                if (Math.abs(e.getX() - l) < 18 * density) mode = TRIM_LEFT;
                else if (Math.abs(e.getX() - r) < 18 * density) mode = TRIM_RIGHT;
                if (mode != NONE) {
                    downX = e.getX();
                    baseIn = p.clips.get(selIndex).inMs; baseOut = p.clips.get(selIndex).outMs;
                    // Stops a scrolling parent from taking over the trim drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
            }
        }
        if (mode == TRIM_LEFT || mode == TRIM_RIGHT) {
            StudioProject.Clip c = p.clips.get(selIndex);
            // Pixels become timeline ms, then source ms through speed: 24 px at 0.12 pps on a 2×
            // clip gives 400 ms. Only the grabbed edge moves.
            long d = Math.round((e.getX() - downX) / pps * c.speed);
            boolean up = e.getActionMasked() == MotionEvent.ACTION_UP
                      || e.getActionMasked() == MotionEvent.ACTION_CANCEL;
            listener.onTrim(selIndex,
                mode == TRIM_LEFT ? baseIn + d : baseIn,
                mode == TRIM_RIGHT ? baseOut + d : baseOut, up);
            if (up) mode = NONE;
            invalidate();
            return true;
        }
        // Every event outside a trim goes to both detectors, so pinch, tap, scroll and long press
        // are all recognised.
        scaleDetector.onTouchEvent(e);
        gestureDetector.onTouchEvent(e);
        if (mode == REORDER) {
            if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Hit-tests at a fixed height inside the video lane, so vertical drift does not
                // matter; past the last clip, dragTo keeps its last value.
                int[] s = hit(e.getX(), top(LANE_VIDEO) + 10 * density);
                if (s[1] >= 0) dragTo = s[1];
                invalidate();
            }
            if (e.getActionMasked() == MotionEvent.ACTION_UP
                    || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                mode = NONE;
                // Reports only a real move, and the selection follows the moved clip.
                if (dragTo != dragFrom && dragTo >= 0) {
                    listener.onReorder(dragFrom, dragTo);
                    selIndex = dragTo;
                }
                dragFrom = dragTo = -1;
                invalidate();
            }
        } else if (mode == SOUND_MOVE) {
            boolean up = e.getActionMasked() == MotionEvent.ACTION_UP
                      || e.getActionMasked() == MotionEvent.ACTION_CANCEL;
            if (e.getActionMasked() == MotionEvent.ACTION_MOVE || up) {
                // Unlike trimming, there is no speed factor; the new start is clamped at 0.
                long dt = Math.round((e.getX() - downX) / pps);
                listener.onSoundMove(selLane, selIndex, Math.max(0, baseAt + dt), up);
            }
            if (up) mode = NONE;
            invalidate();
        }
        return true;
    }

    @Override protected void onDraw(Canvas c) {
        if (p == null) return;
        final int w = getWidth();
        c.drawColor(0xFF17181E);
        // ruler — first step whose spacing exceeds 70dp
        text.setColor(0xFF8D8B99);
        long step = 1000;
        long[] steps = {500, 1000, 2000, 5000, 10000, 30000, 60000, 300000};
        // Picks the first step whose spacing exceeds 70 dp, else the largest. With pps 0.12 and
        // density 2, 70 dp is 140 px: 500 → 60, 1000 → 120, 2000 → 240, so step is 2000.
        for (long s : steps) { step = s; if (s * pps > 70 * density) break; }
        // Rounds the left edge's time down to a whole step, so labels fall on multiples of step;
        // negative times are clamped to 0 below.
        long t0 = t(0) / step * step;
        for (long t = Math.max(0, t0); x(t) < w; t += step) {
            float x = x(t);
            // Tenths of a second are appended only when the step is under a second.
            c.drawText(PlayApp.fmt(t) + (step < 1000 ? "." + (t % 1000) / 100 : ""),
                x + 3 * density, 14 * density, text);
            fill.setColor(0xFF3A3C46); c.drawRect(x, 16 * density, x + 1, 20 * density, fill);
        }
        // video lane
        long s = 0;
        RectF r = new RectF();
        for (int i = 0; i < p.clips.size(); i++) {
            StudioProject.Clip clip = p.clips.get(i);
            long e = s + clip.len();
            float x0 = x(s), x1 = x(e);
            // Clips fully off screen are skipped, but s still advances below, so later clips keep
            // the right start.
            if (x1 > 0 && x0 < w) {
                r.set(x0 + 1 * density, top(LANE_VIDEO), x1 - 1 * density, top(LANE_VIDEO) + laneHeight(LANE_VIDEO));
                fill.setColor(clip.kind == StudioProject.IMAGE ? 0xFF3E6B55 : 0xFF3D4F86);
                c.drawRoundRect(r, 6 * density, 6 * density, fill);
                Bitmap th = thumbs.get(clip.uri + "@" + clip.inMs);
                if (th != null) {
                    c.save(); c.clipRect(r);
                    // Tile width keeps the thumbnail's aspect ratio at lane height; the max guards
                    // against a zero-height bitmap.
                    float cw = laneHeight(LANE_VIDEO) * th.getWidth() / Math.max(1, th.getHeight());
                    for (float x = r.left; x < r.right; x += cw)
                        c.drawBitmap(th, null, new RectF(x, r.top, x + cw, r.bottom), null);
                    c.restore();
                }
                text.setColor(0xFFFFFFFF);
                // Speed is shown only when it is not 1, and a mute mark only when volume is 0.
                String lbl = (clip.speed != 1f ? clip.speed + "×  " : "")
                    + (clip.volume == 0f ? "🔇 " : "") + PlayApp.fmt(clip.len());
                fill.setColor(0x99000000);
                c.drawRect(r.left, r.bottom - 16 * density,
                    Math.min(r.right, r.left + text.measureText(lbl) + 8 * density), r.bottom, fill);
                c.drawText(lbl, r.left + 4 * density, r.bottom - 4 * density, text);
                // Reorder: drop indicator line
                if (mode == REORDER && i == dragTo && dragTo != dragFrom) {
                    line.setColor(0xFFFFB86B);
                    // The line goes on the far side of the target clip: its right edge when moving
                    // later, its left edge when moving earlier.
                    float x = dragTo > dragFrom ? r.right : r.left;
                    c.drawLine(x, r.top - 4 * density, x, r.bottom + 4 * density, line);
                }
                // Selection border with trim handles
                if (selLane == LANE_VIDEO && selIndex == i) {
                    line.setStyle(Paint.Style.STROKE); line.setColor(0xFFFFB86B);
                    // The shared line paint goes back to FILL so later lines draw as before.
                    c.drawRoundRect(r, 6 * density, 6 * density, line); line.setStyle(Paint.Style.FILL);
                    fill.setColor(0xFFFFB86B);
                    // Handles are 14 dp wide on each edge, inside the 18 dp grab tolerance used in
                    // onTouchEvent.
                    c.drawRoundRect(new RectF(r.left - 2 * density, r.top, r.left + 12 * density, r.bottom),
                        4 * density, 4 * density, fill);
                    c.drawRoundRect(new RectF(r.right - 12 * density, r.top, r.right + 2 * density, r.bottom),
                        4 * density, 4 * density, fill);
                }
            }
            s = e;
        }
        // sound lanes (Music / Voice)
        for (int lane = LANE_MUSIC; lane <= LANE_VOICE; lane++) {
            List<StudioProject.Sound> sl = lane(lane);
            text.setColor(0xFF8D8B99);
            // The hint starts just after time 0 but never closer than 8 dp to the view's left
            // edge.
            if (sl.isEmpty()) c.drawText(lane == LANE_MUSIC ? "♪ Music: tap + Music"
                    : "🎙 Voice: tap Record voice",
                Math.max(8 * density, x(0) + 6 * density), top(lane) + laneHeight(lane) / 2 + 4 * density, text);
            for (int i = 0; i < sl.size(); i++) {
                StudioProject.Sound snd = sl.get(i);
                r.set(x(snd.atMs) + density, top(lane), x(snd.end()) - density,
                    top(lane) + laneHeight(lane));
                fill.setColor(lane == LANE_MUSIC ? 0xFF2F5D6B : 0xFF6B3F5D);
                c.drawRoundRect(r, 5 * density, 5 * density, fill);
                text.setColor(0xFFFFFFFF);
                c.save(); c.clipRect(r);
                // Volume is shown as a percentage only when it differs from 1.
                c.drawText((snd.volume != 1 ? Math.round(snd.volume * 100) + "%  " : "")
                    + (snd.name == null ? "" : snd.name), r.left + 6 * density,
                    r.centerY() + 4 * density, text);
                c.restore();
                if (selLane == lane && selIndex == i) {
                    line.setStyle(Paint.Style.STROKE); line.setColor(0xFFFFB86B);
                    c.drawRoundRect(r, 5 * density, 5 * density, line); line.setStyle(Paint.Style.FILL);
                }
            }
        }
        // text lane
        text.setColor(0xFF8D8B99);
        if (p.texts.isEmpty()) c.drawText("T  Text / pictures: tap + Text or + Picture",
            Math.max(8 * density, x(0) + 6 * density), top(LANE_TEXT) + laneHeight(LANE_TEXT) / 2 + 4 * density, text);
        for (int i = 0; i < p.texts.size(); i++) {
            StudioProject.Text tt = p.texts.get(i);
            r.set(x(tt.atMs) + density, top(LANE_TEXT), x(tt.end()) - density,
                top(LANE_TEXT) + laneHeight(LANE_TEXT));
            fill.setColor(0xFF7A5A1E);
            c.drawRoundRect(r, 5 * density, 5 * density, fill);
            text.setColor(0xFFFFFFFF);
            c.save(); c.clipRect(r);
            c.drawText((tt.imageUri != null ? "▣  " : "T  ") + tt.text, r.left + 6 * density,
                r.centerY() + 4 * density, text);
            c.restore();
            if (selLane == LANE_TEXT && selIndex == i) {
                line.setStyle(Paint.Style.STROKE); line.setColor(0xFFFFB86B);
                c.drawRoundRect(r, 5 * density, 5 * density, line); line.setStyle(Paint.Style.FILL);
            }
        }
        // centered playhead
        line.setColor(0xFFFF3B3B);
        // Drawn last, so the playhead sits above every lane.
        c.drawLine(centerX(), 0, centerX(), getHeight(), line);
    }

    /** Fixed timeline height: 4 rows (video, music, voice, text). */
    @Override protected void onMeasure(int wSpec, int hSpec) {
        // The width follows the spec; the height stays fixed at 208 dp for the four lanes and the
        // ruler.
        setMeasuredDimension(MeasureSpec.getSize(wSpec), (int)(208 * density));
    }
}
