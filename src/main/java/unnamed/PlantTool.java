/*
 * Zones an empty, dry, unbuilt cell: it creates the zone's building, places it, sets cell.zone to
 * the same type and charges the cost.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlantTool extends Tool {
	private byte zoneType;
	public static Image zoneImage;
	private static Building building;
	
	public PlantTool(String name, byte type) {
		super(name);
		zoneType = type;
	}
	public final void onCellClick(Cell cell) {
		if (cell.building != null || cell.zone != 0 || cell.lake != 0) 
			return;
		building = Building.create(zoneType);
		if (Game.money >= building.buildCost) {
			cell.setBuilding(building);
			cell.zone = zoneType;
			Game.money -= building.buildCost;
			CityCanvas.repaintAll = true;
			building = null;
		}
	}
	
	public final void choose() {
		CityCanvas.cursorType = 2;
	}

	public final String getCostLabel() {
		return Building.create(zoneType).buildCost + "$";
	}

	public final void drawIcon(Graphics graphics, int x, int y) {
		// Uses the same zone times 15 offset into the shared tile image as Cell.draw.
		graphics.drawImage(zoneImage, x, y - zoneType * 15 - 1, Graphics.HCENTER | Graphics.TOP);
	}
}
