/*
 * List item that shows a World. setWorld stores it and refreshes the icon, which is chosen by
 * world id from the banner or world resource map. For a locked world that is not a banner it shows
 * a rope and the amount needed to unlock; otherwise those views are hidden. Setters let the caller
 * adjust the text margin, text size and top padding.
 */
package com.bradevik.bittersam.ui.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradevik.bittersam.Configs;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.data.World;

public class WorldSelectionItemView extends FrameLayout {

	private World mItem = null;

	private ImageView mMainIcon;
	private TextView mToUnlock;
	private View mRope;
	private View mTextContainer;

	public WorldSelectionItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	public WorldSelectionItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public WorldSelectionItemView(Context context) {
		super(context);

		init(context);
	}

	private void init(Context context) {
		View rootView = LayoutInflater.from(context).inflate(R.layout.list_item_world, this, true);

		mMainIcon = (ImageView) rootView.findViewById(R.id.list_item_world_main_icon);
		mRope = rootView.findViewById(R.id.list_item_world_main_rope);
		mTextContainer = rootView.findViewById(R.id.list_item_worlds_text_container);
		mToUnlock = (TextView) rootView.findViewById(R.id.list_item_world_to_unlock);
	}

	public void setWorld(World world) {
		mItem = world;
		updateDisplayedData();
	}

	public World getWorld() {
		return mItem;
	}

	/**
	 * Changes the existing params object in place and does not request a layout itself.
	 */
	public void setTextMargin(int textMarginTop) {
		LayoutParams paramsText = (FrameLayout.LayoutParams) mTextContainer
				.getLayoutParams();
		paramsText.topMargin = textMarginTop;
	}

	/**
	 * The size is in raw pixels with no density scaling.
	 */
	public void setTextSizeInPixels(int size) {
		mToUnlock.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	/**
	 * Replaces all padding, so left, right and bottom become 0.
	 */
	public void setPaddingTop(int padding) {
		setPadding(0, padding, 0, 0);
	}

	/**
	 * Needs setWorld to have been given a non-null world first.
	 */
	private void updateDisplayedData() {
		if (mItem.isBanner()) {
			mMainIcon.setImageResource(Configs.bannerResIdMap.get(mItem.getWorldId()));
		} else {
			mMainIcon.setImageResource(Configs.worldResIdMap.get(mItem.getWorldId()));
		}

		if (!mItem.isBanner() && mItem.isLocked()) {
			mRope.setVisibility(View.VISIBLE);
			mToUnlock.setText(mItem.getAmountToUnlock() + "");
			mTextContainer.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the views' space in the layout, so the item size does not change
			// with the locked state.
			mRope.setVisibility(View.INVISIBLE);
			mTextContainer.setVisibility(View.INVISIBLE);
		}
		invalidate();
	}

	/**
	 * Gives callers direct access to the rope and text container views.
	 */
	public View getRopeView() {
		return mRope;
	}

	public View getTextContainerView() {
		return mTextContainer;
	}

}
