/*
 * Fills a Fonts list with text lines for one of three panels chosen by label: useOn describes a
 * map cell for the unlabelled panel, and refresh builds the city-wide Summary and Finances pages.
 * As the list's MenuListener, onClose writes the Finances stepper values back into game settings.
 * Each fill sizes the list with setItemCount, adds items in order and finishes with layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InfoPanel extends Command implements MenuListener {

    /**
     * One list is reused for every fill, and each fill starts over with setItemCount.
     */
    private Fonts panel = new Fonts(this);


    public InfoPanel(String label) {
        super(label);
    }

    /**
     * Only the unlabelled panel describes cells. The count passed to setItemCount depends on the
     * building kind and must cover the lines added below.
     */
    public final void useOn(Cell cell) {
        if (this.label == null) {
            byte lineCount;
            // Example: a type 5 building of cell type 4 gives 7 coverage lines including the
            // blank, 2 name lines, 3 building lines, 3 rating lines and no cost line, for 15 in
            // all.
            if (cell.building != null) {
                if (cell.building.cellType == 4) {
                    if (cell.building.type == 5) {
                        lineCount = 15;
                    } else {
                        lineCount = 12;
                    }
                } else if (cell.building.type < 22) {
                    lineCount = 9;
                } else {
                    lineCount = 6;
                }
            } else {
                lineCount = 5;
            }

            this.panel.setItemCount(lineCount);
            if (cell.building != null && cell.building.cellType == 4) {
                boolean roadAccess = cell.building.roadAccess;
                this.panel.addTextItem("Coverage: ", null, 0);
                // Transit coverage is shown only for a building with road access; otherwise it reads as
                // zero stars.
                this.panel.addTextItem("Bus station: ", starRating(roadAccess ? cell.busCoverage : 0, 0), 0);
                this.panel.addTextItem("Train station: ", starRating(roadAccess ? cell.trainCoverage : 0, 0), 0);
                if (cell.building.type == 5) {
                    this.panel.addTextItem("School: ", starRating(cell.schoolCoverage, 0), 0);
                    this.panel.addTextItem("Hospital: ", starRating(cell.hospitalCoverage, 0), 0);
                    // This cast requires every cell type 4 building of type 5 to be a Warehouse,
                    // or it throws ClassCastException.
                    this.panel.addTextItem("Goods: ", starRating(((Warehouse)cell.building).progressPercent(), 0), 0);
                }

                this.panel.addTextItem(" ", null, -1);
            }

            this.panel.addTextItem("Building: " + cell.getName(), null, 0);
            this.panel.addTextItem("Utilization: " + cell.getUtilization(), null, 0);
            if (cell.building != null && cell.building.type < 22) {
                this.panel.addTextItem("Population: " + String.valueOf(cell.getPopulation()), null, 0);
            }

            if (cell.building != null && cell.building.type < 22) {
                this.panel.addTextItem("Traff." + "accesibility: " + (cell.building.roadAccess ? "Yes" : "No"), null, 0);
                this.panel.addTextItem("Electricity: " + (cell.building.powered ? "Yes" : "No"), null, 0);
            }

            // Pollution is rated against the cell's own limit, crime and fire hazard against 10.
            this.panel.addTextItem("Pollution: ", starRating(cell.pollution, cell.getPollutionLimit()), 5);
            this.panel.addTextItem("Crime: ", starRating(cell.getCrime(), 10), 5);
            this.panel.addTextItem("Fire hazard: ", starRating(cell.getFireHazard(), 10), 5);
            if (cell.building != null && cell.building.cellType != 4) {
                this.panel.addTextItem("Costs: " + cell.building.computeCosts(), null, 0);
            }

            this.panel.layout();
            System.gc();
        }

    }

    /**
     * Reads menu entries 2 to 6 as the tax percent and the four service percentages. All but
     * Summary then return to the default panel; Summary stays, so key 1 next opens Finances.
     */
    public final void onClose(Fonts menu) {
        // label is compared by reference, so only the same string object as these literals
        // matches.
        if (this.label == "Finances") {
            // Indices 2 to 6 are the five steppers in the order refresh adds them, after the title
            // and the blank line.
            Game.instance.setTaxPercent((byte)menu.getValue(2));
            Building.busPercent = (byte)menu.getValue(3);
            Building.policePercent = (byte)menu.getValue(4);
            Building.firePercent = (byte)menu.getValue(5);
            Building.hospitalPercent = (byte)menu.getValue(6);
        }

        if (this.label != "Summary") {
            Game.instance.screenManager.setPanel(Actions.defaultPanel);
        }
    }

    public final void refresh() {
        // Any refresh resets the cursor to its first height.
        CityView.cursorIndex = 0;
        if (this.label == "Summary") {
            // Stats are recalculated before the city-wide figures below are read.
            Game.cityMap.recalculateStats(true);
            this.panel.setItemCount(9);
            this.panel.addTextItem("Summary", null, 0);
            this.panel.addTextItem(" ", null, 0);
            this.panel.addTextItem("Cash: " + Game.funds + "$", null, 0);
            this.panel.addTextItem("Last income: " + Game.income + "$", null, 0);
            this.panel.addTextItem("Last costs: " + Game.expenses + "$", null, 0);
            this.panel.addTextItem("Population: " + Game.population, null, 0);
            this.panel.addTextItem("Labour: " + Game.cityMap.labour, null, 0);
            this.panel.addTextItem("Unemployment: " + Game.cityMap.unemployment + "%", null, 0);
            this.panel.addTextItem("Electricity: " + Game.cityMap.electricity + "%", null, 0);
            this.panel.layout();
        } else if (this.label == "Finances") {
            this.panel.setItemCount(7);
            this.panel.addTextItem("Finances", null, 0);
            this.panel.addTextItem(" ", null, 0);
            this.panel.addStepperItem("Tax rate: ", Game.taxPercent, "%");
            this.panel.addStepperItem("Transportation", Building.busPercent, "%");
            this.panel.addStepperItem("Police station", Building.policePercent, "%");
            this.panel.addStepperItem("Fire station", Building.firePercent, "%");
            this.panel.addStepperItem("Services", Building.hospitalPercent, "%");
            this.panel.layout();
        }

        System.gc();
    }

    // 0 to 5 stars; a non-positive maximum means steps of 20
    private static String starRating(int value, int max) {
        // Example: value 7 with max 10 gives 7 / 2 = 3 stars, and value 45 with max 0 gives 45 /
        // 20 = 2.
        int rating = max > 0 ? (value >= max ? 5 : value / (max / 5)) : value / 20;
        switch (rating) {
            case 0:
                return "";
            case 1:
                return "*";
            case 2:
                return "**";
            case 3:
                return "***";
            case 4:
                return "****";
            default:
                return "*****";
        }
    }

    /**
     * Shifts the cursor image so that the caller's clip shows a different part of it. From
     * CityView's top bar at 18, 13, it is centred on x 27 at y 5 while scrolling, and centred on x
     * 24 at y -78 when not.
     */
    public final void paintIcon(Graphics g, int x, int y) {
        y -= (CityView.scrollEnabled ? 8 : 91);
        x += (CityView.scrollEnabled ? 9 : 6);
        g.drawImage(CityView.cursorImage, x, y, Graphics.HCENTER | Graphics.TOP);
    }
}
