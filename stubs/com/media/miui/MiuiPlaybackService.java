// Stand-in for the MIUI music player's playback service interface.
package com.media.miui;

import com.a.a.IPlaybackService;

/**
 * Stand-in for the MIUI music player's playback service interface. Its binder contract
 * (descriptor "com.miui.player.IMediaPlaybackService") is the one com.a.a.IPlaybackService already
 * declares, so this is that interface under the name the app imports.
 */
public interface MiuiPlaybackService extends IPlaybackService {
}
