/*
 * Mutable holder for one level's outcome: finishedWithoutHits and finishedWithoutUsingAnvil start
 * true, the other flags false, the counters zero, and worldId and levelId -1 until assigned.
 */
package com.bradevik.bittersam.data;

public class GameMessage{
	
	public int blueRopesUsed = 0;
	public int collectedCrystals = 0;
	public int collectedGold = 0;
	public int crystalCount = 0;
	public boolean finishedWhileHoldingPig = false;
	public boolean finishedWithoutHits = true;
	public boolean finishedWithoutUsingAnvil = true;
	public boolean forceFieldUsed = false;
	public int levelScore = 0;
	public int goldCount = 0;
	public int worldId = -1;
	public int levelId = -1;
	/* see Bridge.START_REASON_* */
	public int startReason = 0;
	/* see Bridge.FAILURE_REASON_* */
	public int failureReason = 0;
}
