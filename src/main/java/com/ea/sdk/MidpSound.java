package com.ea.sdk;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDP sound engine: each sound is a MMAPI Player, made from the bytes the loader returns, with the
 * loop count and volume of SdkSound applied when it starts.
 */
class MidpSound extends SdkSound
{
    // the player that was started last (closed when another one starts)
    private Player player;

    MidpSound()
    {
    }

    // The content type is told by the first bytes of the sound
    private static String getContentType( byte[] sound )
    {
        if ( sound.length > 4 && sound[0] == 'M' && sound[1] == 'T' && sound[2] == 'h' && sound[3] == 'd' )
            return "audio/midi";
        if ( sound.length > 4 && sound[0] == 'R' && sound[1] == 'I' && sound[2] == 'F' && sound[3] == 'F' )
            return "audio/x-wav";
        if ( sound.length > 5 && sound[0] == '#' && sound[1] == '!' && sound[2] == 'A' && sound[3] == 'M' && sound[4] == 'R' )
            return "audio/amr";
        return "audio/mpeg";
    }

    protected Object createPlayer( byte[] sound )
    {
        try
        {
            Player p = Manager.createPlayer( new ByteArrayInputStream( sound ), getContentType( sound ) );
            p.realize();
            p.prefetch();
            return p;
        }
        catch ( Exception e )
        {
            if ( SdkFlags.isDebugMode() )
                GameUtils.log( "MidpSound::createPlayer::" + e.getMessage(), 4 );
            return null;
        }
    }

    protected void onPlayStarted( int soundId )
    {
        currentSoundId = soundId;
        if ( player != null && player != currentSound )
            player.close();
        player = (Player)currentSound;
        if ( player == null )
            return;
        try
        {
            player.setLoopCount( loopCount );
            applyVolume();
            player.start();
        }
        catch ( Exception e )
        {
            if ( SdkFlags.isDebugMode() )
                GameUtils.log( "MidpSound::onPlayStarted::" + e.getMessage(), 4 );
        }
    }

    protected void stopPlayback( int soundId )
    {
        if ( player == null || soundId != currentSoundId )
            return;
        try
        {
            player.stop();
        }
        catch ( Exception e )
        {
        }
    }

    public void setVolumePercent( int volumePercent )
    {
        super.setVolumePercent( volumePercent );
        applyVolume();
    }

    // Sets the volume of the current player
    private void applyVolume()
    {
        if ( player == null )
            return;
        VolumeControl control = (VolumeControl)player.getControl( "VolumeControl" );
        if ( control != null )
            control.setLevel( volume );
    }
}
