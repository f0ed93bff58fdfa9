/*
 * Persisted counter that decides when a pop-up is shown. increment raises count and saves it only
 * while the pop-up is active and not done. isShowtime compares count with firstTimeRule until
 * reset has run once, and with defaultRule after that. With first_run 3 and rule 5, the pop-up
 * shows after the third increment; after reset, it shows again five increments later.
 */
package com.bradevik.bittersam.data;

import com.j256.ormlite.field.DatabaseField;
import com.bradevik.bittersam.data.db.DatabaseHelper;
import com.bradevik.bittersam.log.L;

import org.json.JSONException;
import org.json.JSONObject;

public class PopUp {

	@DatabaseField(generatedId = true)
	int id;

	@DatabaseField
	boolean isFirstTimePassed;

	@DatabaseField
	boolean isActive;

	@DatabaseField
	boolean isDone;

	@DatabaseField(index = true)
	String type;

	@DatabaseField
	int firstTimeRule;

	@DatabaseField
	int defaultRule;

	@DatabaseField
	int count;

	PopUp() {
		// for ormlite
		isFirstTimePassed = false;
		isActive = false;
		isDone = false;
	}

	/**
	 * A missing or wrongly typed key is logged and the remaining keys are skipped. If "rule" is
	 * missing, type and firstTimeRule are set, but defaultRule stays 0 and isActive stays false.
	 */
	public PopUp(JSONObject jsonData) {
		try {

			type = jsonData.getString("type");

			firstTimeRule = jsonData.getInt("first_run");
			defaultRule = jsonData.getInt("rule");
			isActive = jsonData.getBoolean("is_active");

			count = 0;
		} catch (Exception e) {
			L.w(PopUp.class, "error at construction", e);			
		}
	}

	/**
	 * Refreshes only the two rules and the active flag, keeping type, count and the first-time
	 * state.
	 */
	public void updateParams(JSONObject jsonData) throws JSONException {
		firstTimeRule = jsonData.getInt("first_run");
		defaultRule = jsonData.getInt("rule");
		isActive = jsonData.getBoolean("is_active");
	}

	public void increment(DatabaseHelper dbHelper) {
		if (isActive && !isDone) {
			++count;

			dbHelper.updatePopUp(this);
		}
	}

	public boolean isShowtime() {
		if (isActive && !isDone) {
			if (!isFirstTimePassed) {
				if (count < firstTimeRule) {
					return false;
				}
			} else {
				if (count < defaultRule) {
					return false;
				}
			}

			return true;
		} else {
			return false;
		}
	}

	public void reset(DatabaseHelper dbHelper) {
		isFirstTimePassed = true;
		count = 0;

		dbHelper.updatePopUp(this);
	}
}
