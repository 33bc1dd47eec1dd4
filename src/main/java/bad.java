/*
 * MIDlet entry point: the constructor puts a new GameScreen on the display, and startApp, pauseApp
 * and destroyApp do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class bad extends MIDlet
{
   public bad()
   {

      Display display=Display.getDisplay(this);
      display.setCurrent(new GameScreen(this));
   }
   public void startApp() throws javax.microedition.midlet.MIDletStateChangeException
   {
   }

   public void pauseApp()
   {
   }

   public void destroyApp(boolean unconditional) throws javax.microedition.midlet.MIDletStateChangeException
   {
   }
}
