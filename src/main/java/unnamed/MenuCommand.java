package unnamed;

import cz.dj.simtown.CityTycoonMidlet;

import javax.microedition.lcdui.Canvas;

public final class MenuCommand extends Command {
    public static MenuCommand loadCommand;



    public MenuCommand(String label, boolean closeAfter) {
        super(label);
        this.closeAfter = closeAfter;
        // Labels are compared by reference, so only the same interned literals match; a label
        // built at run time never matches.
        if (label == "Load") {
            loadCommand = this;
        }

    }

    public final void execute() {
        if (label == "Exit") {
            CityTycoonMidlet.instance.exit();
        } else if (label == "Pause") {
            // The "Pause" entry resumes play, because isEnabled shows "Pause" while the game is
            // paused.
            Game.game.paused = false;
            Game.game.view.handleAction(Actions.REFRESH);
            CityView.needsRedraw = true;
        } else if (label == "Continue") {
            if (!Game.game.started) {
                return;
            }

            CityView.menuOpen = false;
            // While the game is busy, leaving the menu only marks it paused; otherwise it hands
            // control back to the game screen.
            if (Game.game.isBusy()) {
                Game.game.paused = true;
            } else {
                ((Canvas) Game.game).repaint();
                Game.game.onExit();
                CityTycoonMidlet.instance.showGame();
            }

            Game.game.view.handleAction(Actions.REFRESH);
            CityView.needsRedraw = true;
        } else if (label == "Menu") {
            Game.game.openMenu();
        } else if (label == "Objectives") {
            Game.campaign.showObjectives();
            Game.game.view.handleAction(Actions.REFRESH);
        } else if (label == "Load") {

            System.out.println("Loadgame GameStart");

            Game.game.clearState();
            Game.game.startLevel();
            Game.game.restoreLevel();
            Game.game.setPlaying(true);
            CityTycoonMidlet.instance.showGame();
        } else {
            if (label == "Save") {
                Game.game.saveGame();
                // Once saved, Load becomes available by setting its closeAfter flag.
                loadCommand.closeAfter = true;
            } else {
                if (label == "Sound") {
                    return;
                }

                if (label == "Help") {
                    Game.popup.show(null, 7);
                    return;
                }

                if (label == "About") {
                    Game.popup.show(null, 8);
                    return;
                }

                byte delay;
                if (label == "Normal") {
                    // gameSpeed values 70, 40 and 30 are matched again in getLabel to mark the
                    // selected speed with "x".
                    Game.gameSpeed = 70;
                    delay = 120;
                } else if (label == "Fast") {
                    Game.gameSpeed = 40;
                    delay = 70;
                } else {
                    if (label != "Fastest") {
                        return;
                    }

                    Game.gameSpeed = 30;
                    delay = 40;
                }

                Game.tickDelay = delay;
            }

            Game.game.view.handleAction(Actions.REFRESH);
        }
    }

    public final String getLabel() {
        // The unselected speed labels get trailing spaces so they line up with the marked one.
        return (label == "Normal" && Game.gameSpeed == 70)
                || (label == "Fast" && Game.gameSpeed == 40)
                || (label == "Fastest" && Game.gameSpeed == 30) ? label + "  x" : ((label == "Normal" && Game.gameSpeed != 70) || (label == "Fast" && Game.gameSpeed != 40) || (label == "Fastest" && Game.gameSpeed != 30) ? label + "   " : label);
    }

    /**
     * Swaps label between "Continue" and "Pause" as the state changes; other commands are enabled
     * by closeAfter.
     */
    public final boolean isEnabled() {
        if (label == "Continue") {
            if (Game.game.started && Game.game.isBusy()) {
                if (Game.game.paused) {
                    label = "Pause";
                    return true;
                }
            } else {
                return Game.game.started && Game.game.hasSavedGame && !Game.game.paused;
            }
        } else if (label == "Pause" && Game.game.started && !Game.game.paused) {
            label = "Continue";
            return true;
        }

        return closeAfter;
    }
}
