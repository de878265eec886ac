/**
 * Global mutable settings: a switch that starts true and a voice count that starts at 3.
 */
final class PlaybackSettings {

    public static boolean enabled = true;
    public static int voiceCount = 3;
}
