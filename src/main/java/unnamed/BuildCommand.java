/*
 * A campaign command that starts a game at the level given by its kind. execute hands itself and
 * its kind to Game.menuState as the listener. When that menu closes, onClose starts a new game at
 * that level and refreshes the menu, unless the command was built as quiet.
 */
package unnamed;

import cz.dj.simtown.CityTycoonMidlet;

public final class BuildCommand extends Command implements MenuListener
{
	private byte kind;
	private boolean quiet = false;
	
	public BuildCommand(int kind)
	{
		super(null);
		
		this.kind = (byte) kind;
		
		switch (kind)
		{
			// Kinds outside 0 to 6 keep the null label passed to super.
			default:
				return;
			case 0:
				label = "Build village";
				return;
			case 1:
				label = "Build small town";
				return;
			case 2:
				label = "Build town";
				return;
			case 3:
				label = "Build big town";
				return;
			case 4:
				label = "Build city";
				return;
			case 5:
				label = "Build capital";
				return;
			case 6:
				label = "Free";
				return;
		}
	}

	public BuildCommand(int kind, boolean suppress)
	{
		this(kind);
		// A quiet command's onClose returns at once and leaves the game untouched.
		quiet = suppress;
	}

	public void onClose(Fonts menu)
	{
		if (quiet) {
			return;
		}
		
		System.out.println("CampaignCommand GameStart");
		
		// The level is set between startGame and newGame, and only then is the game marked
		// running.
		Game.instance.startGame();
		Game.campaign.setLevel(kind);
		Game.instance.newGame();
		
		Game.instance.setRunning(true);
		
		// refresh commands
		CityTycoonMidlet.instance.refreshMenu();
	}
	
	public void execute()
	{
		Game.menuState.show(this, kind);
		
		if (Game.instance.active) {
			Game.instance.screenManager.clearInfoBox();
		}
	}
	
	/**
	 * kind 0 is always allowed. Otherwise kind must not exceed maxReached: with maxReached 3, kinds
	 * 0..3 pass.
	 */
	public boolean isEnabled()
	{
		if (kind == 0) {
			return true;
		}
		
		if ((kind - Game.campaign.maxReached) < 1)
		{
			return true;
		}
		
		return false;
	}
}
