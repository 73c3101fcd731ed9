// Stand-in for media3's Effect: a marker for video effects; nothing here draws them.
package androidx.media3.common;

public interface Effect {}
