/*
 * Provides the cell inspect tool and two text screens, all shown in one Dialog that this panel
 * listens to. The instance with a null name lists details of a clicked cell. The "Summary" and
 * "Finances" instances fill the dialog when chosen, and when the dialog closes, Finances writes
 * the edited values back into the game before the inspect tool is restored. Each fill sets an item
 * count, adds items, then calls layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InfoPanel
        extends Tool
        implements DialogListener {
    private Dialog textPanel = new Dialog(this);

    public InfoPanel(String name) {
        super(name);
    }

    public final void onCellClick(Cell cell) {
        if (this.name == null) {
            // The count follows the lines added below. With no building it is 2 name lines plus 3
            // ratings, which is 5. For type 5 in category 4 it is 7 coverage lines, 2 name lines,
            // population, 2 yes/no lines and 3 ratings, which is 15.
            this.textPanel.setItemCount(cell.building != null ? (cell.building.category == 4 ? (cell.building.type == 5 ? 15 : 12) : (cell.building.type < 22 ? 9 : 6)) : 5);
            if (cell.building != null && cell.building.category == 4) {
                boolean hasSupply = cell.building.hasSupply;
                this.textPanel.addTextItem("Coverage: ", null, 0);
                // Bus and train coverage show no stars when the building lacks supply.
                this.textPanel.addTextItem("Bus station: ", densityStars(hasSupply ? cell.busCoverage : 0, 0), 0);
                this.textPanel.addTextItem("Train station: ", densityStars(hasSupply ? cell.trainCoverage : 0, 0), 0);
                if (cell.building.type == 5) {
                    this.textPanel.addTextItem("School: ", densityStars(cell.schoolCoverage, 0), 0);
                    this.textPanel.addTextItem("Hospital: ", densityStars(cell.hospitalCoverage, 0), 0);
                    // Goods use the progress percent with no maximum, so 100 gives five stars at
                    // 20 points per star.
                    this.textPanel.addTextItem("Goods: ", densityStars(((Upgrade) cell.building).getProgressPercent(), 0), 0);
                }

                this.textPanel.addTextItem(" ", null, -1);
            }

            this.textPanel.addTextItem(new StringBuffer().append("Building: ").append(cell.getBuildingName()).toString(), null, 0);
            this.textPanel.addTextItem(new StringBuffer().append("Utilization: ").append(cell.getBuildingLabel()).toString(), null, 0);
            if (cell.building != null && cell.building.type < 22) {
                this.textPanel.addTextItem(new StringBuffer().append("Population: ").append(String.valueOf(cell.getBuildingValue())).toString(), null, 0);
            }

            if (cell.building != null && cell.building.type < 22) {
                this.textPanel.addTextItem(new StringBuffer().append("Traff.accesibility: ").append(cell.building.hasSupply ? "Yes" : "No").toString(), null, 0);
                this.textPanel.addTextItem(new StringBuffer().append("Electricity: ").append(cell.building.operating ? "Yes" : "No").toString(), null, 0);
            }

            // Pollution is rated against the cell's own limit, while crime and fire hazard are
            // rated against 10, so every 2 points is one star.
            this.textPanel.addTextItem("Pollution: ", densityStars(cell.pollution, cell.getPollutionLimit()), 5);
            this.textPanel.addTextItem("Crime: ", densityStars(cell.getCrimeLevel(), 10), 5);
            this.textPanel.addTextItem("Fire hazard: ", densityStars(cell.getFireHazard(), 10), 5);
            if (cell.building != null && cell.building.category != 4) {
                this.textPanel.addTextItem(new StringBuffer().append("Costs: ").append(cell.building.getMaintenance()).toString(), null, 0);
            }

            this.textPanel.layout();
            System.gc();
        }
    }

    public final void onMenuClosed(Dialog dialog) {
        // Dialog values 2 to 6 are the five value items in the order choose adds them, after the
        // title and the blank line.
        if (this.name == "Finances") {
            Game.instance.setTaxRate((byte) dialog.getValue(2));
            Building.transitEfficiency = (byte) dialog.getValue(3);
            Building.policeEfficiency = (byte) dialog.getValue(4);
            Building.fireEfficiency = (byte) dialog.getValue(5);
            Building.healthEfficiency = (byte) dialog.getValue(6);
        }

        Game.instance.canvas.setTool(Screen.inspectTool);
    }

    public final void choose() {
        CityCanvas.cursorType = 0;
        if (this.name == "Summary") {
            // Stats are recomputed before labour, unemployment and power use are read.
            Game.tileMap.computeStats(true);
            this.textPanel.setItemCount(9);
            this.textPanel.addTextItem("Summary", null, 0);
            this.textPanel.addTextItem(" ", null, 0);
            this.textPanel.addTextItem(new StringBuffer().append("Cash: ").append(Game.money).append("$").toString(), null, 0);
            this.textPanel.addTextItem(new StringBuffer().append("Last income: ").append(Game.revenue).append("$").toString(), null, 0);
            this.textPanel.addTextItem(new StringBuffer().append("Last costs: ").append(Game.expenses).append("$").toString(), null, 0);
            this.textPanel.addTextItem(new StringBuffer().append("Population: ").append(Game.population).toString(), null, 0);
            this.textPanel.addTextItem(new StringBuffer().append("Labour: ").append(Game.tileMap.labour).toString(), null, 0);
            this.textPanel.addTextItem(new StringBuffer().append("Unemployment: ").append(Game.tileMap.unemploymentPercent).append("%").toString(), null, 0);
            this.textPanel.addTextItem(new StringBuffer().append("Electricity: ").append(Game.tileMap.powerUsePercent).append("%").toString(), null, 0);
            this.textPanel.layout();
        } else if (this.name == "Finances") {
            this.textPanel.setItemCount(7);
            this.textPanel.addTextItem("Finances", null, 0);
            this.textPanel.addTextItem(" ", null, 0);
            this.textPanel.addValueItem("Tax rate: ", Game.taxRate, "%");
            this.textPanel.addValueItem("Transportation", Building.transitEfficiency, "%");
            this.textPanel.addValueItem("Police station", Building.policeEfficiency, "%");
            this.textPanel.addValueItem("Fire station", Building.fireEfficiency, "%");
            this.textPanel.addValueItem("Services", Building.healthEfficiency, "%");
            this.textPanel.layout();
        }

        System.gc();
    }

    // Rates a value from zero to five stars; without a maximum every 20 points is one star.
    private static String densityStars(int value, int max) {
        int stars;
        if (max > 0) {
            // With a maximum, each fifth of it is one star, and reaching it gives five. For max
            // 10, value 7 gives 7 / 2 = 3 stars and value 12 gives 5.
            stars = value < max ? value / (max / 5) : 5;
        } else {
            stars = value / 20;
        }

        // Any count of five or more prints five stars.
        switch (stars) {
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
     * Draws the shared icon sheet at an offset that depends on the mode, so the header box shows a
     * different part of it. From the header call (18, 13), build mode draws at (27, 5) and other
     * modes at (24, −78).
     */
    public final void drawIcon(Graphics graphics, int x, int y) {
        int iconY = y - (CityCanvas.buildMode ? 8 : 91);
        int offsetX = CityCanvas.buildMode ? 9 : 6;
        graphics.drawImage(CityCanvas.icon, x + offsetX, iconY, Graphics.TOP | Graphics.HCENTER);
    }
}
