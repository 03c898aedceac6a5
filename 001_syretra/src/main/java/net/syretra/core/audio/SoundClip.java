/*
 * Mutable holder with public fields that group a Clip, its AudioInputStream and a volume value.
 */
package net.syretra.core.audio;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;

public final class SoundClip {

    public Clip clip;
    public AudioInputStream audioStream;
    public float volume;

}
