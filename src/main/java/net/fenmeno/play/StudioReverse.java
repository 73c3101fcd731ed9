/*
 * Reverses the video of a clip's in-to-out range in two stages. run first starts a Media3 export
 * of that range, silent and scaled, into a temp file in the cache directory, and polls its
 * progress on the main thread as 0 to 50. When the export completes, a background thread hands the
 * temp file to flip, which reports 50 to 100, then deletes the temp file and posts the outcome to
 * onDone on the main thread. cancel sets a volatile flag that the poller and flip's stop check
 * both read; while the export is still running it also cancels the Transformer and runs stopped.
 */
package net.fenmeno.play;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Reverses one clip on-device. Media3 re-encodes it with an all-intra GOP (keyframe every frame); then every frame is copied out in reverse order to a second mp4 through MediaMuxer, with no second encode. */
final class StudioReverse {

	/**
	 * Receives flip's percent, which runs from 0 up to but not including 100.
	 */
	interface Pct { void at(int pct); }

	/**
	 * Polled before each frame is copied; returning true makes flip throw "cancelled".
	 */
	interface Stop { boolean stop(); }

	/**
	 * Gets overall progress from 0 to 100: the export fills the first half and flip the second.
	 */
	interface Progress { void at(int done); }

	/**
	 * Gets the output file and a null error on success, or a null file and a message on failure or
	 * cancel.
	 */
	interface Done { void done(File out, String error); }

	/**
	 * Read by the main-thread poller and by the reverse thread, so a write from cancel must be
	 * visible to both.
	 */
	private volatile boolean cancelled;
	/**
	 * Non-null only while the export runs; clearing it also stops the progress poller.
	 */
	private Transformer tf;
	/** Ends a run cancelled during the export, which tells no listener of its cancel. */
	private Runnable stopped;

	/**
	 * Once the export has completed, tf is null, so this only sets the flag and flip stops at its
	 * next frame.
	 */
	void cancel() {
		cancelled = true;
		Transformer t = tf;
		if (t != null) { t.cancel(); tf = null; stopped.run(); }
	}

