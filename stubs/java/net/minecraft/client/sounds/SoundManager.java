// Stand-in for Minecraft's SoundManager (1.20.1): the stand-in client has no audio, so no sound is played.
package net.minecraft.client.sounds;

public class SoundManager {
}
