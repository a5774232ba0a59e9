/*
 * Loads a MIDI resource into a looping player with a volume control and steps through a fixed
 * cycle of volumes, with an off step. The playing flag keeps start and stop from being sent twice,
 * and every method returns early if loading failed and the player is null.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {

    private Player player = null;
    private VolumeControl volumeControl;
    /**
     * Starts at 2, so successive cycleVolume calls give 100, then stopped, then 20 with playback
     * started, then 50, and repeat.
     */
    private int volumeLevel = 2;
    private boolean playing = false;

    public MidiPlayer(String uri) {
        try {
            // Caution player might be null if no resource could be loaded and the constructer is done.
            player = Manager.createPlayer(this.getClass().getResourceAsStream(uri), "audio/midi");
            // A loop count of -1 makes the track repeat until stopped.
            player.setLoopCount(-1);
            player.realize();
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(50);
            // Left stopped and playing left false, so sound begins only once cycleVolume reaches
            // the step that starts playback.
            player.stop();
        } catch (Exception x) {
            if (player != null) {
                player.close();
            }
            player = null;
        }
    }

    public final void cycleVolume() {
        if (player == null) {
            return;
        }
        switch (volumeLevel) {
            case 0: // change volume
                volumeControl.setLevel(20);
                startPlayback();
                break;
            case 1:
                volumeControl.setLevel(50);
                break;
            case 2:
                volumeControl.setLevel(100);
                break;
            case 3:
                stopPlayback();
                break;
        }
        volumeLevel++;
        if (volumeLevel > 3) {
            volumeLevel = 0;
        }
    }

    private void stopPlayback() {
        if (player != null && playing == true) {
            try {
                player.stop();
            } catch (Exception x) {
            }
            // The flag is cleared even if stop threw, so a later start is still attempted.
            playing = false;
        }
    }

    public final void startPlayback() {
        if (player != null && playing == false) {
            try {
                player.start();
            } catch (Exception x) {
            }
            playing = true;
        }
    }
}
