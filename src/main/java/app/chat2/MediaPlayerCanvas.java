/*
 * Shows images and plays audio and video from in-memory bytes. playByExtension picks a path from
 * the file name suffix. Images go through playFile and showImage and are painted centred. Audio
 * goes through playMedia, which shows a default image and starts a player. Video goes through
 * playVideo, which sets up direct video, collects volume, rate and frame controls, and calls
 * startPlayback. startPlayback starts this object as a thread that polls the media time. The
 * player field is shared by command, key, pointer and listener callbacks and by that thread. The
 * thread runs until closePlayer or stop sets player to null.
 */
package app.chat2;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import view.Imoka;

/**
 * Canvas that shows images and plays audio and video files with MMAPI.
 * */
public class MediaPlayerCanvas  extends Canvas
        implements Runnable, PlayerListener, CommandListener {  
	private Imoka app;
	private Player player = null;
	VideoControl videoControl;
	private Command initCommand;
	private Command playCommand;
	private Command pauseCommand;
	private Command stopCommand;
	private Command backCommand;
	 /**
	  * 0 paints the splash, 1 paints the current image, and -1, set by startPlayback, paints
	  * nothing so direct video can show.
	  */
	 private int paintState;
	/**
	 * This is set by startPlayback and read by pointerPressed and toBarX to map media time to bar
	 * positions.
	 */
	long duration;
	Thread playbackThread;
    /**
     * This holds the media time last drawn on the progress bar; -1 before the first repaint.
     */
    long lastPosition = -1;
     /** Y offset of bar */
     private int barY = 136;
     /** Height of the progress bar */
     private int barHeight = 8;
     /** Width of the progress bar thumb */
     private int thumbWidth = 6;
     VolumeControl volumeControl;
 	RateControl rateControl;
 	FramePositioningControl framePositioning;
     /** Image to paint */
     private Image image = null;
     /** Screen width */
     private int screenWidth = 0;
     /** Screen height */
     private int screenHeight = 0;

  
    public MediaPlayerCanvas(Imoka app){
    	this.app = app;
    	try{
    	// If initUi fails, the error is printed and the canvas is still built.
    	initUi();
    	} catch(Exception ex){
    		ex.printStackTrace();
    	}
    }

    public void showStopCommand(){
		addCommand(stopCommand);
	}
    
    public void closePlayer(){
        synchronized (this) {
            // The player is stopped before it is closed, and both happen under the same lock that
            // playVideo uses when it creates the player.
            stopPlayer(); 
            if (player != null) {
                player.close();
                player = null;
            }
        }
        // Dropping the thread reference does not stop the thread; its loop ends because player is
        // now null.
        playbackThread = null;
    }
    /**
    * Events handler
    * */
    public void commandAction(Command c, Displayable d){
    	// Init runs once: it is replaced by Back and opens the main menu.
    	if(c == initCommand)
    	{
    		removeCommand(initCommand);
    		addCommand(backCommand);
    		app.setScreen(app.mainMenu);
    	}
       else if(c == backCommand){
    		removeCommand(stopCommand);
    		app.setScreen(app.fileBrowser);
    		closePlayer();
    	}
        else if( c == stopCommand) {
        	stop();
	        }
        else if ( c == pauseCommand) {
            removeCommand(pauseCommand);
            addCommand(playCommand);
            // Pause only stops the player, so the media time is kept and Play resumes from there
            // through startPlayback.
            stopPlayer();
        }
        else if ( c == playCommand) {
            removeCommand(playCommand);
            addCommand(pauseCommand);
            startPlayback();
        }
    }

    /**
    * Stops, releases and closes the current player.
    * */
    public void resetPlayer() throws MediaException
    {
      //if there is a player open, close it
        if(player != null)
        {
            // Each check reads the state again. stop moves a started player to PREFETCHED,
            // deallocate then moves it to REALIZED, and the last check closes it, so a playing
            // player is taken all the way to closed.
            if(player.getState() == Player.STARTED)
                player.stop();

            if(player.getState() == Player.PREFETCHED)
                player.deallocate();

            if(player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED)
                player.close();
        }
        // The field is cleared in every case, including when the player was already closed.
        player = null;
    }
    
	/**		
	 * Init GUI object
	 */
	private void initUi() throws Exception
	{
		screenWidth = getWidth();
        screenHeight = getHeight();
        // The splash shows until an image is set.
        paintState = 0;
		
		// Initialize the Commands area
		initCommand = new Command("Init", Command.OK, 1);
		backCommand = new Command("Back", Command.BACK, 1);
		playCommand = new Command("Play", Command.SCREEN, 1);
        pauseCommand = new Command("Pause", Command.SCREEN, 1);
        //add/create the stop command
        stopCommand = new Command("Stop",Command.SCREEN, 2);		
		// Adds the commands to our screen and
		// hooks this form to listen to the commands action

		addCommand(initCommand);
		setCommandListener(this);
	}

	/**
	 * Key events handler
	 * @param keyCode int
	 */
			     
	public void keyPressed(int keyCode){
		long ms=0;
		    switch(keyCode){
		     case Canvas.KEY_POUND:
		         if(volumeControl!=null) {
	     			 int level=volumeControl.getLevel();
		             // VolumeControl clamps levels to 0–100, so repeated presses stop at the
		             // limits.
		             level+=10;
		             volumeControl.setLevel(level);		     			 
		         }
		         
		         break;
		     case Canvas.KEY_STAR:
     			 if(volumeControl!=null) {
	     			 int level=volumeControl.getLevel();
     				 level-=10;
     				 volumeControl.setLevel(level);
	     		 }
		         break;
		     case Canvas.KEY_NUM0:
		    	if(volumeControl!=null) 
					volumeControl.setMute(!volumeControl.isMuted());
		         break;
		     case Canvas.KEY_NUM1:
		     case Canvas.KEY_NUM3:
		         if(player==null) return;
		         ms=player.getMediaTime();
		         long duration=player.getDuration();
		         // Seeking moves by a tenth of the duration in microseconds. With a 60 s duration
		         // the step is 6 s, and a forward seek from 57 s is clamped to 60 s.
		         if(duration==Player.TIME_UNKNOWN || ms==Player.TIME_UNKNOWN) return;
		         try {
			         if(keyCode==Canvas.KEY_NUM3) {
			             ms += (duration/10);
			             if(ms>duration) ms=duration;
			             player.setMediaTime(ms);
			         }
			         else if(keyCode==Canvas.KEY_NUM1) {
			             ms -= (duration/10);
			             if(ms<0) ms=0;
			             player.setMediaTime(ms);
			         }
		         } catch (MediaException me) {
		         }
		         break;
		     case Canvas.KEY_NUM2:
		
		
		         try {
		             // Key 2 toggles between started and stopped.
		             if(player.getState()==Player.STARTED)
		                 player.stop();
		             else
		                 player.start();
		         } catch (Exception ex) {
		         }
		         break;
		     case Canvas.KEY_NUM4:
		         if(rateControl==null) break;
		         int rate=rateControl.getRate();
		         // Rates are in milli-percent, so a step of 10000 is ten percentage points off the
		         // normal rate of 100000. setRate keeps the value within what the player supports.
		         rate-=10000;
		         rateControl.setRate(rate);
		         break;
		     case Canvas.KEY_NUM5:
		         try {
		             // Key 5 rewinds to the start and releases resources, leaving the player
		             // realized.
		             player.stop();
		             player.setMediaTime(0);
		             player.deallocate();
		         } catch (Exception me) {
		         }
		         break;
		     case Canvas.KEY_NUM6:
		         if(rateControl==null) break;
		         rate=rateControl.getRate();
		         rate+=10000;
		         rateControl.setRate(rate);
		         break;
		     case Canvas.KEY_NUM7:
		         if(framePositioning!=null)
		             framePositioning.skip(-1);
		         break;
		         
		     case Canvas.KEY_NUM9:
		         if(framePositioning!=null)
		             framePositioning.skip(+1);
		         break;
		         
		     default:
		    	 // Any other key only repaints.
		    	 repaint();
		    	 break;
		    }
	}	
	  public static void logError( String msg ){
			System.err.println( msg );
	  }
  	public void paint(Graphics g){
        // A paintState other than 0 or 1 draws nothing.
        if (paintState==0) {
            drawSplash(g);
        } else if (paintState==1){        
	        //refresh width and height parameters
	        screenWidth = getWidth();
	        screenHeight = getHeight();
	        //clear the screen
	        g.setColor(255,255,255);
	        g.fillRect(0,0, screenWidth, screenHeight);	        
	        g.drawImage(image,screenWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.VCENTER);
        }
	}

    public void showImage(byte [] data, String title){
		setTitle(title);
		try{
			// Image data is decoded from the given bytes; any failure is rethrown as
			// IllegalArgumentException.
			image = Image.createImage(data,0,data.length);
			 paintState=1;
			repaint();
		}catch(Exception ex){
			ex.printStackTrace();
			logError(ex.getMessage());
			// playFile shows the error and leaves the canvas unshown.
			throw new IllegalArgumentException(ex.getMessage());
		}
    }
    
    /*
    * Returns the mimetype for the given filename, or an empty string
    **/
    public String getMimeType(String fileName){
    	// The suffix test is case-sensitive, so "CLIP.MP3" gives an empty string.
    	String mimetype="";
    	if (fileName.endsWith(".mpg")) {
    		mimetype="video/mpeg";
    	}
    	else if (fileName.endsWith(".wav")) mimetype="audio/x-wav";
    	else if (fileName.endsWith(".mid")) mimetype="audio/midi";
    	else if (fileName.endsWith(".mp4")) {
    		// The platform name is lowercased before the prefix test; Sony devices get a different
    		// video type for .mp4 and .3gp.
    		String platform= System.getProperty("microedition.platform");
    		if (platform.toLowerCase().startsWith("nokia")) {
    			mimetype="video/mp4";
    		} else if (platform.toLowerCase().startsWith("sony")) {
    			mimetype="video/mp4v-es";
    		} else {
    			mimetype="video/mp4";
    		}
        	}
    	else if (fileName.endsWith(".mp3")) mimetype="audio/mpeg";
    	else if (fileName.endsWith(".3gp")) {
			String platform=System.getProperty("microedition.platform");
    		if (platform.toLowerCase().startsWith("nokia")) {
    			mimetype="video/3gpp";
    		} else if (platform.toLowerCase().startsWith("sony")) {
    			mimetype="video/h263-2000";
    		} else {
    			mimetype="video/3gpp";
    		}
    	} 
    	else if (fileName.endsWith(".amr")) mimetype="audio/amr";
    	else if (fileName.endsWith(".raw")) mimetype="audio/raw";
    	else if (fileName.endsWith(".awb")) mimetype="audio/amr-wb";
		else if (fileName.endsWith(".mxmf")) mimetype="audio/mobile-xmf";
		else if (fileName.endsWith(".rmf")) mimetype="audio/rmf";
		else if (fileName.endsWith(".aac")) mimetype="audio/aac";
    	return mimetype;
    }
    
    public void showDefaultImage(String title){
    	setTitle(title);
		try{
			// Audio files show this resource image while they play.
			image = Image.createImage("/res/corchea1.png");
			paintState=1;
			repaint();
		}catch(Exception ex){
			ex.printStackTrace();
			logError(ex.getMessage());
		}
    }
    
    public boolean isSupportedType(String fileName){
    	String[] ctypes=Manager.getSupportedContentTypes(null);
    	// Image suffixes are accepted without consulting the player's content types.
    	if (fileName.endsWith(".png")  ||  fileName.endsWith(".gif") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") ||
			    fileName.endsWith(".bmp") || fileName.endsWith(".wbmp"))  
    	{
    		return  true;
		}
          	String mimetype = getMimeType( fileName );
    	if (mimetype!="" || mimetype!=null ) {
    		for (int i=0;i<ctypes.length;i++) {
    			System.out.println( "content-Type: " + ctypes[i] );
				// A match needs the lowercased content type to equal the mime type exactly.
				if (ctypes[i].toLowerCase().equals(mimetype)) {
	    			return true;
    			}
    		}
    	}
    	return false;
    }
    
    /**
     * Procedure to play a file
     * */
    private void playFile(FieldValue file) {
        String fileName = file.getName();
        byte [] data = file.getData();
        try
        {
        	System.out.println("Playing: "+fileName);
        	// The image is decoded before the screen switches, so a decode failure leads to the
        	// alert and the canvas is not shown.
        	showImage(data,fileName);
        	app.setScreen(this);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            app.showAlert("Error", "Error trying to play the file"+fileName, 0, app.fileBrowser);
        }
    }
    
    public void playByExtension(FieldValue file){
    	String fileName = file.getName();
    	
    	// Audio suffixes go to playMedia, image suffixes to playFile, and video suffixes to
    	// playVideo with a platform-dependent type.
    	if (fileName.endsWith(".wav")) {
    		playMedia(file, "audio/x-wav");
		}
    	else if (fileName.endsWith(".mid")) {
    		playMedia( file, "audio/midi");
		}
    	else if (fileName.endsWith(".au")) {
    		playMedia ( file, "audio/basic");
		}
		else if (fileName.endsWith(".mp3")) {
			playMedia( file, "audio/mpeg");
		}
		else if (fileName.endsWith(".amr")) {
			playMedia( file, "audio/amr");
		}
		else if (fileName.endsWith(".awb")) {
			playMedia( file, "audio/amr-wb");
		}	
		else if (fileName.endsWith(".raw")) {
			playMedia( file, "audio/raw");
		}
		else if (fileName.endsWith(".mxmf")) {
			playMedia( file, "audio/mobile-xmf");
		}
		else if (fileName.endsWith(".rmf")) {
			playMedia( file, "audio/rmf");
		}	
		else if (fileName.endsWith(".aac")) {
			playMedia( file, "audio/aac");
		}
		else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
			playFile(file);
			System.out.println(">>>Es jpg...");
			
			
		}
		else if (fileName.endsWith(".gif")) {
			playFile(file);
			System.out.println(">>>It's gif...");
			
		}
		else if (fileName.endsWith(".bmp")) {
			playFile(file);
			System.out.println(">>>It's bmp...");
			
		}
		else if (fileName.endsWith(".wbmp")) {
			
			System.out.println(">>>It's wbmp...");
			
			String platform= System.getProperty("microedition.platform");
			if (platform.trim().startsWith("nokia")) 
			{
				playFile(file);
			} else {
				playFile(file);
			}
			
		}
		else if (fileName.endsWith(".png")) {
			
			playFile(file);
			System.out.println(">>>It's .png...");
			
			
		}
    	else if (fileName.endsWith(".mpg")) {
    		playVideo( file, "video/mpeg");
    	}
    	else if (fileName.endsWith(".3gp")) {
    	
				String platform= System.getProperty("microedition.platform");
	    		if (platform.toLowerCase().startsWith("nokia")) {
	    			playVideo( file, "video/3gpp");
	    		} else if (platform.toLowerCase().startsWith("sony")) {
	    			playVideo( file, "video/h263-2000");
	    		} else {
	    			playVideo( file, "video/3gpp");
	    		}
	    	} 
    	else if (fileName.endsWith(".mp4")) {
    		String platform=System.getProperty("microedition.platform");
    		if (platform.toLowerCase().trim().startsWith("nokia")) {
    			playVideo( file, "video/mp4");
    		} else if (platform.toLowerCase().trim().startsWith("sony")) {
    		        playVideo(file,"video/mp4v-es");
    		} else {
    			playVideo( file, "video/mp4");
    		}
    	}
			else if (fileName.endsWith(".rm")) {
			playVideo( file, "application/vnd.rn-realmedia");
    	}
    	else {
    		// Any unknown suffix shows this alert and returns to the file browser.
    		app.showAlert(  "Alert", 
		                    "iMOKA cannot play this file format. Try with the phone's players.", 0, 
		                    app.fileBrowser );
		}
    }  

    /**
     * Procedure used to play the file
     * @param  file   Source file
     * @param  type   Mime-type
     * */
    private void playMedia(FieldValue file, String type) {
        String fileName = file.getName();
        byte [] data = file.getData();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
		try {
		    // The canvas is shown with the default image before the previous player is closed and
		    // the new one is created from the byte stream. start on a new player realizes and
		    // prefetches it on its own. No listener is added here, so audio does not loop and no
		    // progress thread runs.
		    this.showStopCommand();
		    this.showDefaultImage(fileName);
		    app.setScreen(this);
		    closePlayer();
			player = Manager.createPlayer(inputStream, type);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
            app.showAlert("Error", "Error trying to play the file"+fileName, 0, app.fileBrowser);
		} 
    }
    
    private void playVideo(FieldValue file, String type) {
        String fileName = file.getName();
        byte [] data = file.getData();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
		
    	
        try {
			// The previous player is closed first, so the synchronized block creates a new one and
			// attaches this listener.
			closePlayer();
			synchronized(this) {
				if(player==null) {
					player=Manager.createPlayer(inputStream, type);
					player.addPlayerListener(this);
				}
			}
			player.realize();
			videoControl = (VideoControl)player.getControl("VideoControl");
			if(videoControl!=null) {
				// Direct video is drawn on this canvas; the location and size are set before full
				// screen is requested.
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
				videoControl.setDisplayLocation(10, 8);
				videoControl.setDisplaySize(160, 120);
				videoControl.setVisible(true);
				videoControl.setDisplayFullScreen(true);
				app.setScreen(this);
				// Playback starts only when there is a video control; without one the player is
				// prefetched but not started.
				startPlayback();
			}
	
			// The controls are kept in fields so that keyPressed can use them later.
			Control[] controls=player.getControls();
			for(int i=0;i<controls.length;i++) {
				if(controls[i] instanceof VolumeControl)
					volumeControl=(VolumeControl)controls[i];
				if(controls[i] instanceof RateControl)
					rateControl=(RateControl)controls[i];
				if(controls[i] instanceof FramePositioningControl)
					framePositioning=(FramePositioningControl)controls[i];
			}
			player.prefetch();

			if(videoControl==null) return;
		} catch(Exception me)
		{
			// Any failure closes the player and returns to the file browser with an alert.
			closePlayer();
			app.showAlert("Error", "Error trying to play the file"+fileName, 0, app.fileBrowser);
		}
                
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        // At end of media the current player is rewound and restarted, so video repeats until
        // stopped. Only players created by playVideo have this listener.
        if (event == PlayerListener.END_OF_MEDIA) {
            try {
                this.player.setMediaTime(0);
                this.player.start();
            } catch (MediaException ex) {
            }
        }
    }
    
    protected void pointerDragged(int x, int y) {
        // Dragging seeks continuously along the bar.
        pointerPressed(x, y);
    }

    protected void pointerPressed(int x, int y) {
        // The bar spans x 8 to 168. x is shifted by 8 plus half the thumb (3) and clamped to
        // 0–154. For example, x = 85 gives 74, which seeks to duration * 74 / 154, about 48% of
        // the way through.
        if (duration == Player.TIME_UNKNOWN) {
            return;
        }
        if (y >= barY && y < barY + barHeight) {
            if (x >= 8 && x <= 8 + 160) {
                x = x - 8 - 3;
                if (x < 0) {
                    x = 0;
                }
                if (x > 160 - thumbWidth) {
                    x = 160 - thumbWidth;
                }
                long midpos = (duration * x) / (160 - thumbWidth);
                try {
                    this.player.setMediaTime(midpos);
                } catch (Throwable ex) {
                }
            }
        }
    }
	
    public void clearPlayer() {
    	player = null;
    }
    
    public void run() {
        // The media time is polled every 250 ms, and only the bar area is repainted, and only when
        // the bar pixel changes. Any exception, including the player becoming null between the
        // check and the call, ends the loop.
        while (player != null) {
            try {
                long time = this.player.getMediaTime();
                if (toBarX(time) != toBarX(lastPosition)) {
                    lastPosition = time;
                    repaint(8, barY, 162, barHeight + 2 + 20);
                }
                Thread.sleep(250);
            } catch (Exception ex) {
                break;
            }
        }
    }
    
    private int toBarX(long x) {
        // Media time is mapped to 0–153 pixels. For example, 30 s of a 60 s clip gives 76.
        return (int) ((x * (159 - thumbWidth)) / duration);
    }

    public void startPlayback() {
    	// Painting stops before playback so the canvas does not draw over the video.
    	paintState=-1;
    	if(player==null) return;
    	try {
    		duration=player.getDuration();
    		player.start();
    		// The polling thread runs only for a known duration; pointerPressed also ignores an
    		// unknown duration.
    		if(duration!=Player.TIME_UNKNOWN)
    		{
    			playbackThread=new Thread(this);
    			playbackThread.start();
    		}
    	} catch (Exception ex) {
    		closePlayer();
   		}
    }

     public void stop(){
    	try{
    		// The player is cleared even when reset fails, which ends the polling thread.
    		resetPlayer();
    	} catch (MediaException me) {
    		 me.printStackTrace();
             app.showAlert("Error", "Error trying to stop the file", 0, app.fileBrowser);
    	}
    	clearPlayer();
    }
     
     public synchronized void deallocatePlayer()
     {
            // A non-null player is required.
            player.deallocate();
     }
     
     public void stopPlayer()
     {
         // A stop failure is ignored; a stopped player keeps its media time.
         if(player!=null)
         {
        	try {
				player.stop();
			} catch (MediaException e) {
			}
         }
     }

     public String getSupportedTypes(){
    	 String msg ="";
    	// Types are joined with " , " and the separator follows every entry, so {"audio/x-wav",
    	// "audio/midi"} gives "audio/x-wav , audio/midi , ".
    	String[] ctypes=Manager.getSupportedContentTypes(null);
    	for (int i=0;i<ctypes.length;i++){
    		msg = msg + ctypes[i] + " , ";   
    	}
    	return msg;
     }
    
	public void drawSplash(Graphics g) {
		  // While paintState is 0, the logo is loaded again on every paint.
		  setTitle(".:: iMoKA ::.");
	        
	        Image logo = null;
	        try {
	        	logo=Image.createImage("/res/logo_jeecom.png");
	        	logError("logo loaded");
	        } catch (Exception e) {
	        	logError("Error loading logo");
	        }
	        
	        g.setColor(255,255,255);
	        g.fillRect(0,0, screenWidth, screenHeight);	
	        
	        g.drawImage(logo,screenWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.VCENTER);
	}
}
