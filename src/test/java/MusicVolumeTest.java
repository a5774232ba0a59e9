import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Job 9: '0' in the race steps the music: 100, stopped, 20 and playing, 50. MicroEmulator's MIDI
 * VolumeControl takes no level, so the step is read from MidiPlayer and the player's state.
 */
public class MusicVolumeTest {

    @Test
    public void zeroStepsTheVolume() {
        RaceCanvas race = Phone.race(true, 0);
        MidiPlayer music = race.midlet.music;
        Player player = (Player) Phone.get(music, "player");
        assertEquals(2, Phone.get(music, "volumeLevel"));
        Phone.press("0");
        assertEquals(3, Phone.get(music, "volumeLevel"));
        assertEquals(Player.STARTED, player.getState());
        Phone.press("0");
        assertEquals(0, Phone.get(music, "volumeLevel"));
        assertNotEquals(Player.STARTED, player.getState());
        Phone.press("0");
        assertEquals(1, Phone.get(music, "volumeLevel"));
        assertEquals(Player.STARTED, player.getState());
    }

    @Test
    public void withoutATuneZeroStepsNothing() {
        MidiPlayer music = new MidiPlayer("/none.mid");
        for (int i = 0; i < 4; i++) {
            music.cycleVolume();
        }
    }
}
