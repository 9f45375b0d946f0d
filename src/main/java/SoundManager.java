/*
 * Plays music tracks through one shared instance that holds a Player for each track. init builds
 * the instance, and each player is created from a resource path made from a track name and a
 * suffix. The static methods forward to the instance and do nothing before init or after release.
 * A nonzero volume means sound is on. stopTrack records which track was playing and its media time
 * in static fields, and resumeTrack restarts it there, so pause and resume pair up around
 * interruptions.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager
{
    /**
     * Creates the instance once; its constructor loads every player up front.
     */
    static void init()
    {
        if(instance == null)
            instance = new SoundManager();
    }
    
    static boolean isEnabled()
    {
        return volume != 0;
    }
    
    static void enable()
    {
        // Sets volume before resume, because resumeTrack does nothing while volume is 0. It
        // restarts only a track that a pause saw playing.
        volume = 60;
        resume();
    }
    
    static void disable()
    {
        // Pauses first so the playing track's position is saved; volume 0 then stops startTrack
        // and resumeTrack from playing anything.
        pause();
        volume = 0;
    }

    public static void pause()
    {
        if(instance != null)
            instance.stopTrack();
    }

    public static void playTrack(int track)
    {
        if(instance != null)
            instance.startTrack(track);
    }

    public static void resume()
    {
        if(instance != null)
            instance.resumeTrack();
    }

    public static void release()
    {
        if(instance != null)
        {
            instance.releasePlayers();
            instance = null;
        }
    }
    
    public static SoundManager instance;
    private static int volume = 60;
    private static final String SUFFIXES[] = {
        ".mid", ".wav"
    };
    private static final String TRACK_NAMES[] = {
        "s0", "s1", "s2", "s3", "s4", "s5", "s6"
    };
    /**
     * Each type picks an entry in SUFFIXES and a MIME type; type 0 means MIDI, so track 2 loads
     * from "/s2.mid".
     */
    private static final int TRACK_TYPES[] = {
        0, 0, 0, 0, 0, 0, 0
    };
    private Player players[];
    private int currentTrack;
    /**
     * Static, so a saved position outlives release and a new init.
     */
    private static int savedTrack = -1;
    private static long savedTime = -1L;

    private SoundManager()
    {
        currentTrack = -1;
        players = new Player[TRACK_NAMES.length];
        for(int i = 0; i < players.length; i++)
            players[i] = createPlayer("/" + TRACK_NAMES[i] + SUFFIXES[TRACK_TYPES[i]], TRACK_TYPES[i], i != 0 ? 1 : -1);

    }
    private final Player createPlayer(String path, int type, int loopCount)
    {
        InputStream inputstream = null;
        Player player = null;
        // A missing resource leaves the slot null, and startTrack skips null slots.
        if((inputstream = getClass().getResourceAsStream(path)) != null)
            try
            {
                if((player = Manager.createPlayer(inputstream, type == 0 ? "audio/midi" : "audio/x-wav")) != null)
                    player.realize();
                player.setLoopCount(loopCount);
            }
            catch(Exception exception)
            {
                // Any failure while creating or realizing leaves this track without a player
                // instead of stopping the rest from loading.
                System.out.println("wrong sound:" + path);
                exception.printStackTrace();
                player = null;
            }
        return player;
    }

    private void releasePlayers()
    {
        if(players != null)
        {
            for(int i = 0; i < players.length; i++)
                if(players[i] != null)
                {
                    try
                    {
                        // Stop, deallocate and close are only called on players that are still
                        // open.
                        if(players[i].getState() != Player.CLOSED)
                        {
                            players[i].stop();
                            players[i].deallocate();
                            players[i].close();
                        }
                    }
                    catch(Exception exception) { }
                    // Each slot is cleared even when closing throws, since those exceptions are
                    // ignored.
                    players[i] = null;
                }

            players = null;
        }
    }

    private void startTrack(int track)
    {
        // Out-of-range tracks and tracks with no player are ignored without error.
        if(players == null || track < 0 || track >= players.length || players[track] == null)
            return;
        try
        {
            if(currentTrack == track)
            {
                // Asking for the track that is already playing does nothing.
                if(players[track].getState() == Player.STARTED)
                    return;
            } else
            {
                // Switching tracks stops the current one first, which also records its position as
                // the saved track.
                stopTrack();
            }
            // The track is recorded even with volume 0, so stopTrack and resumeTrack refer to it
            // later.
            currentTrack = track;
            if(volume > 0)
            {
                players[track].prefetch();
                players[track].start();
            }
        }
        catch(Exception exception)
        {
            // Forgets the track after a failure, so stopTrack and resumeTrack leave it alone.
            currentTrack = -1;
            exception.printStackTrace();
        }
    }

    private void stopTrack()
    {
        if(players == null || currentTrack < 0 || players[currentTrack] == null)
            return;
        try
        {
            if(players[currentTrack].getState() == Player.STARTED)
            {
                savedTrack = currentTrack;
                // An unknown media time (-1) is saved as 0, so resume starts from the beginning.
                savedTime = players[currentTrack].getMediaTime();
                if(savedTime == -1L)
                    savedTime = 0L;
            } else
            {
                savedTrack = -1;
            }
            if(players[currentTrack].getState() != Player.CLOSED)
            {
                players[currentTrack].stop();
                // Deallocate frees the prefetched resources; resumeTrack prefetches again before
                // it starts.
                players[currentTrack].deallocate();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private void resumeTrack()
    {
        // Resume only goes ahead after stopTrack saw the current track playing. It is restarted
        // through prefetch and start, at the media time stopTrack saved.
        if(savedTrack < 0)
            return;
        if(players == null || currentTrack < 0 || currentTrack >= players.length || players[currentTrack] == null || volume <= 0)
            return;
        try
        {
            if(players[currentTrack].getState() != Player.CLOSED)
            {
                players[currentTrack].prefetch();
                players[currentTrack].setMediaTime(savedTime);
                players[currentTrack].start();
            }
            savedTrack = -1;
        }
        catch(Exception exception)
        {
            // On failure the player's resources are freed and both track fields reset, so later
            // calls skip it until startTrack runs again.
            if(players[currentTrack].getState() != Player.CLOSED)
                players[currentTrack].deallocate();
            currentTrack = -1;
            savedTrack = -1;
            exception.printStackTrace();
        }
    }
}
