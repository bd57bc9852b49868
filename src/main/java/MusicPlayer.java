/*
 * Loads four MIDI tracks from /mid/ into players kept in a static array, and plays one at a time.
 * trackNames, mimeTypes and players are index-aligned, so track i uses trackNames[i] and
 * mimeTypes[i]. The constructor must run before the static calls, which otherwise find only null
 * slots. play stops every other slot before starting its own. The stop methods and closeAll skip
 * null slots and swallow media errors.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
    static String[] trackNames = {
        "woods.mid", 
        "dead.mid", 
        "fly.mid", 
        "star.mid"
    };
    
    static String[] mimeTypes = {
        "audio/midi", 
        "audio/midi", 
        "audio/midi", 
        "audio/midi"
    };
    
    /**
     * A track that failed to load leaves its slot null, and every call passes that slot by.
     */
    private static Player[] players = new Player[4];
    /**
     * Any nonzero value makes play do nothing, while the stop methods still act.
     */
    static int suspended = 0;
    static int currentTrack = 0;
    
    public MusicPlayer() {
        for (int i = 0; i < players.length; i++) {
            InputStream stream = getClass().getResourceAsStream("/mid/" + trackNames[i]);
            try {
                players[i] = Manager.createPlayer(stream, mimeTypes[i]);
                // If realize or prefetch fails, the slot keeps the created but unprepared player
                // and its loop count is never set.
                players[i].realize();
                players[i].prefetch();
                
                // Tracks 0, 2 and 3 loop forever (count -1), and track 1 plays once.
                if (i == 0 || i == 2 || i == 3) {
                    players[i].setLoopCount(-1);
                } else {
                    players[i].setLoopCount(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public static void play(int index) {
        if (suspended == 0) {
            stopOthers(index);
            try {
                // The STARTED check avoids starting a track that is already running. An index
                // outside 0 to 3 first stops all four tracks in stopOthers, then throws an
                // out-of-bounds exception that the catch below absorbs.
                if (players[index].getState() != Player.STARTED) {
                    players[index].start();
                }
            } catch (MediaException e) {} catch (Exception e) {}
        }
    }
    
    public static final void stop(int index) {
        try {
            if (players[index] != null) players[index].stop();
        } catch (MediaException e) {}
    }
    
    public static final void stopOthers(int current) {
        for (int i = 0; i < players.length; i++) {
            if (i != current && players[i] != null) {
                try {
                    players[i].stop();
                } catch (MediaException e) {}
            }
        }
    }
    
    public static final void stopAll() {
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null) players[i].stop();
            } catch (MediaException e) {}
        }
    }
    
    public static final void closeAll() {
        for (int i = 0; i < players.length; i++) {
            // close releases each player, but the slots are not reset to null afterwards, so only
            // the constructor fills them with fresh players.
            if (players[i] != null) players[i].close();
        }
    }
}
