package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlantTool extends Tool {
	private byte seedType;
	public static Image cropImage;
	private static Building crop;
	
	public PlantTool(String name, byte type) {
		super(name);
		seedType = type;
	}
	public final void onCellClick(Cell cell) {
		if (cell.building != null || cell.zone != 0 || cell.lake != 0) 
			return;
		crop = Building.create(seedType);
		if (Game.money >= crop.buildCost) {
			cell.setBuilding(crop);
			cell.zone = seedType;
			Game.money -= crop.buildCost;
			CityCanvas.repaintAll = true;
			crop = null;
		}
	}
	
	public final void choose() {
		CityCanvas.cursorType = 2;
	}

	public final String getCostLabel() {
		return Building.create(seedType).buildCost + "$";
	}

	public final void drawIcon(Graphics graphics, int x, int y) {
		graphics.drawImage(cropImage, x, y - seedType * 15 - 1, Graphics.HCENTER | Graphics.TOP);
	}
}
