/*
 * Holds one map square's terrain, zone, building and its crime, pollution and coverage levels, and
 * draws it on an isometric grid. reset links the four neighbours through Game.tileMap,
 * averageNeighbours smooths levels over those links, save and load stream the fields in one fixed
 * order, and draw or drawMarker project the cell from its column and row. Static fields hold the
 * shared images, overlay mode, zoom flag and scratch coordinates that load and drawing reuse.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Cell {
	private static Image cellImage, tileImage, lakeImage;
	// 21: no overlay; 22, 23 and 24 show crime, pollution and fire hazard
	public static byte overlayType = 21;
	public static boolean zoomed = false;
	
	public byte lake = 0, column, row, zone = 0;
	public int crime = 0, pollution = 0, fireCoverage = 0, hospitalCoverage = 0, schoolCoverage = 0,
			busCoverage = 0, trainCoverage = 0;
	public Building building;
	public boolean selected;
	public Cell neighbourLeft, neighbourRight, neighbourBottom, neighbourTop;
	private static Cell[] neighbours = new Cell[4];
	private int normalWidth, normalY, zoomedWidth, zoomedY, imageOffsetX, imageOffsetY;
	private static int cellX, cellY;
	/**
	 * Raises pollution to a larger value; a negative value divides it instead, so -2 halves 80 to
	 * 40, and zero or a smaller positive value changes nothing.
	 */
	public final void setPollution(int value) {
		if (pollution < value)
			pollution = value;
		else if (value < 0)
			pollution /= -value;
	}
	
	/**
	 * A negative value replaces crime outright; a larger one moves it halfway, so crime 10 with
	 * value 30 becomes 20, and a value at or below crime is ignored.
	 */
	public final void addCrime(int value) {
		if (value < 0)
			crime = value;
		else if (value > crime)
			crime = (crime + value) / 2;
	}
	
	public final String getBuildingName() {
		return building == null ? "None" : building.getName();
	}
	
	public static final void loadImages() {
		cellImage = Game.loadImage("/icons/cell.png");
		tileImage = Game.loadImage("/icons/tile.png");
		lakeImage = Game.loadImage("/icons/lake.png");
		CityCanvas.icon = Game.loadImage("/icons/cursors.png");
		PlantTool.zoneImage = tileImage;
	}

	public final String getBuildingLabel() {
		return building == null ? "None" : building.getStatusText();
	}
	
	/**
	 * Projects the grid position with half a tile 30 wide and 15 high, or 3 by 3 when zoomed, so
	 * column 2, row 5 gives x 90, y 105, or 9, 21 zoomed.
	 */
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

	/**
	 * Otherwise each 10 points of coverage lower the hazard from 10, so coverage 35 gives 7 and
	 * 100 or more gives 0.
	 */
	public final int getFireHazard() {
		if (lake > 0 || (building != null && building.type == 18)) {
			return 0;
		}
		return fireCoverage < 100 ? 10 - (fireCoverage / 10) : 0;
	}

	/**
	 * Scales crime in steps of 5, so 37 gives 7 and anything over 50 caps at 10; a type 17
	 * building zeroes it.
	 */
	public final int getCrimeLevel() {
		if (crime > 0) {
			if (building != null && building.type == 17)
				return 0;
			return crime > 50 ? 10 : crime / 5;
		}
		return 0;
	}

	public final int getPollutionLimit() {
		if (building != null && building.category == 4)
			return ((Upgrade)building).pollutionLimit;
		return 0;
	}

	public final int getBuildingValue() {
		if (building != null)
			return building.getLoad();
		return 0;
	}

	/**
	 * Field order must match load; an empty cell ends with a zero byte, and load takes a
	 * building's first byte as its type for Building.create, so building.save must begin with a
	 * non-zero type.
	 */
	public final void save(DataOutputStream stream) throws IOException {
		stream.writeByte(zone);
		stream.writeByte(lake);
		stream.writeInt(pollution);
		stream.writeInt(crime);
		stream.writeInt(fireCoverage);
		stream.writeInt(hospitalCoverage);
		stream.writeInt(schoolCoverage);
		stream.writeInt(busCoverage);
		stream.writeInt(trainCoverage);
		if (building == null) {
			stream.writeByte(0);
		} else {
			building.save(stream);
		}
	}

	public final void reset() {
		selected = false;
		zone = 0;
		lake = 0;
		pollution = 0;
		crime = 0;
		fireCoverage = 0;
		hospitalCoverage = 0;
		schoolCoverage = 0;
		busCoverage = 0;
		trainCoverage = 0;
		if (building != null) {
			building.detach();
		}
		building = null;
		// Slots map 0 top, 1 right, 2 bottom, 3 left; averageNeighbours relies on these links
		// being set here.
		Game.tileMap.getNeighbours(this, neighbours);
		neighbourLeft = neighbours[3];
		neighbourRight = neighbours[1];
		neighbourBottom = neighbours[2];
		neighbourTop = neighbours[0];
	}

	/**
	 * Over an existing building, tryConnect decides: a returned building replaces the old one
	 * after remove, null keeps it and returns false. Null clears the cell; null on an empty cell
	 * returns false.
	 */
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
		zone = stream.readByte();
		lake = stream.readByte();
		pollution = stream.readInt();
		crime = stream.readInt();
		fireCoverage = stream.readInt();
		hospitalCoverage = stream.readInt();
		schoolCoverage = stream.readInt();
		busCoverage = stream.readInt();
		trainCoverage = stream.readInt();
		cellX = stream.readByte();
		if (cellX > 0) {
			setBuilding(Building.create((byte)cellX));
			building.load(stream);
		}
		if (lake > 0)
			setLake(lake);
	}

	/**
	 * Picks this piece's window in the lake image: even pieces shift 30 left, odd 30 right, each
	 * pair 29 up, so piece 3 gives offsets +30 and 44.
	 */
	public final void setLake(byte piece) {
		lake = piece;
		imageOffsetX = (piece % 2 == 0) ? -30 : 30;
		imageOffsetY = piece / 2 * 29 + 15;
	}

	public final void draw(ClipGraphics clip) {
		cellX = getDrawWidth();
		cellY = getDrawY();
		// A linked building draws itself only without an overlay, and selection then adds just the
		// two lower outline edges.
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

		// Clips to the cell's 60 by 29 box, kept below the stored clip top, so only one window of
		// each image shows.
		clip.setClip(cellX - 30, cellY - 15, 
				60, 29);
		if (lake == 0) {
			clip.drawTopCenter(cellImage, cellX, cellY - 15);
		} else {
			clip.drawTopCenter(
					lakeImage,
					cellX + imageOffsetX,
					cellY - imageOffsetY);
		}
		if (zone != 0)
			clip.drawTopCenter(tileImage, cellX, cellY - (zone * 15));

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
				overlayLevel += getCrimeLevel();
				break;
			case 23:
				clip.graphics.setColor(0x9F9F9F);
				overlayLevel += pollution / 50;
				break;
			case 24:
				clip.graphics.setColor(0xE81212);
				overlayLevel += getFireHazard();
				break;
			}
			// Restores the wider clip so the bar, one pixel plus the level high (pollution 120
			// gives 3), may rise above the cell's box.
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
			if (zone != 0) {
				graphics.setColor(zone != 5 ? (zone == 1 ? 0x0012FF
						: 0xCCE30C) : 0x01FF13);
			} else {
				graphics.setColor(lake == 0 ? 0x856526 : 0x040E8E);
			}
		}
		cellX = getDrawWidth();
		cellY = getDrawY();
		graphics.fillRect(cellX - 1, cellY - 1, 3, 3);
		graphics.drawLine(cellX - 2, cellY, cellX + 2, cellY);
		graphics.drawLine(cellX, cellY - 2, cellX, cellY + 2);
	}

	/**
	 * Each value becomes the integer mean of the four neighbours, the cell's own value dropped;
	 * the building then updates from the new values.
	 */
	public final void averageNeighbours() {
		pollution = (neighbourLeft.pollution + neighbourRight.pollution
						+ neighbourBottom.pollution + neighbourTop.pollution) / 4;
		crime = (neighbourLeft.crime + neighbourRight.crime
				+ neighbourBottom.crime + neighbourTop.crime) / 4;
		fireCoverage = (neighbourLeft.fireCoverage + neighbourRight.fireCoverage + neighbourBottom.fireCoverage +
				neighbourTop.fireCoverage) / 4;
		hospitalCoverage = (neighbourLeft.hospitalCoverage + neighbourRight.hospitalCoverage + neighbourBottom.hospitalCoverage +
				neighbourTop.hospitalCoverage) / 4;
		schoolCoverage = (neighbourLeft.schoolCoverage + neighbourRight.schoolCoverage + neighbourBottom.schoolCoverage +
				neighbourTop.schoolCoverage) / 4;
		busCoverage = (neighbourLeft.busCoverage + neighbourRight.busCoverage + neighbourBottom.busCoverage +
				neighbourTop.busCoverage) / 4;
		trainCoverage = (neighbourLeft.trainCoverage + neighbourRight.trainCoverage +
				neighbourBottom.trainCoverage + neighbourTop.trainCoverage) / 4;
		if (building != null) {
			building.update();
		}
	}
	
	public final String toString() {
		return "Cell (" + column + "," + row + ")";
	}
	
}
