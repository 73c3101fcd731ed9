// Stand-in for media3's AudioSink: a marker; no sound is played here.
package androidx.media3.exoplayer.audio;

public interface AudioSink {}
