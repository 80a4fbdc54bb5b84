/*
 * Tracks and drives audio focus for a player, using the AudioFocusRequest API from SDK 26 and the
 * older listener calls below it. setAudioAttributes decides whether focus is handled at all by
 * setting focusGain. requestFocus asks the system for focus or gives it up depending on the player
 * state. applyState records the resulting focus state and derives a volume multiplier; when that
 * multiplier changes, the player's volume scaled by it is sent to the renderers. The AudioManager
 * is read through a supplier, and the one AudioFocusListener built in the constructor is
 * registered with every request.
 */
package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;

import java.io.Serializable;
import java.util.Objects;

public final class AudioFocusManager {
    /**
     * Built on the first request from SDK 26 and reused afterwards; on those versions abandonFocus
     * gives nothing back while it is still null.
     */
    public AudioFocusRequest focusRequest;
    public final EventSupplier audioManager;
    /**
     * 1.0 normally and 0.2 while focusState is 4; the player multiplies its own volume by this.
     */
    public float volumeMultiplier;
    public PlayerState listener;
    public final AudioFocusListener focusListener;
    /**
     * 1 when attributes are set and 0 when they are null; requestFocus only asks the system for
     * focus when it is 1.
     */
    public int focusGain;
    public PlayerEventAdapter attributes;
    /**
     * requestFocus sets 0 (initial or released), 1 (refused) or 2 (granted); 3 and 4 arrive only
     * through direct applyState calls.
     */
    public int focusState;

    public final void abandonFocus() {
        int state = this.focusState;
        // States 0 and 1 mean no focus is held, so there is nothing to give back.
        if (state == 1 || state == 0) return;
        final int sdk = AndroidVersion.sdkInt;
        final EventSupplier audioManager = this.audioManager;
        if (sdk >= 26) {
            final AudioFocusRequest focusRequest = this.focusRequest;
            if (focusRequest == null) return;
            AudioFocusCompat.abandonFocusRequest((AudioManager) audioManager.get(), focusRequest);
            return;
        }
        ((AudioManager)audioManager.get()).abandonAudioFocus(this.focusListener);
    }

    /**
     * Stores new attributes and recomputes focusGain; an equal value returns early so nothing
     * changes. focusGain can only be 0 or 1 here, so the checkArgument condition always holds.
     */
    public final void setAudioAttributes(final PlayerEventAdapter attributes) {
        final PlayerEventAdapter attributes2 = this.attributes;
        final int sdk = AndroidVersion.sdkInt;
        if (Objects.equals(attributes2, attributes)) return;
        this.attributes = attributes;
        int focusGain;
        if (attributes == null) {
            focusGain = 0;
        }
        else {
            focusGain = 1;
        }
        this.focusGain = focusGain;
        CoroutineLauncher.checkArgument("Automatic handling of audio focus is only available for USAGE_MEDIA and USAGE_GAME.",
                focusGain == 1 || focusGain == 0);
    }

    /**
     * Example: moving from 2 to 4 drops the multiplier from 1.0 to 0.2, so with a player volume of
     * 0.5 the renderers receive 0.1. Moving from 2 to 3 keeps 1.0 and sends nothing.
     */
    public final void applyState(final int focusState) {
        if (this.focusState == focusState) return;
        this.focusState = focusState;
        float volumeMultiplier;
        if (focusState == 4) {
            volumeMultiplier = 0.2f;
        }
        else {
            volumeMultiplier = 1.0f;
        }
        if (this.volumeMultiplier != volumeMultiplier) {
            this.volumeMultiplier = volumeMultiplier;
            // With no listener the new multiplier is still stored but not sent anywhere.
            final PlayerState c = this.listener;
            if (c == null) return;
            final Player player = c.player;
            player.sendRendererMessage(1, 2, player.volume * player.audioFocusManager.volumeMultiplier);
        }
    }
    
    /**
     * Returns 1 to play, 0 to wait (state 3), or -1 when focus was refused. A state of 1 or a
     * focusGain of 0 skips focus handling: focus is abandoned, the state reset to 0 and play
     * allowed.
     */
    public final int requestFocus(int state, final boolean wantsFocus) {
        if (state != 1 && this.focusGain == 1) {
            if (wantsFocus) {
                // Focus is already held, so no new system request is made.
                if (this.focusState == 2) {
                    return 1;
                }
                final int sdk = AndroidVersion.sdkInt;
                final EventSupplier audioManager = this.audioManager;
                final AudioFocusListener focusListener = this.focusListener;
                int result;
                if (sdk >= 26) {
                    AudioFocusRequest audioFocusRequest;
                    // The request is built once from the attributes current at that moment and
                    // reused; attributes set later do not rebuild it.
                    if ((audioFocusRequest = this.focusRequest) == null) {
                        final AudioFocusRequest.Builder builder;
                        if (audioFocusRequest == null) {
                            AudioFocusCompat.prepareBuilder();
                            builder = AudioFocusCompat.newBuilder(this.focusGain);
                        } else {
                            AudioFocusCompat.prepareBuilder();
                            builder = AudioFocusCompat.copyBuilder(this.focusRequest);
                        }
                        final PlayerEventAdapter d = this.attributes;
                        // Content type 1 marks the request as one that pauses itself instead of
                        // being ducked by the system.
                        final boolean pauseWhenDucked = d != null && d.contentType == 1;
                        this.focusRequest = builder
                                .setAudioAttributes((AudioAttributes)d.toPlatform().value)
                                .setWillPauseWhenDucked(pauseWhenDucked)
                                .setOnAudioFocusChangeListener(focusListener)
                                .build();
                    }
                    result = ((AudioManager) audioManager.get()).requestAudioFocus(this.focusRequest);
                }
                else {
                    // Stream 3 is AudioManager.STREAM_MUSIC.
                    result = ((AudioManager)audioManager.get()).requestAudioFocus(this.focusListener, 3, this.focusGain);
                }
                // 1 is AUDIOFOCUS_REQUEST_GRANTED; any other result, a delayed grant included, is
                // treated as refused.
                if (result == 1) {
                    this.applyState(2);
                    return 1;
                }
                this.applyState(1);
                return -1;
            }
            else {
                // Without wanting focus, only reports what the current state allows.
                int current = this.focusState;
                if (current == 1) {
                    return -1;
                }
                if (current == 3) {
                    return 0;
                }
                return 1;
            }
        }
        else {
            this.abandonFocus();
            this.applyState(0);
            return 1;
        }
    }
    
    public AudioFocusManager(final Context context, final Handler handler, final PlayerState listener) {
        final ContextServiceSupplier supplier = new ContextServiceSupplier(context, 0);
        // The serializable wrapper is chosen when the supplier is itself Serializable, so the
        // wrapped result keeps that property.
        this.audioManager = (Object) supplier instanceof Serializable
                ? new SerializableCachedSupplier(supplier)
                : new CachedSupplier(supplier);
        this.volumeMultiplier = 1.0f;
        this.listener = listener;
        this.focusListener = new AudioFocusListener(this, handler);
        this.focusState = 0;
    }
}
