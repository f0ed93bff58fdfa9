/*
 * ORMLite entity naming one slice of a level, indexed by slice name and world number. timestamp
 * holds the string "-1" until setTimestamp replaces it.
 */
package com.bradevik.bittersam.data;

import com.j256.ormlite.field.DatabaseField;

public class Slice {
	@DatabaseField(generatedId = true)
	int id;
	
	@DatabaseField(index = true)
	String sliceName;
	
	@DatabaseField
	String timestamp;
	
	Slice() {
		// for ormlite
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for a non-numeric number string, and the name
	 * is trimmed here, unlike in setSliceName.
	 */
	public Slice(String worldNumber, String levelNumber, String sliceName) {
		this.worldNumber = Integer.parseInt(worldNumber);
		this.levelNumber = Integer.parseInt(levelNumber);
		this.sliceName = sliceName.trim();
		this.timestamp = "-1";
	}
	
	public String getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	
	public String getSliceName() {
		return sliceName;
	}
	
	public void setSliceName(String sliceName) {
		this.sliceName = sliceName;
	}
	
	@DatabaseField(index = true)
	int worldNumber;
	
	public int getWorldNumber() {
		return worldNumber;
	}
	
	@DatabaseField
	int levelNumber;
	
	public int getLevelNumber() {
		return levelNumber;
	}
}
