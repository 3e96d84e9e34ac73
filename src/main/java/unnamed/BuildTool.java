/*
 * Places a building of a fixed type on a clicked cell, or with type 0 demolishes one for 10,
 * taking the cost from Game.money and flagging a full repaint. Lake cells are skipped, and nothing
 * is charged when setBuilding refuses.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BuildTool extends Tool {
	private byte buildingType;
	private static Building building;
	
	public BuildTool(String name, byte type) {
		super(name);
		buildingType = type;
	}
	public final void onCellClick(Cell cell) {
		if (cell.lake != 0) {
			return;
		} 
		// Type 0 demolishes the building for a fixed price
		if (buildingType == 0 && Game.money >= 10) {
			if (cell.building != null && cell.building.type != 25 && 
					cell.setBuilding(null))
			{
				cell.zone = 0;
				Game.money -= 10;
				CityCanvas.repaintAll = true;
			}
			return;
		}
		building = Building.create(buildingType);
		if (building.buildCost <= Game.money) {
			if (cell.setBuilding(building)) {
				Game.money -= cell.building.buildCost;
				CityCanvas.repaintAll = true;
			}
		}
		building = null;
	}
	
	public final void choose() {
		CityCanvas.cursorType = buildingType > 0 ? 
			(byte) 1 : (byte) 3;
	}

	/**
	 * Reads the static building left by the latest drawIcon of any BuildTool; null, as after a
	 * type 0 icon or a click, shows the demolition price.
	 */
	public final String getCostLabel() {
		return building == null ? "10$" : building.buildCost + "$";
	}

	public final void drawIcon(Graphics graphics, int x, int y) {
		if (buildingType > 0) {
			building = Building.create(buildingType);
			building.paintIcon(graphics, x, y);
		} else {
			building = null;
			graphics.drawImage(CityCanvas.icon, x, y - 24, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
}
