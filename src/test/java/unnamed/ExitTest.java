package unnamed;

import static org.junit.Assert.*;
import static unnamed.Player.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Exit ends the MIDlet for good, so CityTycoonSuite runs this last.
 */
public class ExitTest
{
	@Test
	public void exitStoresTheHighestCampaignReached() throws Exception
	{
		toMainMenu();
		// Exit writes this into the first byte of record 1 of saveStorage.
		Game.campaign.maxReached = 3;
		choose("Exit");
		assertFalse(Game.instance.running);
		RecordStore store = RecordStore.openRecordStore("saveStorage", false);
		assertEquals(3, store.getRecord(1)[0]);
		store.closeRecordStore();
	}
}
