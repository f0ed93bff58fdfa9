/*
 * Parses a game-over JSON body with JsonHelper and checks that the failure reason, world and level
 * come through while the absent start reason reads 0.
 */
package com.bradevik.bittersam.data.json;

import static org.junit.Assert.assertEquals;

import com.bradevik.bittersam.data.GameMessage;

import org.junit.Test;

public class JsonHelperTest {

	@Test
	public void gameOverKeepsTheFailureReason() throws Exception {
		GameMessage m = JsonHelper.parseGameOverEventMessage("{\"worldId\":2,\"levelId\":7,\"failureReason\":3}");
		assertEquals(3, m.failureReason);
		assertEquals(0, m.startReason);
		assertEquals(2, m.worldId);
		assertEquals(7, m.levelId);
	}
}
