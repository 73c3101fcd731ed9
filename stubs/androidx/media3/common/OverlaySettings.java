// Stand-in for media3's OverlaySettings: a marker; StaticOverlaySettings holds the values.
package androidx.media3.common;

public interface OverlaySettings {}
