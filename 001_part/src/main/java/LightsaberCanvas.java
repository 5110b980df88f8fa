/*
 * Runs the app's screens as a state machine on a background thread. State 0 draws a title once,
 * state 1 loads buttons, handle, saber images and sound players, state 2 shows a start screen with
 * looping music until a touch near the bottom, and state 3 ignites and swings the saber. Touch and
 * key callbacks on the UI thread only record positions, flags and the last key in fields that each
 * loop tick reads; the tick then clears the press flags and sleeps redrawDelay ms. stopGame ends
 * the loop, and showNotify starts a new thread when none is current.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class LightsaberCanvas extends GameCanvas implements Runnable
{
    private Midlet app = null;
    private Thread t = null;
    /**
     * Milliseconds slept after each tick: 2500 keeps the title visible, 200 follows loading, and
     * 40 from the start screen on gives about 25 ticks per second.
     */
    private int redrawDelay;
    /**
     * 0 title, 1 loading, 2 start screen, 3 saber screen; the value only moves forward.
     */
    private int gameState;
    private boolean isRunning;
    /**
     * Set by pointerPressed and cleared at the end of each tick, so a press is acted on in at most
     * one tick.
     */
    private boolean pointerPressed;
    /**
     * Becomes true when the handle is tapped and blocks another ignition until loadLightImages
     * clears it.
     */
    private boolean handleHasBeenSelected;
    private boolean pointerWasReleased;

    private Graphics g;

    private Sprite handle;
    private Image handleImage;

    private Image lightImage;

    private Image[] saberImages;
    /**
     * Index into saberImages chosen from the horizontal drag position; lastSaberImage keeps the
     * previous pick so the swing sound plays only on a change.
     */
    private int saberImage, lastSaberImage;

    /**
     * Ignition animation state: each tick adds 25 to lightHeight and lifts lightTop by 20 until
     * lightHeight is no longer below 210.
     */
    private int lightTop, lightHeight;
    private boolean lightOn;
    
    private Player lightswing, lightignite, scrollmusic;

    /**
     * preMoveX and preMoveY hold where the last press began, preDragX the latest x of a press or
     * drag, preKey the last released key code, and preKeyCount the Back presses counted in the
     * saber screen.
     */
    private int preMoveX, preMoveY, preDragX, preKey;
    private int preKeyCount;
    
    /**
     * selected points at one of the five buttons and is compared by x position to find which one
     * it is.
     */
    private ImageButton red, green, blue, purple, orange, selected;

    private Random random;
    
    public LightsaberCanvas(Midlet m, Display d)
    {
        super(true);
        this.app = m;

        setFullScreenMode(true);
        // One off-screen Graphics is reused by every tick; nothing reaches the display until
        // flushGraphics.
        g = getGraphics();
        gameState = 0;
        
        isRunning = true;
        pointerWasReleased = false;
        handleHasBeenSelected = false;
        pointerPressed = false;
        
        redrawDelay = 2500;

        // Started here so the title is drawn right away; showNotify only replaces it after
        // stopGame has cleared t.
        t = new Thread(this);
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    protected final void showNotify()
    {
    	// A new thread is started only when hideNotify or stopGame has let the last one go; the
    	// constructor's thread is still t when the canvas is first shown.
    	if(t == null)
        {
	        isRunning = true;
	        pointerWasReleased = false;
	        pointerPressed = false;
	        
	        t = new Thread(this);
	        t.setPriority(Thread.MAX_PRIORITY);
	        t.start(); 
        }
    }

    protected final void hideNotify()
    {
        // Clearing t here lets showNotify start a new loop when the canvas is shown again.
        stopGame();
    }


    public final void stopGame()
    {
    	isRunning = false;
        t = null;
    }
    
    /**
     * Puts the saber back to an unlit handle so it must be tapped again. With reset false only the
     * state is cleared (the first Back press); with reset true the light and three saber images
     * are also read from the given folder, and a load failure is ignored.
     */
    private void loadLightImages(boolean reset, String folder)
    {
    	handleHasBeenSelected = false;
    	lightOn = false;
    	// Same starting height as in state 1, just above the handle.
    	lightTop = getHeight() - handleImage.getHeight() - 48;
    	lightHeight = 0;
    	saberImage = 1;
    	lastSaberImage = 1;
    	if(reset)
    		try {
    			lightImage = Image.createImage("/images/"+folder+"/light.png");
                String saberPath  = "/images/"+folder+"/lightsaber";
                saberImages[0] = Image.createImage(saberPath + "0.png");
                saberImages[1] = Image.createImage(saberPath + "1.png");
                saberImages[2] = Image.createImage(saberPath + "2.png");

    		} catch(Exception e) { }
    }

    public final void run()
    {
    	Image img;
		Font smallFont;
        // A thread that is no longer t ends here, so a quick hide and show runs one loop only.
        while(isRunning && t == Thread.currentThread())
        {
            switch(gameState)
            {
                case 0:	// Initialize Title Screen
				{
					try
					{
						// Clear the top 400 for Notice display
						g.setColor(0,0,0);
						// Only the top 400 px are cleared and flushed below, so the notice fits
						// that band.
						g.fillRect(0,0,getWidth(),400);
						// Load the game title image and display it
						img = Image.createImage("/images/navigation/title.png");
						g.drawImage(img, getWidth()/2, 50, Graphics.TOP | Graphics.HCENTER);
						// Display the Notice
						g.setColor(255,255,255);
						smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
						g.setFont(smallFont);
						// The notice starts 80 px below the height of the title image, one font
						// height per line, and the banner is centered 45 px below the last line.
						int y = img.getHeight()+80;
						g.drawString("Graphics by Alex Example", getWidth()/2, y , Graphics.HCENTER | Graphics.TOP);
						y += smallFont.getHeight();
						g.drawString("version 2.0", getWidth()/2, y , Graphics.HCENTER | Graphics.TOP);						
						y += smallFont.getHeight();
						g.drawString("Sample Apps Studio", getWidth()/2, y , Graphics.HCENTER | Graphics.TOP);						
						y += 45;
						img = Image.createImage("/images/navigation/banner_logo.png");
						g.drawImage(img, getWidth()/2, y, Graphics.HCENTER | Graphics.VCENTER);

						flushGraphics(0,0,getWidth(),400);
					} catch(Exception e) { }
					// Move on to next game state
					gameState = 1;
					break;
				}
				case 1: // Initialize data
                {
					try
					{
                        this.random = new Random();
			        	random.setSeed( System.currentTimeMillis() );

			        	// Setup navigation hotspot icons
						img = Image.createImage("/images/navigation/red_button.png");
						// Buttons run left to right from x=16 with 4 px gaps, each 4 px above the
						// screen bottom; with 40 px wide images green sits at 60 and blue at 104.
						red = new ImageButton(img, null, 16, getHeight() - img.getHeight() - 4);
						img = Image.createImage("/images/navigation/green_button.png");
						green = new ImageButton(img, null, red.getX() + red.getWidth() + 4, getHeight() - img.getHeight() - 4);
						img = Image.createImage("/images/navigation/blue_button.png");
						blue = new ImageButton(img, null, green.getX() + green.getWidth() + 4, getHeight() - img.getHeight() - 4);
						img = Image.createImage("/images/navigation/purple_button.png");
						purple = new ImageButton(img, null, blue.getX() + blue.getWidth() + 4, getHeight() - img.getHeight() - 4);
						img = Image.createImage("/images/navigation/orange_button.png");
						orange = new ImageButton(img, null, purple.getX() + purple.getWidth() + 4, getHeight() - img.getHeight() - 4);
						selected = red;
						
						// Setup lightsaber handle for initial display
						handleImage = Image.createImage("/images/handle.png");
						handle = new Sprite(handleImage);
						// Centers the handle, its bottom 48 px above the screen bottom; this
						// Sprite only serves the tap hit-test in state 3.
						handle.setPosition((getWidth() - handleImage.getWidth()) / 2,
											getHeight() -  handleImage.getHeight() - 48);

						// Save red as a default
						lightImage = Image.createImage("/images/red/light.png");
						// The array is allocated only here, so loadLightImages needs state 1 to
						// have run.
						saberImages = new Image[3];
						saberImage = 1;
						lastSaberImage = 1;
		                final String saberPath  = "/images/red/lightsaber";
		                
		                saberImages[0] = Image.createImage(saberPath + "0.png");
		                saberImages[1] = Image.createImage(saberPath + "1.png");
		                saberImages[2] = Image.createImage(saberPath + "2.png");
						lightTop = getHeight() - handleImage.getHeight() - 48;
						lightHeight = 0;
						lightOn = false;
						preKey = 0;
						preKeyCount = 0;
                        
                        // Each player is realized and prefetched up front so start in state 3 does
                        // not wait on loading.
                        lightswing = Manager.createPlayer(getClass().getResourceAsStream("/audio/lightsaber01.wav"), "audio/x-wav");
                        lightswing.realize();
                        lightswing.prefetch();
                        lightignite = Manager.createPlayer(getClass().getResourceAsStream("/audio/lightsaber03.wav"), "audio/x-wav");
                        lightignite.realize();
                        lightignite.prefetch();
                        scrollmusic = Manager.createPlayer(getClass().getResourceAsStream("/audio/sw_intro.wav"), "audio/x-wav");
                        scrollmusic.realize();
                        scrollmusic.prefetch();
                        // A loop count of -1 makes the intro music repeat without end.
                        scrollmusic.setLoopCount(-1);
	        		} catch(Exception e) { }
	        		// Move on to next game state - Start Screen
	        		flushGraphics();
        			redrawDelay = 200;
	        		gameState = 2;
                    break;
	        	}
	        	case 2:	// Draw Start Screen
	        	{
	        		try
	        		{
		        		// Runs every tick; on a Player that is already started, start has no
		        		// effect, so the music keeps looping instead of restarting.
		        		scrollmusic.start();
				    } catch(Exception e) { }
				    redrawDelay = 40;

				    // Key code -8 is handled as the Back key, as the on-screen text describes;
				    // here it exits at once.
				    if(preKey == -8)
				    	app.exitApp();
	        		g.setColor(0,0,0);
					g.fillRect(0,0,getWidth(),getHeight());
        			// Draw Title on top
        			try
        			{
						img = Image.createImage("/images/navigation/title.png");
						g.drawImage(img, getWidth()/2, 50, Graphics.TOP | Graphics.HCENTER);
			    	} catch(Exception e) { }
		    		// Instructions
        			g.setColor(255,255,255);
					// Both lines are bottom-aligned: with a 16 px font the instructions end at
					// height-64 and "Touch Here" at height-32.
					g.drawString("Back key = retract light then exit", getWidth()/2, getHeight() - g.getFont().getHeight()-g.getFont().getHeight()-g.getFont().getHeight()-g.getFont().getHeight(),
			    								Graphics.BOTTOM | Graphics.HCENTER);
					g.drawString("Touch Here", getWidth()/2, getHeight() - g.getFont().getHeight()-g.getFont().getHeight(),
			    								Graphics.BOTTOM | Graphics.HCENTER);
	        		flushGraphics();
	        		// A press in the bottom 50 px moves on; preMoveY is reset so that same touch
	        		// is not read again by the saber screen's swing band.
	        		if(preMoveY > getHeight()-50)
	        		{
	        		    try
	        		    {
	        		        scrollmusic.stop();
	        		    } catch(Exception e) { }
	        			gameState = 3;
	        			preMoveY = 0;
	        		}
					break;
				}
                case 3:	// main
                {
                    // The first Back retracts the light; a second one before the handle is tapped
                    // again exits, since a handle tap resets preKeyCount. preKey is cleared so one
                    // release counts once.
                    if(preKey == -8)
                    {
                    	preKey = 0;
                    	// hit back twice
                    	if(++preKeyCount > 1)
                    	{
                			app.exitApp();
                    	} else {
	                        loadLightImages(false, null);
                    	}
                    }
                    
					// Select button
					if(!pointerWasReleased && pointerPressed)
					{
					    // The handle is tested first, so while it is unlit a tap on it wins over
					    // the buttons; the bounds are strict as in HitBox.contains.
					    if(!handleHasBeenSelected
					        && preMoveX > handle.getX() && preMoveX < (handle.getX() + handle.getWidth())
					        && preMoveY > handle.getY() && preMoveY < (handle.getY() + handle.getHeight())) {
					        
					        preKeyCount = 0;
					        handleHasBeenSelected = true;
                            lightOn = true;
					        try {
					            lightignite.stop();
					            lightignite.start();
					        } catch(Exception e) { }
					    } else if(red.contains(preMoveX, preMoveY) && selected.getX() != red.getX()) {
							selected = red;
	                        loadLightImages(true, "red");
						} else if(green.contains(preMoveX, preMoveY) && selected.getX() != green.getX()) {
							selected = green;
	                        loadLightImages(true, "green");
						} else if(blue.contains(preMoveX, preMoveY) && selected.getX() != blue.getX()) {
							selected = blue;
	                        loadLightImages(true, "blue");
						} else if(purple.contains(preMoveX, preMoveY) && selected.getX() != purple.getX()) {
							selected = purple;
	                        loadLightImages(true, "purple");
						} else if(orange.contains(preMoveX, preMoveY) && selected.getX() != orange.getX()) {
							selected = orange;
	                        loadLightImages(true, "orange");
						}
					}
					// Animate light
					g.setColor(0,0,0);
				    g.fillRect(0,0, getWidth(), getHeight());
                    // From 0, lightHeight goes 25, 50 … 225, so the light is drawn in 9 ticks and
                    // rises 180 px; the next tick turns lightOn off.
                    if(lightOn && lightHeight < 210)
                    {
                        lightHeight += 25;
                        lightTop -= 20;
                        g.drawImage(lightImage, getWidth()/2, lightTop, Graphics.TOP | Graphics.HCENTER);
                    } else
                        lightOn = false;
			        // Do a black blank
                    if(lightOn)
					{
						g.setColor(0,0,0);
					    g.fillRect(0, red.getY() - 12, getWidth(), red.getHeight() + 24);
					}
                    
			        // Swinging works only once ignition has finished. The press must start in the
			        // band from the handle's height above the bottom to 4 px above the buttons,
			        // and dragging then moves preDragX.
			        if(!lightOn && lightHeight >= 210)
			        {
			            if(preMoveY > getHeight()-handleImage.getHeight() && preMoveY < red.getY() - 4)
			            {
			            	// With a 240 px wide screen the center is 120: x below 90 picks 0, x
			            	// above 150 picks 2, and anything between picks 1.
			            	if(preDragX < ((getWidth()/2)-30))
			            		saberImage = 0;
			            	else if(preDragX > ((getWidth()/2)+30))
			            		saberImage = 2;
			            	else
			            		saberImage = 1;
			            	
			            	// The sound plays only when moving to a side image that differs from
			            	// the last one; passing through the center resets lastSaberImage to 1,
			            	// so the next side swing sounds again.
			            	if(saberImage != 1 && saberImage != lastSaberImage)
			            	{
			            	    try {
			            	        lightswing.stop();
			            	        lightswing.start();
			            	    } catch(Exception e) { }
			            	}
				            lastSaberImage = saberImage;
			            }
			            
			            g.drawImage(saberImages[saberImage], getWidth()/2, getHeight() - 48, Graphics.HCENTER | Graphics.BOTTOM);
			        }  else
					{
						// Drawn before ignition and during the animation, one pixel higher than
						// the saber images.
						g.drawImage(handleImage, getWidth()/2, getHeight() - 49, Graphics.HCENTER | Graphics.BOTTOM);
					}
                    
                    red.paint(g);
                    green.paint(g);
                    blue.paint(g);
                    purple.paint(g);
                    orange.paint(g);

                    // Outline selection
					g.setColor(255,255,255);
					g.drawRect(selected.getX(), selected.getY(), selected.getWidth(), selected.getHeight());

                    flushGraphics();
                    break;
				}
                default:
                    break;
            }
            
            // Clearing these after every tick makes each press count once, whatever state handled
            // it.
            pointerWasReleased = false;
            pointerPressed = false;

            try
            {
                Thread.sleep(redrawDelay);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected final void keyReleased(int key)
    {
		// Only records the key; the loop reads and clears it on a later tick.
		preKey = key;
    }

    /*******************************
     * handles dragging of the stick
     */
    protected final void pointerDragged(int x, int y)
    {
        preDragX = x;
        // A drag clears the press flags, so a press followed by a drag before the next tick is not
        // treated as a tap.
        pointerPressed = false;
        pointerWasReleased = false;
    }

    protected final void pointerPressed(int x, int y)
    {
		preMoveX = x;
		preMoveY = y;
		preDragX = x;
		pointerPressed = true;
		pointerWasReleased = false;
    }

    protected final void pointerReleased(int x, int y)
    {
        // A release before the loop reads the press cancels it as a tap.
        pointerWasReleased = true;
        pointerPressed = false;
    }
}
