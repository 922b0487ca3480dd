/*
 * Runs the MIDlet lifecycle around one MainCanvas. The first start builds and shows it, and later
 * starts reset its state to 0. Pausing switches its menu to 6 and its state to 3. exitApp syncs
 * records through destroyApp before notifying destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AirAdrenaline extends MIDlet
{
	private static AirAdrenaline instance; 	
	private MainCanvas gameCanvas;
	
	public AirAdrenaline() {
		instance = this;
		
	}


	public void startApp() {
		if(gameCanvas == null) {
			gameCanvas = new MainCanvas(this);
			Display.getDisplay(this).setCurrent(gameCanvas);
		} else {
			gameCanvas.state = 0;
		}
	}

	public void pauseApp() {
		gameCanvas.menu.setMenu(6);
		gameCanvas.state = 3;
		gameCanvas.keyPending = false;
	}
	
	public void destroyApp(boolean unconditional) {
		if(gameCanvas != null) {
			gameCanvas.syncRecords(true, 1);
		}
	}
	
	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	
}
