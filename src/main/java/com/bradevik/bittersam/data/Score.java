/*
 * Immutable pair of a score and a crystal count, both fixed at construction.
 */
package com.bradevik.bittersam.data;

public class Score {

	private int score;
	private int crystals;

	public Score(int score, int crystals) {
		this.score = score;
		this.crystals = crystals;
	}

	public int getScore() {
		return score;
	}

	public int getCrystals() {
		return crystals;
	}

}
