/*
 * Runs the game on a full-screen canvas: a thread loop takes one action per frame from the city
 * view, advances fire checks, months and years, grows one band of the board, then repaints and
 * sleeps out the rest of frameDelay. Money, date, tax and population values are static fields that
 * other classes read and change, and saveGame and loadGame keep them, the campaign and the board
 * in record 2 of the record store, in one fixed field order. The player's tax percent sets
 * baseRate, from which a monthly unemployment penalty is subtracted, and the monthly percents are
 * averaged while yearly maintenance is paid. newGame and loadGame rely on startGame having created
 * cityMap and screenManager.
 */
package unnamed;

import cz.dj.simtown.CityTycoonMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable {

    /**
     * Target frame length in milliseconds; run sleeps only for the part of it the frame did not
     * use.
     */
    public static int frameDelay = 200;      //delka snimku v ms
    /**
     * With the frameDelay of 70 set by newGame, a month lasts at least 120 × 70 = 8400 ms.
     */
    public static byte ticksPerMonth = 120;  //kolik snimku trva mesic

    public static Game instance;  //instance hry (vstupni bod)
    /**
     * Static, so a map created by startGame survives later startGame calls and new Game instances.
     */
    public static Board cityMap = null;  // mrizka
    public static Campaign campaign = new Campaign();
    public static MenuState menuState = new MenuState();

    /**
     * taxPercent is the player's chosen percent; taxRate is derived from it as baseRate minus
     * unemploymentPenalty by setTaxPercent and updateRate.
     */
    public static byte taxRate;
    public static byte taxPercent;
    public static int funds;
    public static int income;
    public static int expenses;
    public static int year;
    public static int population;
    public static int employed;

    /**
     * A fixed seed makes the random sequence the same from each program start.
     */
    private static Random random = new Random(16);

    /**
     * Frames until run checks one random cell for fire.
     */
    private int fireTimer;
    /**
     * Sum of taxPercent added once per month and averaged by endYear.
     */
    private int taxPercentSum;
    /**
     * Frames left until run advances the month.
     */
    private int monthCountdown;
    /**
     * 1 when unemployment was above 50 at the last monthly update, otherwise 0.
     */
    private byte unemploymentPenalty;
    private byte baseRate;

    public byte month;
    /**
     * Reused by getDateString to avoid building a new buffer per call.
     */
    private StringBuffer textBuffer = new StringBuffer(7);

    public CityView screenManager;

    public boolean simulating;
    public boolean paused;
    public boolean running;
    public boolean inGame;
    public MapControl currentView;

    public static boolean transitioning = false;
    public boolean active;

    /**
     * Image memory estimated at 2 bytes per pixel, added by loadImage and reduced by
     * startFromMenu.
     */
    public static int imageBytes = 0;
    public static int imageCount = 0;

    /**
     * Receives paint calls and key events; run only simulates while this is screenManager.
     */
    public static BaseScreen activeScreen = null;

    public Game(CityTycoonMidlet midlet) {
        setFullScreenMode(true);  //celoobrazovkovy rezim
        active = false;
        instance = this; //nastavit sebe jako instanci (pro pristup do canvasu)
    }

    /**
     * Creates the map on first use and a new city view over it.
     */
    public final void startGame() {
        active = true;
        if (active) {
            // Only the first call creates the map, while screenManager is replaced on every call.
            if (cityMap == null) {
                cityMap = new Board(); // zacni s novym povrchem
                cityMap.createTiles(); // vytvor body na povrchu
            }
            screenManager = new CityView(cityMap); //spravce obrazovek
        }
    }

    /**
     * Year-end pass: income and expenses are zeroed first, so the balance shown at the end covers
     * only what changes while maintenance is paid for each building, scanned from the bottom-right
     * corner.
     */
    private final void endYear() {
        income = 0;
        expenses = 0;
        // The tax percent holds the yearly average only while maintenance is paid. setTaxPercent
        // then restores the old value and recomputes the rates.
        byte previousTaxPercent = taxPercent;
        // taxPercentSum is the sum of 12 monthly tax percents, so this is their average, e.g. 12
        // months at 10 give 120 / 12 = 10.
        taxPercent = (byte) (taxPercentSum / 12);

        byte row = 23;

        byte col;
        Building building;
        for (; row >= 0; --row) {
            col = 23;

            while (col >= 0) {
                if ((building = cityMap.tiles[row][col].building) != null) {
                    building.payMaintenance();
                }

                --col;
            }
        }

        setTaxPercent(previousTaxPercent);
        CityView.needsRedraw = true;
        // e.g. a balance of 150 shows "+150$", -20 shows "-20$" and 0 shows "0$".
        int balance = income - expenses;
        String message = balance > 0 ? "+" + balance : String.valueOf(balance);

        message = message + "$";
        screenManager.showMessage(message);
    }

    private final void updateRate() {  //update mesicni dane
        // Passing false skips the grid scan, so unemployment is recomputed while
        // cityMap.electricity is left at 0.
        cityMap.recalculateStats(false);
        // Unemployment above 50 lowers the tax by one, e.g. baseRate 4 at unemployment 60 gives
        // taxRate 3.
        unemploymentPenalty = (byte) (cityMap.unemployment > 50 ? 1 : 0);
        taxRate = (byte) (baseRate - unemploymentPenalty);
    }

    public final String getDateString() {
        // The buffer is emptied and refilled on each call; e.g. month 3 of year 1950 gives
        // "3.1950".
        textBuffer = textBuffer.delete(0, textBuffer.length());
        return textBuffer.append(month).append(".").append(year).toString();
    }

    /**
     * Codes 10, 11, 13 and 14 are handled here only while inGame; any other code, and every code
     * outside a game, goes to currentView.
     */
    private final void handleCommand(byte action) {
        if (inGame) {
            switch (action) {
                case 10:
                    currentView = screenManager.toggleMenu(true);
                    return;
                case 11:
                    // The first press of 11 opens the menu panel. A press while it is already open
                    // closes the menu instead.
                    if (screenManager.currentPanel != Actions.menuView) {
                        screenManager.clearPending();
                        screenManager.setPanel(Actions.menuView);
                        return;
                    }

                    currentView = screenManager.toggleMenu(false);
                    return;
                case 13:
                    screenManager.toggleMapMode();
                    return;
                case 14:
                    screenManager.toggleScrolling();
                    return;
            }
        }
        currentView.handleAction(action);
    }

    public final boolean isCurrentScreen() {
        // Compares references, so this is true only when screenManager itself is the active
        // screen.
        if (activeScreen == screenManager) {
            return true;
        }
        return false;
    }

    /**
     * Load game progress from storage.
     */
    public final void loadGame() {
        byte[] data = null;

        RecordStore record = null;
        try {
            // saveGame keeps one byte in record 1 and the game state in record 2, so data is read
            // only when the store holds exactly two records.
            if ((record = RecordStore.openRecordStore("saveStorage", false)).getNumRecords() == 2) {
                data = record.getRecord(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This empty catch also absorbs the close call when opening failed and record is still
            // null.
            try {
                record.closeRecordStore();
            } catch (Exception e) {
            }
        }

        if (data != null) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            try {
                // Fields are read in exactly the order saveGame writes them; a change to either
                // side must be made to both.
                monthCountdown = stream.readInt();
                month = stream.readByte();
                year = stream.readInt();
                fireTimer = stream.readInt();
                funds = stream.readInt();
                expenses = stream.readInt();
                income = stream.readInt();
                taxRate = stream.readByte();
                population = stream.readInt();
                employed = stream.readInt();
                taxPercent = stream.readByte();
                campaign.restore(stream);
                // Cells and the building list are cleared before the cells are read back from the
                // stream.
                cityMap.resetTiles();
                cityMap.readTiles(stream);
                screenManager.buildMenu.setBuildMask(campaign.getBuildMask());
                // Read last; if the data ends before it, the EOFException is caught and
                // taxPercentSum keeps its value from before the load.
                taxPercentSum = stream.readInt();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final void setScreen(Command screen) {
        // Null and MenuScreen values are ignored; any other command opens the menu and becomes its
        // panel.
        if (screen != null && !(screen instanceof MenuScreen)) {
            currentView = screenManager.toggleMenu(true);
            screenManager.setPanel(screen);
        }
    }

    /**
     * Load image.
     *
     * @param resourceName resource path of the image
     * @return image, or null when loading fails
     */
    public static final Image loadImage(String resourceName) {
        try {
            System.gc();

            Image image = Image.createImage(resourceName);
            // e.g. a 176 × 204 image adds 176 × 204 × 2 = 71808 bytes to the estimate.
            imageBytes = imageBytes + (image.getWidth() * image.getHeight()) * 2;
            imageCount = imageCount + 1;
            System.out.println("TotalSize: " + imageBytes + ". Used mem: " + CityTycoonMidlet.usedMemory() + " Count: " + imageCount);
            return image;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final int randomInt(int maxValue) {
        // The remainder keeps the result below maxValue; e.g. randomInt(24) picks a row or column
        // of the board.
        return Math.abs(random.nextInt()) % maxValue;
    }

    /**
     * Game loop: simulation step, repaint and frame delay.
     */
    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();

            try {
                byte action;
                // While transitioning, or while another screen is active, nothing is taken or
                // simulated, but the frame is still painted and timed.
                if (!transitioning && isCurrentScreen()) {
                    if ((action = screenManager.takeAction()) != 0) {
                        handleCommand(action);
                    }
                    if (simulating && !paused) {
                        // After each check the timer is set to 500 to 999 frames; the checked cell
                        // burns only if its building has a type below 22, a fire hazard above 6
                        // and canDemolish set.
                        if (--fireTimer == 0) {
                            fireTimer = 500 + randomInt(500);
                            Cell tile;
                            if ((tile = cityMap.tiles[randomInt(24)][randomInt(24)]).building != null && tile.building.type < 22 && tile.getFireHazard() > 6 && tile.building.canDemolish) {
                                // The cell is emptied first and then given the new type 25
                                // building.
                                tile.setBuilding(null);
                                tile.setBuilding(Building.create((byte) 25));
                            }
                        }

                        // Month 13 rolls over to month 1 of the next year and runs the year end,
                        // while any other month only updates the tax rate.
                        if (--monthCountdown == 0) {
                            monthCountdown = ticksPerMonth;
                            if (++month == 13) {
                                ++year;
                                month = 1;
                                // endYear reads taxPercentSum, so it must run before the reset.
                                endYear();
                                taxPercentSum = 0;
                            } else {
                                updateRate();
                            }

                            // Adds the current tax percent once per month, giving 12 values by the
                            // next year end.
                            taxPercentSum += taxPercent;
                            CityView.needsRedraw = true;
                            campaign.showResults();
                        }

                        Building.sparkleDiagonal = (byte) randomInt(60);
                        Warehouse.blinkVariant = (byte) randomInt(20);
                        // One band of rows grows per simulated frame, so with a step of 2 a full
                        // pass over the board takes 12 frames.
                        cityMap.updateTiles();
                    }
                }

                if (isShown()) {
                    repaint();
                    serviceRepaints();
                }

                // start now holds the frame's elapsed time; e.g. 30 ms of work at frameDelay 70
                // sleeps 40 ms, and a frame that takes 70 ms or longer does not sleep.
                if ((start = System.currentTimeMillis() - start) < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - start);
                    } catch (InterruptedException e) {
                    }
                }

            } catch (Exception e) {
                // The exception is printed and the loop goes on with the next frame.
                e.printStackTrace();
            }
        }
    }

    /**
     * Save game progress.
     */
    public final void saveGame() {
        RecordStore store = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream dataWriter = new DataOutputStream(output);

        try {
            // The field order here is the one loadGame reads back.
            dataWriter.writeInt(monthCountdown);
            dataWriter.writeByte(month);
            dataWriter.writeInt(year);
            dataWriter.writeInt(fireTimer);
            dataWriter.writeInt(funds);
            dataWriter.writeInt(expenses);
            dataWriter.writeInt(income);
            dataWriter.writeByte(taxRate);
            dataWriter.writeInt(population);
            dataWriter.writeInt(employed);
            dataWriter.writeByte(taxPercent);
            campaign.save(dataWriter);
            cityMap.writeTiles(dataWriter);
            // Last, so an older save without it still loads everything else.
            dataWriter.writeInt(taxPercentSum);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] data = output.toByteArray();

        try {
            // Store layout: record 1 holds one byte and record 2 the game state, so with two
            // records the state is overwritten in place.
            if ((store = RecordStore.openRecordStore("saveStorage", true)).getNumRecords() == 2) {
                store.setRecord(2, data, 0, data.length);
            } else {
                if (store.getNumRecords() == 0) {
                    // A new, empty store first gets record 1 with campaign.maxReached, so the game
                    // state lands in record 2.
                    store.addRecord(new byte[]{campaign.maxReached}, 0, 1);
                }

                store.addRecord(data, 0, data.length);
            }

        } catch (Exception e) {
            // Shows the message in a one-item dialog and does not retry.
            showError("Cannot save game.");
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }

    }

    /**
     * The tax percent maps to baseRate as follows: below 6 gives 4, 6 to 7 gives 3, 8 to 11 gives
     * 2, 12 to 14 gives 1, 15 gives 0 and above 15 gives -1.
     */
    public final void setTaxPercent(byte percent) {
        taxPercent = percent;
        // 2 is kept for percents 8 to 11; the branches below replace it for the other ranges.
        baseRate = 2;
        byte modifier;
        if (taxPercent <= 11) {
            if (taxPercent < 8) {
                baseRate = (byte) (taxPercent < 6 ? 4 : 3);
            }
        } else {
            if (taxPercent <= 15) {
                modifier = (byte) (taxPercent == 15 ? 0 : 1);
            } else {
                modifier = -1;
            }

            baseRate = modifier;
        }

        // e.g. a tax percent of 13 with unemploymentPenalty 1 gives taxRate 0.
        taxRate = (byte) (baseRate - unemploymentPenalty);
    }

    public final void startFromMenu() {
        // While this is true, paint shows only the image count and run skips all simulation.
        transitioning = true;

        // Takes the splash image's estimate off the total with the same 2 bytes per pixel that
        // loadImage added; splashImage must still be set here.
        imageBytes -= LoadScreen.splashImage.getHeight() * LoadScreen.splashImage.getWidth() * 2;
        System.out.println("Before menu bg free.." + CityTycoonMidlet.usedMemory());
        LoadScreen.splashImage = null;

        System.gc();
        System.out.println("After menu bg free.." + CityTycoonMidlet.usedMemory());
        // The cell images and building icons load only after the splash image has been freed.
        Cell.loadImages();
        Building.loadIcons();

        transitioning = false;
        CityView.screenHeight = 179;
        activeScreen = screenManager;
        screenManager.setPanel(Actions.menuView);
        // setRunning(true) sets simulating before it calls this method, so that path shows the
        // objectives; any other path that reaches here with simulating false starts the simulation
        // instead.
        if (simulating) {
            campaign.showObjectives();
        } else {
            simulating = true;
        }
    }

    private static void showError(String message) {
        Fonts dialog;
        (dialog = new Fonts(null)).setItemCount(1);
        dialog.addTextItem(message, null, 0);
        dialog.layout();
    }

    public final void quitGame() {
        CityView.menuOpen = true;
        simulating = false;
        // Back to the full height of 204, the same height that paint fills while transitioning.
        CityView.screenHeight = 204; //vyska bez pricli
        CityTycoonMidlet.instance.initGame();
    }

    public final void setRunning(boolean playing) {
        active = playing;
        // running is set even when playing is false, but only a true value enters the game and
        // calls startFromMenu.
        running = true;
        if (playing) {
            inGame = true;
            simulating = true;
            TrainStation.busy = false;

            startFromMenu();
        }

    }

    /**
     * Init new game with empty surface
     */
    public final void newGame() {
        // campaign.loadLevel runs after the reset, so the level is placed on an empty map with a
        // cleared building list.
        cityMap.resetTiles();  //vynuluj pole
        currentView = screenManager;  //aktualni zobrazeni
        baseRate = 2;   //zakladni uroven dane
        taxRate = 2;    //sazba dane
        income = 0;
        expenses = 0;
        employed = 0;
        population = 0;
        taxPercent = 10;
        funds = 1000; //prachy
        fireTimer = 100;
        year = 1950;  //rok
        month = 1;    //mesic
        monthCountdown = ticksPerMonth;
        taxPercentSum = 0;
        unemploymentPenalty = 0;
        // Replaces the initial frame length of 200 ms for the new game.
        frameDelay = 70;  //rychlost hry
        ticksPerMonth = 120;
        Road.roadCount = 0;
        campaign.loadLevel(cityMap); //nacti level

        screenManager.buildMenu.setBuildMask(campaign.getBuildMask());
    }

    /**
     * Before a load: the pause and the road count of the game before do not carry over, and
     * the zone level tables that loadGame reads are filled, as a fresh start has not loaded them.
     */
    public final void clearState() {
        paused = false;
        Road.roadCount = 0;
        Building.loadIcons();
    }

    public final void stop() {
        // The run loop ends after the frame it is in.
        running = false;
        serviceRepaints();
    }

    public final void startLoop() {
        // running is set before the thread starts so its loop is entered; each call starts one
        // more thread.
        running = true;
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Draws the active screen, or the image count while transitioning.
     *
     * @param graphics target graphics
     */
    public final void paint(Graphics graphics) {
        // The fill covers the 176 × 204 screen area in black before the image count is drawn on
        // it.
        if (transitioning) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 176, 204);
            graphics.setColor(0xffffff);
            graphics.drawString("" + imageCount, 10, 10, 0);
            return;
        }
        if (activeScreen != null) {
            BaseScreen.graphics = graphics;
            activeScreen.paint();
        }
    }

    /**
     * Number keys 2, 8, 4, 6 and 5 map to UP, DOWN, LEFT, RIGHT and FIRE; other keys use the
     * platform's mapping, or -1 if that throws.
     */
    public final int getGameAction(int keyCode) {
        if (keyCode == Canvas.KEY_NUM2) {
            return Canvas.UP;
        } else if (keyCode == Canvas.KEY_NUM8) {
            return Canvas.DOWN;
        } else if (keyCode == Canvas.KEY_NUM4) {
            return Canvas.LEFT;
        } else if (keyCode == Canvas.KEY_NUM6) {
            return Canvas.RIGHT;
        } else if (keyCode == Canvas.KEY_NUM5) {
            return Canvas.FIRE;
        } else {
            // fall back to the platform's mapping
            int result = -1;
            try {
                result = super.getGameAction(keyCode);
            } catch (Exception e) {
            }
            return result;
        }
    }

    public final void keyPressed(int code) {
        if (activeScreen != null) {
            getGameAction(code);

            // -21 and -22 reach the screen as 21 and 22; all other codes pass unchanged.
            if (code == -21 || code == -22) {
                code = Math.abs(code);
            }

            activeScreen.onKeyPressed(code);
        }
    }

    public final void keyRepeated(int code) {
        if (activeScreen != null) {
            getGameAction(code);

            if (code == -21 || code == -22) {
                code = Math.abs(code);
            }

            activeScreen.onKeyRepeated(code);
        }
    }

    public final void hideNotify() {
    }

    public final void showNotify() {
        // The active screen redraws itself when the canvas becomes visible again.
        if (activeScreen != null) {
            activeScreen.redraw();
        }
    }
}
