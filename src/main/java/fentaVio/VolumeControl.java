package fentaVio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

/**
*
* VolumeControl displays the graphical representation of the
* current state of the volume with scala bars.
* It manages also the manual control through
* traverse()
*/
public class VolumeControl extends CustomItem {

 private int height = 20;
 
 private int width = 160;
 private int minValue, maxValue;
 private static int abstand = 5;
 /**
  * The range of this control, used for painting.
  */
 private int scala;
 private int pos, posOld;
 private int scalaHMin = 5;
 private int scalaHMax = height - 1;
 
 private static int
	UPPER = 0,
	IN = 1,
	LOWER = 2;
 private int location = UPPER;
 
 
 
 /** Constructor
  * 
  * @param title
  * @param minValue
  * @param maxValue
  * @param startValue
  * 
  */
 public VolumeControl(String title, int minValue, int maxValue, int startValue) {
	 super (title);
	 this.minValue = minValue;
	 this.maxValue = maxValue;
	 scala =  maxValue - minValue;	
	 pos = startValue;
	 posOld = pos;
 }
 
 /** method for accessing the marked volume value
  * 
  * @return marked volume value
  */
 public int getVolume(){
	 return pos;
 }
 
 /** method for accessing the old volume value
  * 
  * @return old volume value
  */
 public int getOldVolume(){
	 return posOld;
 }
 
 /** Every mute or unmuting is coded into the volume value = minValue
  * 
  * @return true for muting
  */
 public boolean MuteMode(){
	 if (pos == minValue){
		 return true;
	 }else if(pos - 1 == minValue && posOld < pos){
		 return true;
	 }
	 return false;
 }
 
 /**
  * @see javax.microedition.lcdui.CustomItem#paint(javax.microedition.lcdui.Graphics, int, int)
  */
 protected void paint (Graphics g, int w, int h) {
	 // Bar width after reserving the gaps, e.g. range 10: (160 - (10*5 - 1)) / 10 = 11 pixels.
	 int scalaW = (width - (scala * abstand - 1)) / scala;
	 int startPosW = 0;
	// for painting scala bars the following settings
	 int scalaH = scalaHMin;	 
	 
	 g.setColor(0, 0, 0); 
	 for(int i = minValue; i < scala; i++){
		// Each bar is taller than the last by an integer step; range 10 gives (19 - 5) / 8 = 1.
		// The range must exceed 2 here.
		scalaH += (scalaHMax - scalaHMin)/(scala-2);
		// Bars below the current position are filled black; the rest are white with a black
		// outline.
		if (i < pos){
			 g.fillRect(startPosW, height - scalaH, scalaW, scalaH); 
		}else{
			 g.setColor(255, 255, 255);
			 g.fillRect(startPosW, height - scalaH, scalaW, scalaH); 
			 g.setColor(0, 0, 0);
			 g.drawRect(startPosW, height - scalaH, scalaW, scalaH);
		}
		startPosW = startPosW + scalaW + abstand;
	}

}
 
 /**
  * @see javax.microedition.lcdui.CustomItem#getPrefContentHeight(int)
  */
 protected int getPrefContentHeight(int width) {
          return getMinContentHeight();
 }
 /**
  * @see javax.microedition.lcdui.CustomItem#getPrefContentWidth(int)
  */
 protected int getPrefContentWidth(int height) {
         return getMinContentWidth();
 }
 /**
  * @see javax.microedition.lcdui.CustomItem#getMinContentHeight()
  */
 protected int getMinContentHeight(){
         return height;
 }
 /**
  * @see javax.microedition.lcdui.CustomItem#getMinContentWidth()
  */
 protected int getMinContentWidth(){
         return width;
 }
 
 /**
  * @see javax.microedition.lcdui.CustomItem#traverse(int, int, int, int[])
  */
 protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
         switch (dir) {
         	case NONE:
         		// With no direction, the item keeps focus.
         		return true;
         	case Canvas.UP: 
        		if(location == LOWER){
        			location = IN;
        			return true;
        		}else if(location == IN){
        			location = UPPER;
        			// Returning false lets focus leave the item upward; DOWN mirrors this.
        			return false;
        		}
        		break;
            case Canvas.LEFT:
                if (pos > minValue) {
                	posOld = pos;
                    pos--;
                    notifyStateChanged(); // notify GUI
                }
                else {
                	// At the limit no step happens, so the old value equals the current one and no
                	// change is reported.
                	posOld = minValue;                	
                }
                repaint();
                break;
            case Canvas.RIGHT:
                if (pos < maxValue) {
                	posOld = pos;
                    pos++;
                    notifyStateChanged(); // notify GUI
                }
                else {
                	posOld = maxValue;
                }
                repaint();
                break;
            case Canvas.DOWN:
            	if(location == UPPER){
        			location = IN;
        			return true;
        		}else if(location == IN){
        			location = LOWER;
        			return false;
        		}
        		break;
            default:
                // we ignore all other directions
                return false;
        }
        return false;
 }
}
