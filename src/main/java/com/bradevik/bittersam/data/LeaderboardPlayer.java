/*
 * Holds one leaderboard entry. The id, name and installed flag are fixed by the constructor, while
 * score and crystals start at zero and change only through their setters.
 */
package com.bradevik.bittersam.data;

public class LeaderboardPlayer {

	private String mId;
	private String mName;
	private boolean isInstalled;
	private int mScore;
	private int mCrystals;
	
	public LeaderboardPlayer(String id, String name, boolean isInstalled) {
		mId = id;
		this.mName = name;
		this.isInstalled = isInstalled;
		mScore = 0;
		mCrystals = 0;
	}
	
	public String getName() {
		return mName;
	}
	
	public int getScore() {
		return mScore;
	}
	
	public void setScore(int score) {
		this.mScore = score;
	}
	
	public int getCrystals() {
		return mCrystals;
	}
	
	public void setCrystals(int crystals) {
		this.mCrystals = crystals;
	}
	
	public boolean isInstalled(){
		return isInstalled;
	}
	
	public String getId(){
		return mId;
	}
}
