package unnamed;

import static org.junit.Assert.*;
import static unnamed.Player.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class JobsTest
{
	@BeforeClass
	public static void start()
	{
		boot();
	}

	@Test
	public void startEndsOnTheMainMenu()
	{
		toMainMenu();
		assertEquals("New game", selectedLabel(menu()));
	}

	@Test
	public void newCampaignLoadsItsLevel()
	{
		newCampaign(0);
		assertTrue(Game.instance.isCurrentScreen());
		assertEquals(1000, Game.funds);
	}
}
