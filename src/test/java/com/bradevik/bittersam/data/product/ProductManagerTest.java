/*
 * Checks under Robolectric, in a fresh app process, that the unlock-all-worlds product keeps its
 * price and name across a reload of PersistentData, and that a stored value that is not a JSON
 * object falls back to a price of 150.
 */
package com.bradevik.bittersam.data.product;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.bradevik.bittersam.AppHost;
import com.bradevik.bittersam.PersistentData;
import com.bradevik.bittersam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductManagerTest {

	@Test
	public void priceSurvivesRestartAndCorruptValueGivesDefault() throws Exception {
		AppHost.newProcess();
		Application app = AppHost.app();
		ProductManager.updateUnlockAllWorldsPrice(app, 99);
		// Closing PersistentData between the write and the read makes the product come back from
		// what was stored rather than from the same open instance.
		PersistentData.from(app).close();
		ProductManager.GameProduct product = ProductManager.getUnlockAllWorldsProduct(app);
		assertEquals(99, product.getPrice());
		assertEquals(app.getString(R.string.product_unlock_all_world_name), product.getName());

		// Writes straight into the preferences file under the key this test expects the product to
		// be kept under, so the next read meets a string that is no JSON object.
		app.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE).edit().putString("game_product_id_world_unlock", "not an object").commit();
		PersistentData.from(app).close();
		assertEquals(150, ProductManager.getUnlockAllWorldsProduct(app).getPrice());
		PersistentData.from(app).close();
		// Read again after a second reload to show the fallback price still holds.
		assertEquals(150, ProductManager.getUnlockAllWorldsProduct(app).getPrice());
	}
}
