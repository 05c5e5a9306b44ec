/*
 * Runs the game's MIDlet lifecycle. The constructor records itself in a static instance. The first
 * start builds the shared Game and LoadScreen, and each start shows the game, with later starts
 * only resuming simulation. Pausing halts simulation only while the game is active. Destroying the
 * app stops the game, saves campaign progress to the record store, then signals destruction.
 */
package cz.dj.simtown;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.Game;
import unnamed.LoadScreen;

public class CityTycoonMidlet extends MIDlet
{

	public LoadScreen menu;


	public final void refreshMenu()
	{
		menu.tick();

	}


	/**
	 * Creates the Game and the menu at most once each, but restarts the menu on every call.
	 */
	public final void initGame()
	{
		if (Game.instance == null)
		{
			Game.instance = new Game(this);
			System.out.println("After engine: " + usedMemory());
		}

		if (menu == null)
		{
			menu = new LoadScreen(this);
			System.out.println("After menu: " + usedMemory());
		}
		
		menu.start();
		
	}


	public static CityTycoonMidlet instance;

	/**
	 * Heap in use, in bytes, as total memory minus free memory.
	 */
	public static long usedMemory()
	{
		Runtime rt = Runtime.getRuntime();
		return rt.totalMemory() - rt.freeMemory();
	}

	public CityTycoonMidlet()
	{
		System.out.println("Start: " + usedMemory());
		instance = this;
	}


	public final void startApp() throws MIDletStateChangeException
	{
		if (Game.instance == null)
			initGame();
		else
			Game.instance.simulating = true;

		Display.getDisplay(this).setCurrent(Game.instance);

	}

	public final void pauseApp()
	{
		if (Game.instance != null)
			if (Game.instance.active)
				Game.instance.simulating = false;

		notifyPaused();
	}


	public final void showGame()
	{
		Display.getDisplay(this).setCurrent(Game.instance);
	}


	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		saveState();
	}


	/**
	 * Record 1 holds two bytes, campaign.maxReached then 0. It is overwritten when any record
	 * exists and added otherwise.
	 */
	public final void saveState()
	{
		if (Game.instance != null)
			Game.instance.stop();

		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("saveStorage", true);
			if (rs.getNumRecords() > 0)
				rs.setRecord(1, new byte[]
					{ Game.campaign.maxReached, 0 }, 0, 2);
			else
				rs.addRecord(new byte[]
					{ Game.campaign.maxReached, 0 }, 0, 2);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				rs.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
		
		notifyDestroyed();
	}
}
