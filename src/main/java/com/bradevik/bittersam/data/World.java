/*
 * ORMLite entity for a world and its unlock state. worldId is the indexed game-facing number that
 * Level.getWorldId returns; it is separate from the generated id that Level rows reference.
 * ORMLite fills levels with the Level rows whose world_id points at this world, ordered by their
 * id.
 */
package com.bradevik.bittersam.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

public class World {
	public static final String LEVEL_LIST_ID_FIELD_NAME = "level_list_id";
	
	@DatabaseField(generatedId = true)
	int id;
	
	@DatabaseField(index = true)
	int worldId;
	
	@DatabaseField
	private String name;
	
	@DatabaseField
	private boolean isLocked;
	
	@DatabaseField
	private int amountToUnlock;
	
	@DatabaseField
	private boolean isBanner;
	
	/**
	 * Neither constructor assigns this collection; it comes from ORMLite.
	 */
	@ForeignCollectionField(orderColumnName = "id")
	private ForeignCollection<Level> levels;
	
	World() {
		// for ormlite
	}
	
	public World(int worldId, String name, boolean isLocked, int amountToUnlock, boolean isBanner) {
		this.worldId = worldId;
		this.name = name;
		this.isLocked = isLocked;
		this.amountToUnlock = amountToUnlock;
		this.isBanner = isBanner;
	}
	
	public int getId() {
		return id;
	}
	
	public int getWorldId() {
		return worldId;
	}
	
	public boolean isLocked() {
		return isLocked;
	}
	
	public void setIsLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}
	
	public int getAmountToUnlock() {
		return amountToUnlock;
	}
	
	/**
	 * The unlock threshold and the lock flag both have setters, so they can change after the row
	 * is created.
	 */
	public void setAmountToUnlock(int amountToUnlock) {
		this.amountToUnlock = amountToUnlock;
	}
	
	public boolean isBanner() {
		return isBanner;
	}
	
	public void setBanner(boolean isBanner) {
		this.isBanner = isBanner;
	}
	
	public ForeignCollection<Level> getLevels() {
		return levels;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Includes the levels collection, so the output depends on that collection's own toString.
		return "World [id=" + id + ", worldId=" + worldId + ", name=" + name + ", isLocked=" + isLocked
				+ ", amountToUnlock=" + amountToUnlock + ", isBanner=" + isBanner + ", levels=" + levels + "]";
	}
}
