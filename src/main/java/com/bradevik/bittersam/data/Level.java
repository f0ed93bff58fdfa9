/*
 * ORMLite entity for one level, linked to its World through the world_id foreign column with
 * auto-refresh and carrying lock state, crystal count and high score. levelId is the indexed
 * game-facing number, while id is the generated database key.
 */
package com.bradevik.bittersam.data;

import com.j256.ormlite.field.DatabaseField;

public class Level {
	public static final String WORLD_ID_FIELD_NAME = "world_id";
	
	@DatabaseField(generatedId = true)
	private int id;
	
	@DatabaseField
	private String number;
	
	@DatabaseField
	private boolean isLocked;
	
	@DatabaseField(columnName = WORLD_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	private World world;
	
	@DatabaseField
	private int crystalCount;
	
	@DatabaseField
	private int highScore;

	@DatabaseField(index = true)
	int levelId;

	Level() {
		// for ormlite
	}
	
	/**
	 * crystalCount and highScore always start at zero; only setters or a database load change
	 * them.
	 */
	public Level(World world, int levelId, String number, boolean isLocked, boolean hasDiamond) {
		this.world = world;
		this.levelId = levelId;
		this.number = number;
		this.isLocked = isLocked;
		this.crystalCount = 0;
		this.highScore = 0;
	}
	
	public int getId() {
		return this.id;
	}
	
	public String getNumber() {
		return number;
	}
	
	public boolean isLocked(){
		return isLocked;
	}
	
	public void setIsLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}
	
	public int getWorldId() {
		// Returns the world's game-facing worldId, not its generated database id; the foreign
		// auto-refresh fills in the world when a Level is read from the database.
		return world.worldId;
	}
	
	public int getLevelId(){
		return levelId;
	}
	
	public int getCrystalCount() {
		return crystalCount;
	}
	
	public void setCrystalCount(int crystalCount) {
		this.crystalCount = crystalCount;
	}
	
	public int getHighScore() {
		return highScore;
	}
	
	public void setHighScore(int highScore) {
		this.highScore = highScore;
	}

	@Override
	public String toString() {
		return "Level [id=" + id + ", levelId=" + levelId + ", number=" + number + ", isLocked=" + isLocked
				+ ", world=" + world + ", crystalCount=" + crystalCount + ", highScore=" + highScore + "]";
	}
}
