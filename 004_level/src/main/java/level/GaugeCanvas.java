/*
 * Draws a tilt gauge: three axis buttons, a gradient bar with a ball placed by the stored angle,
 * and the angle as text. initialize loads the images, picks the first rotation sensor, connects
 * the reader and starts a polling thread. That thread reads the selected axis into angle and asks
 * for repaints. Touching a button changes selected, which the thread reads through the static
 * accessors below. midlet must be set before the exit key is pressed.
 */
package level;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public final class GaugeCanvas extends Canvas 
{
	private SensorReader reader; //obtains data from the rotation sensor
    private int          angle;  //the tilt angle [deg]
    private int selected; //current active axis

    public Midlet         midlet;     //parent midlet
    private Image normalImage;  //X,Y,Z button (unchecked)
    private Image currentImage; //X,Y,Z button (checked)
    private Image          gradientImage;  //gauge gradient background
    private Image          ballImage;      //gauge ball
    private int            gradientHalfHeight;
    
    public GaugeCanvas()
    {
        reader = new SensorReader();
        angle = 0;
        selected = 0;
    }

    /**Initializes this canvas, including loading of images,
    starting the sensor thread and connecting to the sensor.*/
    public final void initialize()
    {
        setFullScreenMode(true);
        
        try
        {
            normalImage =     Image.createImage("/normal.png");
            currentImage =     Image.createImage("/current.png");
            gradientImage = Image.createImage("/gradnt.png");
            ballImage =     Image.createImage("/ball.png");
            // Centers the gradient vertically and places the ball and angle text; stays 0 if
            // loading fails.
            gradientHalfHeight = gradientImage.getHeight() / 2;
        }
        catch(Exception ex)
        {
            //nothing to do here...
        }
        
        //create polling thread
        SensorPollThread pollThread = new SensorPollThread(this);
        
        //find data channel
        SensorInfo si[];
        // If no sensor is found, sensorInfo stays null and connect swallows the resulting
        // exception, so the axes keep reading 0.
        if((si = SensorManager.findSensors("rotation", "device")) != null && si.length > 0)
            reader.sensorInfo = si[0];
        reader.connect(true);
    
        // Started after connect so the first reads see a registered listener when a sensor exists.
        pollThread.start();
    }



    /**Repaints the image by moving the ball*/
    public final void paint(Graphics g)
    {
        g.setColor(0xE6DDD5);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        
        
        // Buttons are 41 px apart starting at x=60; the one matching selected gets the checked
        // image.
        if (selected == 0)
        	g.drawImage(currentImage, 60, 20, 0);
        else
        	g.drawImage(normalImage, 60, 20, 0);
        
        if (selected == 1)
        	g.drawImage(currentImage, 101, 20, 0);
        else
        	g.drawImage(normalImage, 101, 20, 0);
        
        if (selected == 2)
        	g.drawImage(currentImage, 142, 20, 0);
        else
        	g.drawImage(normalImage, 142, 20, 0);   
        
        
        
        
        
        g.setColor(0x401516);
        int smallHeight = g.getFont().getHeight() / 2;
        g.drawString("X", 80 - (g.getFont().stringWidth("X")/2), 45 - smallHeight, 0);
        g.drawString("Y", 121 - (g.getFont().stringWidth("X")/2), 45 - smallHeight, 0);
        g.drawString("Z", 162 - (g.getFont().stringWidth("X")/2), 45 - smallHeight, 0);
        
        // Centers the gradient in the space left after the margins and bottom box, shifted down
        // 60. For example, height 320 and gradient height 60 give (320-120)/2 - 30 + 60 = 130.
        int h = (this.getHeight() - 20 - 20 - 40 - 40) / 2 -
            gradientHalfHeight + 60;
        g.drawImage(gradientImage, 20, h, 0);
        
        g.setColor(0x401516);
        String angleStr = Integer.toString(angle);
        g.drawString(angleStr, this.getWidth() / 2 -
                    g.getFont().stringWidth(angleStr) / 2, h + gradientHalfHeight + 25, 0);
                    
        //in the normal position, the ball should be drawn at x=110, -180deg is at x=21,
        //180deg is at x=199
        
        int pos;
        // Maps -180..180 linearly onto x=21..199 with integer division. For example, -90 gives 110
        // - 89*90/180 = 110 - 44 = 66.
        if(angle < 0)
            pos = 110 - (110 - 21)* -angle/180;
        else
            pos = 110 + (199 - 110)* angle/180;
        g.drawImage(ballImage, pos, h + gradientHalfHeight - 23, 0);
        g.setColor(0xB4A291);
        // Bottom box is 40 px high, 20 px above the screen edge; the two text lines below sit
        // inside it.
        g.drawRect(20, this.getHeight() - 20 - 40, 200, 40);//border
        
        g.setColor(0x401516);
        
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("Created By: Jane Doe", this.getWidth() / 2 -
                    g.getFont().stringWidth("Created By: Jane Doe") / 2, this.getHeight() - 20 - 35, 0);
        g.drawString("www.gauge.example", this.getWidth() / 2 -
                    g.getFont().stringWidth("www.gauge.example") / 2, this.getHeight() - 20 - 18, 0);
        
    }

    protected final void keyPressed(int k)
    {
        //right softkey at the bottom of the screen   
        if(k == -7)
            midlet.notifyDestroyed(); //exit the application    
    }

    protected final void keyReleased(int i) {}
    protected final void keyRepeated(int i) {}
    protected final void pointerDragged(int x, int y) {}

    protected final void pointerPressed(int x, int y) 
	{
		// Hit areas are open intervals, so x=100 or x=141 select nothing; a touch outside all
		// three keeps the previous axis.
		if ((x > 60) && (x < 100) && (y > 20) && (y < 60))
			selected = 0;			
		if ((x > 101) && (x < 141) && (y > 20) && (y < 60))
			selected = 1;
		if ((x > 142) && (x < 182) && (y > 20) && (y < 60))
			selected = 2;
			
  	}

    protected final void pointerReleased(int x, int y) {}

    /**
     * Package-level accessors let the polling thread read and write the private state of the
     * canvas.
     */
    static int getSelected(GaugeCanvas canvas)
    {
        return canvas.selected;
    }

    /**
     * Returns the stored value unchanged.
     */
    static int setAngle(GaugeCanvas canvas, int angle)
    {
        canvas.angle = angle;
        return angle;
    }

    static SensorReader getReader(GaugeCanvas canvas)
    {
        return canvas.reader;
    }

    static int getAngle(GaugeCanvas canvas)
    {
        return canvas.angle;
    }

}
