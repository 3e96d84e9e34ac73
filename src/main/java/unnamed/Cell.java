package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Cell {
	private static Image cellImage, tileImage, lakeImage;
	// 21: no overlay; 22, 23 and 24 show moisture, nutrients and weeds
	public static byte overlayType = 21;
	public static boolean zoomed = false;
	
	public byte height = 0, column, row, level = 0;
	public int moisture = 0, nutrients = 0, weeds = 0, pests = 0, growth = 0,
			health = 0, waste = 0;
	public Building building;
	public boolean selected;
	public Cell neighbourNorth, neighbourEast, neighbourSouth, neighbourWest;
	private static Cell[] neighbours = new Cell[4];
	private int normalWidth, normalY, zoomedWidth, zoomedY, imageOffsetX, imageOffsetY;
	private static int cellX, cellY;
	public final void setNutrients(int value) {
		if (nutrients < value)
			nutrients = value;
		else if (value < 0)
			nutrients /= -value;
	}
	
	public final void addMoisture(int value) {
		if (value < 0)
			moisture = value;
		else if (value > moisture)
			moisture = (moisture + value) / 2;
	}
	
	public final String getBuildingName() {
		return building == null ? "None" : building.getName();
	}
	
	public static final void loadImages() {
		cellImage = Game.loadImage("/icons/cell.png");
		tileImage = Game.loadImage("/icons/tile.png");
		lakeImage = Game.loadImage("/icons/lake.png");
		CityCanvas.icon = Game.loadImage("/icons/cursors.png");
		PlantTool.cropImage = tileImage;
	}

	public final String getBuildingLabel() {
		return building == null ? "None" : building.getStatusText();
	}
	
	public Cell(int column, int row) {
		this.column = (byte)column;
		this.row = (byte)row;
		normalWidth = (row - column) * 30;
		zoomedWidth = (row - column) * 3;
		normalY = (column + row) * 15;
		zoomedY = (column + row) * 3;
	}

	public final int getDrawWidth() {
		return zoomed ? zoomedWidth : normalWidth;
	}

	public final int getDrawY() {
		return zoomed ? zoomedY : normalY;
	}

	public final int getWeedLevel() {
		if (height > 0 || (building != null && building.type == 18)) {
			return 0;
		}
		return weeds < 100 ? 10 - (weeds / 10) : 0;
	}

	public final int getMoistureScore() {
		if (moisture > 0) {
			if (building != null && building.type == 17)
				return 0;
			return moisture > 50 ? 10 : moisture / 5;
		}
		return 0;
	}

	public final int getProduction() {
		if (building != null && building.category == 4)
			return ((Upgrade)building).speedLimit;
		return 0;
	}

	public final int getBuildingValue() {
		if (building != null)
			return building.getLoad();
		return 0;
	}

	public final void save(DataOutputStream stream) throws IOException {
		stream.writeByte(level);
		stream.writeByte(height);
		stream.writeInt(nutrients);
		stream.writeInt(moisture);
		stream.writeInt(weeds);
		stream.writeInt(pests);
		stream.writeInt(growth);
		stream.writeInt(health);
		stream.writeInt(waste);
		if (building == null) {
			stream.writeByte(0);
		} else {
			building.save(stream);
		}
	}

	public final void reset() {
		selected = false;
		level = 0;
		height = 0;
		nutrients = 0;
		moisture = 0;
		weeds = 0;
		pests = 0;
		growth = 0;
		health = 0;
		waste = 0;
		if (building != null) {
			building.detach();
		}
		building = null;
		Game.tileMap.getNeighbours(this, neighbours);
		neighbourNorth = neighbours[3];
		neighbourEast = neighbours[1];
		neighbourSouth = neighbours[2];
		neighbourWest = neighbours[0];
	}

	public final boolean setBuilding(Building newBuilding) {
		if (newBuilding != null && building != null) {
			newBuilding = building.tryConnect(newBuilding);
			if (newBuilding != null) {
				building.remove();
			}
		} else if (newBuilding == null && building != null) {
			building.remove();
			building = newBuilding;
			return true;
		}
		if (newBuilding != null) {
			building = newBuilding;
			newBuilding.place(this);
			return true;
		}
		System.gc();
		return false;
	}

	public final void load(DataInputStream stream) throws IOException {
		level = stream.readByte();
		height = stream.readByte();
		nutrients = stream.readInt();
		moisture = stream.readInt();
		weeds = stream.readInt();
		pests = stream.readInt();
		growth = stream.readInt();
		health = stream.readInt();
		waste = stream.readInt();
		cellX = stream.readByte();
		if (cellX > 0) {
			setBuilding(Building.create((byte)cellX));
			building.load(stream);
		}
		if (height > 0)
			setHeight(height);
	}

	public final void setHeight(byte newHeight) {
		height = newHeight;
		imageOffsetX = (newHeight % 2 == 0) ? -30 : 30;
		imageOffsetY = newHeight / 2 * 29 + 15;
	}

	public final void draw(ClipGraphics clip) {
		cellX = getDrawWidth();
		cellY = getDrawY();
		if (building != null && building.isLinked && overlayType == 21) {
			building.draw(clip, cellX, cellY);
			if (selected) {
				clip.graphics.setColor(0xF9F28F);
				clip.graphics.drawLine(cellX + 30 - 3, cellY,
						cellX, cellY + 15 - 2);
				clip.graphics.drawLine(cellX, cellY + 15 - 2,
						cellX - 30 + 3, cellY);
			}
			return;
		}

		clip.setClip(cellX - 30, cellY - 15, 
				60, 29);
		if (height == 0) {
			clip.drawTopCenter(cellImage, cellX, cellY - 15);
		} else {
			clip.drawTopCenter(
					lakeImage,
					cellX + imageOffsetX,
					cellY - imageOffsetY);
		}
		if (level != 0)
			clip.drawTopCenter(tileImage, cellX, cellY - (level * 15));

		if (selected) {
			clip.graphics.setColor(0xF9F28F);
			clip.graphics.drawLine(cellX - 30 + 1, cellY,
					cellX, cellY - 15 + 1);
			clip.graphics.drawLine(cellX, cellY - 15 + 1,
					cellX + 30 - 1, cellY);
			clip.graphics.drawLine(cellX + 30 - 3, cellY,
					cellX, cellY + 15 - 2);
			clip.graphics.drawLine(cellX, cellY + 15 - 2,
					cellX - 30 + 3, cellY);
		}
		if (overlayType != 21) {
			int overlayLevel = 1;
			switch (overlayType) {
			case 22:
				clip.graphics.setColor(0xCCE30C);
				overlayLevel += getMoistureScore();
				break;
			case 23:
				clip.graphics.setColor(0x9F9F9F);
				overlayLevel += nutrients / 50;
				break;
			case 24:
				clip.graphics.setColor(0xE81212);
				overlayLevel += getWeedLevel();
				break;
			}
			clip.restoreClip();
			clip.graphics.fillRect(cellX - 1, cellY - overlayLevel, 4,
					overlayLevel);
			clip.graphics.setColor(0);
			clip.graphics.drawRect(cellX - 2, cellY - overlayLevel, 5,
					overlayLevel);
		}
	}

	public final void drawMarker(Graphics graphics) {
		if (building != null) {
			graphics.setColor(building.getColor());
		} else {
			if (level != 0) {
				graphics.setColor(level != 5 ? (level == 1 ? 0x0012FF
						: 0xCCE30C) : 0x01FF13);
			} else {
				graphics.setColor(height == 0 ? 0x856526 : 0x040E8E);
			}
		}
		cellX = getDrawWidth();
		cellY = getDrawY();
		graphics.fillRect(cellX - 1, cellY - 1, 3, 3);
		graphics.drawLine(cellX - 2, cellY, cellX + 2, cellY);
		graphics.drawLine(cellX, cellY - 2, cellX, cellY + 2);
	}

	public final void averageNeighbours() {
		nutrients = (neighbourNorth.nutrients + neighbourEast.nutrients
						+ neighbourSouth.nutrients + neighbourWest.nutrients) / 4;
		moisture = (neighbourNorth.moisture + neighbourEast.moisture
				+ neighbourSouth.moisture + neighbourWest.moisture) / 4;
		weeds = (neighbourNorth.weeds + neighbourEast.weeds + neighbourSouth.weeds +
				neighbourWest.weeds) / 4;
		pests = (neighbourNorth.pests + neighbourEast.pests + neighbourSouth.pests +
				neighbourWest.pests) / 4;
		growth = (neighbourNorth.growth + neighbourEast.growth + neighbourSouth.growth +
				neighbourWest.growth) / 4;
		health = (neighbourNorth.health + neighbourEast.health + neighbourSouth.health +
				neighbourWest.health) / 4;
		waste = (neighbourNorth.waste + neighbourEast.waste +
				neighbourSouth.waste + neighbourWest.waste) / 4;
		if (building != null) {
			building.update();
		}
	}
	
	public final String toString() {
		return "Cell (" + column + "," + row + ")";
	}
	
}
