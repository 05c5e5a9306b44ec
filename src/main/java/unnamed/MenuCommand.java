/*
 * Menu commands that act according to their label: execute saves, loads, pauses or resumes the
 * game, opens help pages or sets the speed. getLabel marks the chosen speed, and isEnabled also
 * flips labels between Continue and Pause. A static field keeps the Load command so Save can
 * enable it.
 */
package unnamed;

import cz.dj.simtown.CityTycoonMidlet;

public final class MenuCommand extends Command {
    public static MenuCommand loadCommand;
    public boolean enabled;



    public MenuCommand(String label, boolean enabled) {
        super(label);
        this.enabled = enabled;
        // Every label test in this class uses ==, which matches the same interned string literal;
        // here it stores the Load command for the Save branch.
        if (label == "Load") {
            loadCommand = this;
        }

    }

    public final void execute() {
        if (label == "Exit") {
            CityTycoonMidlet.instance.saveState();
        } else if (label == "Pause") {
            // Pause clears paused, and isEnabled shows the Pause label only while paused is set,
            // so the next check turns the label back into Continue.
            Game.instance.paused = false;
            Game.instance.currentView.handleAction(Actions.REFRESH);
            CityView.needsRedraw = true;
        } else if (label == "Continue") {
            if (!Game.instance.active) {
                return;
            }

            CityView.menuOpen = false;
            // While the city is on screen, leaving the menu only marks it paused; otherwise it hands
            // control back to the game screen.
            if (Game.instance.isCurrentScreen()) {
                Game.instance.paused = true;
            } else {
                Game.instance.repaint();
                Game.instance.startFromMenu();
                CityTycoonMidlet.instance.showGame();
            }

            Game.instance.currentView.handleAction(Actions.REFRESH);
            CityView.needsRedraw = true;
        } else if (label == "Menu") {
            Game.instance.quitGame();
        } else if (label == "Objectives") {
            Game.campaign.showObjectives();
            Game.instance.currentView.handleAction(Actions.REFRESH);
        } else if (label == "Load") {

            System.out.println("Loadgame GameStart");

            // Load clears state and starts a game before loadGame reads the save, and only then
            // marks the game running and shows it.
            Game.instance.clearState();
            Game.instance.startGame();
            Game.instance.loadGame();
            Game.instance.setRunning(true);
            CityTycoonMidlet.instance.showGame();
        } else {
            if (label == "Save") {
                Game.instance.saveGame();
                // Once saved, Load becomes available by setting its enabled flag.
                loadCommand.enabled = true;
            } else {
                if (label == "Sound") {
                    return;
                }

                if (label == "Help") {
                    // Help and About open menuState pages 7 and 8 and return without a view
                    // refresh.
                    Game.menuState.show(null, 7);
                    return;
                }

                if (label == "About") {
                    Game.menuState.show(null, 8);
                    return;
                }

                // The speed labels set frameDelay and ticksPerMonth in pairs: Normal 70 and 120,
                // Fast 40 and 70, Fastest 30 and 40; any other label returns with nothing changed.
                byte delay;
                if (label == "Normal") {
                    // frameDelay values 70, 40 and 30 are matched again in getLabel to mark the
                    // selected speed with "x".
                    Game.frameDelay = 70;
                    delay = 120;
                } else if (label == "Fast") {
                    Game.frameDelay = 40;
                    delay = 70;
                } else {
                    if (label != "Fastest") {
                        return;
                    }

                    Game.frameDelay = 30;
                    delay = 40;
                }

                Game.ticksPerMonth = delay;
            }

            Game.instance.currentView.handleAction(Actions.REFRESH);
        }
    }

    /**
     * Speed labels get a three-character suffix, "  x" when frameDelay matches and three spaces
     * otherwise, so all keep one width; with frameDelay 40 this gives "Normal   ", "Fast  x" and
     * "Fastest   ".
     */
    public final String getLabel() {
        return (label == "Normal" && Game.frameDelay == 70)
                || (label == "Fast" && Game.frameDelay == 40)
                || (label == "Fastest" && Game.frameDelay == 30) ? label + "  x" : ((label == "Normal" && Game.frameDelay != 70) || (label == "Fast" && Game.frameDelay != 40) || (label == "Fastest" && Game.frameDelay != 30) ? label + "   " : label);
    }

    /**
     * Swaps label between "Continue" and "Pause" as the state changes; other commands are enabled
     * by enabled.
     */
    public final boolean isEnabled() {
        // On the city screen Continue is enabled only while paused, renaming itself Pause;
        // unpaused it falls through to enabled. Off that screen it needs an active game, an open
        // menu and no pause.
        if (label == "Continue") {
            if (Game.instance.active && Game.instance.isCurrentScreen()) {
                if (Game.instance.paused) {
                    label = "Pause";
                    return true;
                }
            } else {
                return Game.instance.active && CityView.menuOpen && !Game.instance.paused;
            }
        } else if (label == "Pause" && Game.instance.active && !Game.instance.paused) {
            label = "Continue";
            return true;
        }

        return enabled;
    }
}