	void run(Context ctx, StudioProject.Clip c, Progress onProgress, Done onDone) {
		File media = new File(ctx.getFilesDir(), "reverse");
		media.mkdirs();
		File tmp = new File(ctx.getCacheDir(), "rev-" + System.nanoTime() + ".mp4");
		// The name hashes the uri with the in and out points and adds the current time, so
		// repeated reverses of one range get separate files.
		File out = new File(media, "rev-" + Integer.toHexString((c.uri + c.inMs + ":" + c.outMs).hashCode())
				+ "-" + System.currentTimeMillis() + ".mp4");
		MediaItem.Builder cb = new MediaItem.Builder().setUri(Uri.parse(c.uri));
		// An out point at or past the clip duration becomes C.TIME_END_OF_SOURCE, so the clip runs to
		// the end of the source.
		cb.setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
				.setStartPositionMs(c.inMs).setEndPositionMs(c.outMs >= c.durMs ? C.TIME_END_OF_SOURCE : c.outMs).build());
		// Audio is dropped because only video frames are reversed; the Presentation effect scales
		// the short side to 1080 px.
		EditedMediaItem edited = new EditedMediaItem.Builder(cb.build()).setRemoveAudio(true)
				.setEffects(new Effects(ImmutableList.of(), ImmutableList.of(
						Presentation.createForShortSide(1080)))).build();
		Handler h = new Handler(Looper.getMainLooper());
		ProgressHolder ph = new ProgressHolder();
		stopped = () -> { tmp.delete(); onDone.done(null, "cancelled"); };
		// An I-frame interval of 0 seconds asks for a key frame on every frame, which flip depends
		// on and checks.
		tf = new Transformer.Builder(ctx).setVideoMimeType(MimeTypes.VIDEO_H264)
				.setEncoderFactory(new DefaultEncoderFactory.Builder(ctx).setRequestedVideoEncoderSettings(
						new VideoEncoderSettings.Builder().setBitrate(20_000_000)
								.setiFrameIntervalSeconds(0f).build()).build())
				.addListener(new Transformer.Listener() {
					@Override
					public void onCompleted(Composition comp, ExportResult r) {
						// From here a cancel is left to flip's stop check.
						tf = null;
						// the reverse work runs on its own thread, not the listener's
						new Thread(() -> {
							String err = null;
							try {
								// flip's percent p is mapped into the second half, so p = 60
								// reports 50 + 30 = 80.
								flip(tmp, out, p -> h.post(() -> onProgress.at(50 + p / 2)), () -> cancelled);
							} catch (Exception e) {
								err = e.getMessage() == null ? e.toString() : e.getMessage();
								//noinspection ResultOfMethodCallIgnored
								out.delete();
							}
							tmp.delete();
							// A cancel takes priority over any error, and out is passed on only
							// when there is no message.
							String msg = cancelled ? "cancelled" : err;
							h.post(() -> onDone.done(msg != null ? null : out, msg));
						}, "reverse").start();
					}

					@Override
					public void onError(Composition comp, ExportResult r, ExportException e) {
						tmp.delete();
						onDone.done(null, cancelled ? "cancelled" : e.getErrorCodeName());
					}
				}).build();
		tf.start(edited, tmp.getAbsolutePath());
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				Transformer t = tf;
				if (t == null || cancelled) return;
				// ph.progress runs 0 to 100 and is halved, so 40 shows as 20; polling stops once
				// tf is null, the run is cancelled, or the state reads not started.
				int st = t.getProgress(ph);
				if (st == Transformer.PROGRESS_STATE_AVAILABLE) {
					onProgress.at(ph.progress / 2);
				}
				if (st != Transformer.PROGRESS_STATE_NOT_STARTED) h.postDelayed(this, 300);
			}
		}, 300);
	}

	/** Copies every frame of the all-intra clip to a new mp4, last to first; each frame's timestamp becomes end - pts, so the result starts at 0. */
	static void flip(File in, File out, Pct onPercent, Stop stop) throws Exception {
		MediaExtractor ex = new MediaExtractor();
		MediaMuxer mux = null;
		try {
			ex.setDataSource(in.getAbsolutePath());
			int track = -1;
			MediaFormat fmt = null;
			for (int i = 0; i < ex.getTrackCount(); i++) {
				MediaFormat f = ex.getTrackFormat(i);
				String mime = f.getString(MediaFormat.KEY_MIME);
				if (mime != null && mime.startsWith("video/")) {
					track = i;
					fmt = f;
					break;
				}
			}
			if (track < 0) throw new Exception("no video in the re-encoded clip");
			ex.selectTrack(track);
			// One {pts, size} pair per frame, which also sizes the shared read buffer.
			final List<long[]> frames = new ArrayList<>(); // {pts, size}
			int maxSize = 0;
			while (true) {
				long pts = ex.getSampleTime();
				if (pts < 0) break;
				long size = ex.getSampleSize();
				if ((ex.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0) {
					throw new Exception("the encoder did not make every frame a key frame");
				}
				frames.add(new long[] {pts, size});
				maxSize = (int) Math.max(maxSize, size);
				ex.advance();
			}
			if (frames.size() < 2) throw new Exception("clip too short to reverse");
			// Sorted by timestamp so that index order is display order whatever order the
			// extractor read them in.
			Collections.sort(frames, (a, b) -> Long.compare(a[0], b[0]));
			// With frames at 0, 33333 and 66666 µs, end is 66666, and walking backwards writes
			// them at 0, 33333 and 66666.
			long end = frames.get(frames.size() - 1)[0];
			mux = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			int mt = mux.addTrack(fmt);
			if (fmt.containsKey(MediaFormat.KEY_ROTATION)) mux.setOrientationHint(fmt.getInteger(MediaFormat.KEY_ROTATION));
			mux.start();
			// The buffer holds at least 64 KiB and never less than the largest sample.
			ByteBuffer buf = ByteBuffer.allocateDirect(Math.max(maxSize, 64 * 1024));
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			int n = 0;
			for (int i = frames.size() - 1; i >= 0; i--) {
				if (stop.stop()) throw new Exception("cancelled");
				long pts = frames.get(i)[0];
				// Every frame is a sync frame, so a seek should normally land exactly on pts; the
				// fallback walks forward from an earlier one.
				ex.seekTo(pts, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
				if (ex.getSampleTime() != pts) { // the closest sync seek missed the frame; walk forward from the previous one
					ex.seekTo(pts, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
					while (ex.getSampleTime() >= 0 && ex.getSampleTime() < pts) ex.advance();
				}
				((Buffer) buf).clear();
				int size = ex.readSampleData(buf, 0);
				if (size < 0) throw new Exception("could not read frame " + i);
				info.set(0, size, end - pts, MediaCodec.BUFFER_FLAG_KEY_FRAME);
				mux.writeSampleData(mt, buf, info);
				// This reports every 30th frame; with 90 frames that gives 0, 33 and 66.
				if (n % 30 == 0) onPercent.at(n * 100 / frames.size());
				n++;
			}
			mux.stop();
		} finally {
			// The extractor and muxer are released even when a frame fails or the run is
			// cancelled, and an error from the muxer release is ignored.
			ex.release();
			if (mux != null) {
				try {
					mux.release();
				} catch (Exception ignored) {
				}
			}
		}
	}
}
