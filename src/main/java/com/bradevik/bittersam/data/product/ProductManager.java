/*
 * Defines the purchasable items and keeps each one's current details in PersistentData under its
 * product id. getUnlockAllWorldsProduct reads the saved copy and, on first use, builds and saves a
 * default. getProducts and updateUnlockAllWorldsPrice both go through it, so a stored copy exists
 * before any price is compared. License state is a separate per-id flag, also kept through
 * PersistentData.
 */
package com.bradevik.bittersam.data.product;

import android.content.Context;

import com.getjar.sdk.GetjarLicense;
import com.bradevik.bittersam.PersistentData;
import com.bradevik.bittersam.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProductManager {

	/**
	 * Serializable record of one product; only id, name, description and price are stored, through
	 * the custom writeObject and readObject below.
	 */
	public static class GameProduct implements Serializable {

		private static final long serialVersionUID = 1786788527419336163L;

		private String ID;
		private String name;
		private String desc;
		private int price;
		
		public GameProduct() {
		}
		
		public GameProduct(String ID, String name, String desc, int price,
				GetjarLicense.Scope scope) {
			super();
			this.ID = ID;
			this.name = name;
			this.desc = desc;
			this.price = price;
		}

		public static long getSerialversionuid() {
			return serialVersionUID;
		}


		public String getID() {
			return ID;
		}


		public String getName() {
			return name;
		}


		public String getDesc() {
			return desc;
		}

		public int getPrice() {
			return price;
		}

		
		public void setPrice(int price) {
			this.price = price;
		}

		@SuppressWarnings("unused")
		private void writeObject(ObjectOutputStream stream) throws IOException {
			// Writes the four fields in a fixed order that readObject must mirror; writeUTF cannot
			// write a null string, so all three strings need values when saved.
			stream.writeUTF(ID);
			stream.writeUTF(name);
			stream.writeUTF(desc);
			stream.writeInt(price);
		}
		 
        @SuppressWarnings("unused")
		private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        	// Reads back in exactly the order writeObject used; changing either side alone makes
        	// previously saved products unreadable.
        	ID = stream.readUTF();
            name = stream.readUTF();
            desc = stream.readUTF();
            price = (int)stream.readInt();
        }
	}

	public static List<GameProduct> getProducts(Context context) {
		// Returns a one-entry list holding the unlock-all-worlds product with its saved price.
		List<GameProduct> products = new ArrayList<GameProduct>(1);

		products.add(getUnlockAllWorldsProduct(context));

		return products;
	}

	private static final String GAME_PRODUCT_UNLOCK_ALL_WORLDS = "game_product_id_world_unlock";

	public static boolean isLicensed(Context context, String productID) {
		return PersistentData.from(context).isLicensed(productID);
	}

	public static void setLicensed(Context context, String productID) {
		PersistentData.from(context).setLicensed(productID);
	}
		
	public static void updateUnlockAllWorldsPrice(Context context, int price) {
		GameProduct existingProduct = getUnlockAllWorldsProduct(context);
		
		// Writes only when the price differs: saved 150 and new 99 replace the stored copy, while
		// 150 again writes nothing. The old entry is deleted before the new one is saved under the
		// same id.
		if(price != existingProduct.getPrice()) {
			existingProduct.setPrice(price);
			PersistentData.from(context).deleteSavedProduct(GAME_PRODUCT_UNLOCK_ALL_WORLDS);
			PersistentData.from(context).saveProduct(existingProduct, GAME_PRODUCT_UNLOCK_ALL_WORLDS);
		}
	}
	
	public static GameProduct getUnlockAllWorldsProduct(Context context) {
		GameProduct product = PersistentData.from(context).getSavedProduct(GAME_PRODUCT_UNLOCK_ALL_WORLDS);
		
		if(product == null){
			// Default used when nothing is saved: name and description come from string resources,
			// and the price is 150.
			product = new GameProduct(
					GAME_PRODUCT_UNLOCK_ALL_WORLDS,
					context.getString(R.string.product_unlock_all_world_name),
					context.getString(R.string.product_unlock_all_world_desc), 
					150,
					GetjarLicense.Scope.USER);
			
			PersistentData.from(context).saveProduct(product, GAME_PRODUCT_UNLOCK_ALL_WORLDS);
		}
		
			
		return product;
	}
}
