package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class LoadScreen extends BaseScreen implements Runnable {
	private Actions menu;
	
	private int centerX;
	private int progress = 0;
	public static Image splashImage, logoImage;
	private boolean progressVisible;
	private boolean showingLogo;
	public boolean showUrl = true;

	public LoadScreen(MIDlet midlet) {
		super();
		
		menu = new Actions((byte) 2, true);
		
		centerX = 88;
		showingLogo = true;
		progressVisible = false;
		CityView.screenWidth = 176;
		CityView.tileCount = 204;
		showUrl = false;
		logoImage = Game.loadImage("/icons/micazook_logo.png");
	}

	public final void onKeyPressed(int key) {
		// Keys go to the global menu while it is visible, otherwise to this screen's own menu.
		if (Game.menuState.visible)
			Game.menuState.handleAction(CityView.mapKeyToAction(key));
		else
			menu.handleAction(CityView.mapKeyToAction(key));
		System.gc();
	}

	public final void paint() {
		if (showingLogo) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 176, 204);
			graphics.drawImage(logoImage, 88, 102, Graphics.VCENTER | Graphics.HCENTER);
			graphics.setColor(0xfa761c);
			if (showUrl) {
				graphics.drawString("games.studio.example", 88, 204, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
		else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 204);
			graphics.drawImage(splashImage, centerX, 0, Graphics.HCENTER | Graphics.TOP);
			if (progressVisible) {
				graphics.setColor(0xfa761c);
				// The bar fill is progress pixels wide inside a 100-pixel frame, so a progress of
				// 0 to 100 maps directly to width.
				graphics.fillRect(centerX - 50, 174, progress, 10);
				graphics.setColor(0x6c6c6c);
				graphics.drawRect(centerX - 50, 174, 100, 10);
			}
			else {
				menu.paint(graphics);
				if (Game.menuState.visible)
					Game.menuState.paint(graphics);
			}
		}
	}
	
	private static void repaintNow() {
		Game.instance.repaint();
        Game.instance.serviceRepaints();
	}

	public final void tick() {
		menu.update();
	}

    /**
     * Runs on the low-priority thread started by start(). Each progress value is painted
     * synchronously through repaintNow() so the bar advances between blocking loads.
     */
    public final void run() {
		Game.imageCount = 0;
        try {
        	Game.instance.repaint();
        	Game.instance.serviceRepaints();
			
        	// Each splash frame stays up about two seconds before the next image is loaded.
        	Thread.sleep(2000);
   			showUrl = true;
   			logoImage = Game.loadImage("/icons/impossible.png");
   			
        	Game.instance.repaint();
            Game.instance.serviceRepaints();
            
   			splashImage = Game.loadImage("/icons/splash.png");
   			System.gc();
   			Thread.sleep(2000);
   		}
   		catch (Exception e) { }
        
   		// This point is reached even if a sleep was interrupted, because the catch above swallows
   		// the exception. The logo image is dropped here to free memory before the asset loads.
   		showingLogo = false;
   		progressVisible = true;
   		logoImage = null;
		Building.createIconHolders();
   		Building.trafficIcon.image = Game.loadImage("/icons/traffic.png");
   		Building.electricLineIcon.image = Game.loadImage("/icons/t_poles.png");
   		progress = 25;
   		repaintNow();
   		Vehicle.loadImage();
   		TrainStation.loadImages();
   		progress = 50;
   		repaintNow();
   		progress = 80;
   		repaintNow();
   		Fonts.loadImages();
   		progress = 100;
   		// Fonts.loadImages() runs after the train image loads and before the save store is read, so the
   		// bar is full before any record access that may throw.
   		repaintNow();
   		
   		System.out.println("Load vege");
   		try {
   			// Passing false means a missing store throws instead of being created. The outer catch
   			// then clears enabled.
   			RecordStore store = RecordStore.openRecordStore("saveStorage", false);
   			try {
   				// enabled is true only when the store holds exactly two records. Zero or one
   				// leaves it false.
   				MenuCommand.loadCommand.enabled = store.getNumRecords() == 2;
   				if (store.getNumRecords() > 0) {
   					// Only the first byte of record 1 is read as the highest level reached. An
   					// empty record throws into the inner catch.
   					Game.campaign.updateMaxLevel((store.getRecord(1)[0]));
   					store.getRecord(1);
   				}
   			}
   			catch (Exception e) { System.out.println("Exception belso"); e.printStackTrace(); }
   			finally { store.closeRecordStore(); }
    	} catch (Exception e) { System.out.println("Exception kulso"); e.printStackTrace(); MenuCommand.loadCommand.enabled = false; }
   		progressVisible = false;
   		
   		repaintNow();
   		
   		Game.instance.startLoop();
   		System.out.println("Run vege");
    }

    public final void start() {
    	Game.activeScreen = this;
    	// The first call, while the logo is still up, starts the loader thread. Later calls only
    	// reset cells and icons and reload the splash image, with Game.transitioning set around the
    	// work.
    	if (showingLogo) {
    	    Thread thread = new Thread(this);
    	    thread.setPriority(Thread.MIN_PRIORITY);
    	    thread.start();
    	}
    	else {
    	Game.transitioning = true;
    	Cell.releaseImages();
    	Building.releaseIcons();
   		splashImage = Game.loadImage("/icons/splash.png");
    	Game.transitioning = false;
    	}
    }

	public final void redraw() {
	}
}
