package com.ea.sdk;

import java.util.Vector;

/**
 * Base SDK Sound engine (w/ only 1 "current" sound at any one time)
 */
public class SdkSound
{
    // standard current-sound management state variables
    protected int loopCount = 1;
    protected int volume = maxVolume;
    protected Object currentSound;
    protected int currentSoundId;
    protected boolean paused;

    private static int maxVolume          = SdkConstants.getHundred();
    private final static SdkSound  instance = new MidpSound();

    public  static final SdkSound getInstance() { return instance; }


    /**********************************
     *    sound config flag
    ***********************************/
    private int soundConfig = 0;
    public void setSoundConfig(int config)
    {
        soundConfig = config;
    }

    /********************************** ************************
*     setCurrentLoop()
*     set the loopCount for future sound effect to be played.
*     Infinite loop is represented by loopCount = -1; other values below 1
*     result in undefined behavior.
************************************************************/
    public void  setLoopCount(int loopCount) 
    { 
        if ( SdkFlags.isDebugMode() && loopCount < 1 && loopCount != -1 )
            GameUtils.log( new StringBuffer("SDKSound::setCurrentLoop::" )
                .append( "count: ").append( loopCount)
                .append( " will result in undefined behavior" )
                .toString(), 4);
        
        this.loopCount = loopCount;
    }



    /********************************** ************************
    *       setVolume()
    *       Set Volume Percent
    *       volume: value of 0 - 100 is percentage of maximum volume.
    ************************************************************/
    public void setVolumePercent(int volumPercent)
    {
        this.volume = ((SdkSound.maxVolume * volumPercent)/100);
    }


    /********************************** ************************
    *       getVolumePercent()
    *       Get Volume Percent
    *       
    *       returns  0 - 100 is percentage of maximum volume.
    ************************************************************/
    public int getVolumePercent()
    {
        return  ((100*volume)/maxVolume);
    }


    /********************************** ************************
    *       loadSound()
    *       
    * Preloads the resource identified by soundId (if not already active)
    ************************************************************/
    public void loadSound(int soundId)
    {
        if (SdkFlags.isDebugMode())
            GameUtils.log(new StringBuffer().append("SDKSound Loading the sound with the resource Id :").append(soundId).toString(), 1);

        if (this.currentSoundId == soundId) 
        {
            if (SdkFlags.isDebugMode()) //just a warning
                GameUtils.log( new StringBuffer().append( "SDKSound Sound ID :" ).append( soundId ).append( "is already loaded(the request is ignored)" ).toString(), 1 );
            return;
        }

        byte rawSound[] = this.getResource( soundId );
        // if null then this would cause problems.
        if ( SdkFlags.isDebugMode() && rawSound == null)
            GameUtils.log( new StringBuffer( "SDKSound::loadSound::" )
            .append( "loadResource() returned null for sound " )
            .append( soundId )
            .toString(), 4);


        currentSound = createPlayer( rawSound );
    }
    /********************************** ************************
    *       playSound()
    *       
    * Plays a sound with the current loop count
    ************************************************************/
    public final void playSound(int soundId)
    {
        startPlayback(soundId);
    }
    /********************************** ************************
    *       stopSound()
    *       
    * Stops playback of the given sound
    ************************************************************/
    public final void stopSound(int soundId)
    {
        if(SdkFlags.isDebugMode())
            GameUtils.log(new StringBuffer().append("SDKSound[SDKSoundManager.stopSound] stop sound ID: ").append(soundEnable).toString(), 1);
        stopPlayback(soundId);
    }

    /********************************** ************************
    *       stopCurrentSound()
    *       
    * Stops the current sound, if there is one
    ************************************************************/
    public void stopCurrentSound()
    {
        if (currentSoundId == -1)
            return;
        
        stopSound(currentSoundId);
    }
    
    /********************************** ************************
    *	releaseSound()
    *	
    * Releases the specified sound (does nothing here)
    ************************************************************/
    public void releaseSound(int soundId)
    {
        
    }
    

    /********************************** ************************
    *	setSoundEnabled()
    *	
    * Enables/disables all sound calls to this mgr        
    ************************************************************/

    private boolean soundEnable = true;

    public void setSoundEnabled(boolean enabled)
    {
        if(SdkFlags.isDebugMode())
            GameUtils.log(new StringBuffer().append("SDKSound[SDKSoundManager.setSoundEnabled] set sound enabled: ").append(enabled).toString(), 1);
        this.soundEnable = enabled;
        if (!this.soundEnable)
            stopCurrentSound();
    }


    /**********************************
    *	setListener()
    *	Sets the object to able to load the resource
    ***********************************/

    private ResourceLoader loader = null;

    public void setListener(ResourceLoader loader)
    {
        this.loader = loader;
    }


    /********************************** ************************
    *       SDKSound()
    *       
    * protected constructor
    ************************************************************/
    protected SdkSound()      
    {	
        currentSoundId = -1;
        loader = null;

        soundResources = new Vector();
        soundIds = new Vector();
    }


    // loaded resources and their ids, at matching positions
    private Vector soundResources;
    private Vector soundIds;

    // Get the resource from the ResourceLoader (cached by id)
    protected byte[] getResource(int soundId)
    {
        // is the resource cached
        if (soundIds.contains(new Integer(soundId))) 
        {
            return (byte[])soundResources.elementAt(soundIds.indexOf(new Integer(soundId)));
        }

        if ( SdkFlags.isDebugMode() && loader == null )
            GameUtils.log( "SDKSound:getResource:" +  "No loader set. ***** Don't forget to do setListener() first! *****", 4 );

        // Load the resource.
        byte[] bytes = loader.loadResource( soundId );

        // Cache the resource for next time.
        soundResources.addElement( bytes );
        soundIds.addElement( new Integer( soundId ) );

        // Return the resource.
        return bytes;
    }


    // Create an sound player from the sound array.
    protected Object createPlayer( byte[] sound )
    { 
        return null; 
    } 

    // Check if this platform can play overlapping streams
    protected boolean canPlayOverlapping()
    { 
        return false; 
    }

    // Called when a sound has been loaded and is to start playing
    protected void onPlayStarted( int soundId )
    { 
        return; 
    }

    protected void startPlayback(int soundId)
    {
        if (SdkFlags.isDebugMode())
            GameUtils.log(new StringBuffer().append("SDKSound Try to start the playback for sound :").append(soundId).toString(), 1);

        // if sound is off then return
        if( !soundEnable )
            return;

        //just ignore the request of play
        if ( canPlayOverlapping() && soundConfig == 1 )
        {
            if (SdkFlags.isDebugMode()) //just a warning
                GameUtils.log( new StringBuffer().append( "SDKSound The request of playing sound : " ).append( soundId ).append( "is ignored .The sound configuration is set to IGNORE" ).toString(), 1 );
            return;
        }

        stopPlayback( currentSoundId );

        //load sound again if necessary
        loadSound(soundId);
        
        onPlayStarted( soundId );
    }


    // Provides access to the current sound
    protected Object getCurrentSound( int id )
    {
        return currentSound;
    }

    protected void stopPlayback(int soundId)
    {

    }

    /********************************** ************************
    *       vibrate()
    *       
    * Runs the device's vibrator for the given number of milliseconds
    ************************************************************/
    public void vibrate(int duration)
    {
        javax.microedition.lcdui.Display.getDisplay( GameUtils.midlet ).vibrate( duration );
    }
}
