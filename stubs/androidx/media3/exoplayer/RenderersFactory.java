// Stand-in for androidx.media3's RenderersFactory (nothing is decoded or rendered here).
package androidx.media3.exoplayer;

/**
 * No members, unlike media3's interface, which declares createRenderers.
 */
public interface RenderersFactory {
}
