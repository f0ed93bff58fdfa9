/*
 * Builds a level-select screen for one world. init inflates the layout, sizes every part from the
 * screen size, paints the background shapes and wires the back button to close the overlay.
 * setWorldInfo then fills in the world name, a five-by-four grid of level cells and an
 * earned-crystal counter. The grid sizing reads the margins that adjustViewSize wrote during init,
 * so setWorldInfo depends on init having run first. Tapping an unlocked level stores it in
 * mListenerData and closes the overlay, and the background bitmap loaded during sizing is released
 * when the view leaves the window.
 */
package com.bradevik.bittersam.ui.custom.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradevik.bittersam.Configs;
import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.analytics.AnalyticsManager;
import com.bradevik.bittersam.data.Level;
import com.bradevik.bittersam.data.World;
import com.bradevik.bittersam.data.db.DatabaseHelper;
import com.bradevik.bittersam.media.sound.FxPlayer;
import com.bradevik.bittersam.util.FileUtils;
import com.bradevik.bittersam.util.ObjectUtils;

import java.util.Collection;

public class LevelSelectOverlay extends AbstractActiveOverlay
{
	/**
	 * Sizes are fractions of the screen dimensions. A PERCENT constant multiplies the screen x or
	 * y size, and a RATIO constant turns an already computed width into a height so the image
	 * keeps its proportions.
	 */
	private final static float TITLE_HEIGHT_PERCENT = 0.056f;
	private final static float WORLD_NAME_BKG_BACK_HEIGHT_TO_WIDTH_RATIO = 0.26333332f;
	private final static float WORLD_NAME_BKG_WIDTH_PERCENT = 0.46875f;
	private final static float WORLD_NAME_MARGIN_TOP_PERCENT = 0.022f;
	private final static float BUTTON_BACK_WIDTH_PERCENT = 0.171f;
	private final static float BUTTON_BACK_HEIGHT_TO_WIDTH_RATIO = 60f/66f;
	private final static float MARGIN_TOP_PERCENT = 0.1f;
	private final static float MARGIN_ADDITION_HEIGHT_PERCENT = 0.07f;
	private final static float PADDING_WIDTH_PERCENT = 0.01f;
	private final static float TEXT_HEIGHT_PERCENT = 0.08f;
	private final static float CRYSTAL_WIDTH_PERCENT = 0.0559895f;
	private final static float CRYSTAL_HEIGHT_TO_WIDTH_RATIO = 246f/258f;
	private final static float CRYSTAL_COUNT_ICON_WIDTH_PERCENT = 0.067f;
	private final static float CRYSTAL_COUNT_ICON_HIGHT_TO_WIDTH_RATIO = 0.953f;
	private final static float CRYSTAL_COUNT_TEXT_HEIGHT_PERCENT = 0.05f;
	private final static float CRYSTAL_OUTER_FRAME_WIDTH_PERCENT = 0.27f;
	
	/**
	 * Kept for the sizing and grid code, which read the screen size and inflate cells through it.
	 */
	private Context 		mContext			= null;
	
	private LinearLayout 	mGridContainer 		= null;
	private ImageButton 	mBackButton 		= null;
	private ImageView		mWorldNameBkg 		= null;
	/**
	 * Held so onDetachedFromWindow can release it.
	 */
	private Bitmap 			mWorldNameBkgBitmap = null;
	private TextView 		mWorldName 			= null;
	private TextView 		mCrystalCount 		= null;
	private View			mCrystalIcon 		= null;
	
	private ViewGroup 		mTitleContainer 	= null;
	private ViewGroup 		mCrystalOuterFrame 	= null;
	

	public LevelSelectOverlay(Context context)
	{
		super(context);
		init(context);
	}
	
	public LevelSelectOverlay(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public LevelSelectOverlay(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Runs from every constructor, so the overlay is complete however it was created. The layout
	 * must be inflated before the lookups, and adjustViewSize must run after them because it
	 * rewrites the found views' layout params.
	 */
	private void init(Context context)
	{
		mContext = context;
		
		// inflate the layout
		LayoutInflater inflater = LayoutInflater.from(context);
		// With attachToRoot set to true, inflate returns the root, so rootView is this overlay and the
		// lookups search its children.
		View rootView = inflater.inflate(R.layout.overlay_level_selection, this, true);
		
		mTitleContainer = (ViewGroup) rootView.findViewById(R.id.level_selection_title_container);
		mGridContainer = (LinearLayout) rootView.findViewById(R.id.level_selection_grid_container);
		mBackButton = (ImageButton) rootView.findViewById(R.id.level_selection_back);
		mWorldNameBkg = (ImageView) rootView.findViewById(R.id.level_selection_world_name_background);
		mWorldName = (TextView) rootView.findViewById(R.id.level_selection_world_name);
		mCrystalOuterFrame = (ViewGroup) rootView.findViewById(R.id.level_selection_crystal_outer_frame);
		mCrystalCount = (TextView) rootView.findViewById(R.id.level_selection_diamonds);
		mCrystalIcon = rootView.findViewById(R.id.level_selection_diamond_icon);
		
		// Each row added later has weight 1, so five rows split the container height evenly.
		mGridContainer.setWeightSum(5);
		
		mBackButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Globals.from(getContext()).playUiSound(FxPlayer.UiSounds.UI_SOUND_MENU_CLICK2);
				close(); // Close the overlay
			}
		});
		
		setBackgroundColor(Color.parseColor("#dedcdc"));
		
		adjustViewSize();
		
		AnalyticsManager.sendEnteredMissionsEvent();
	}
	
	/**
	 * Applies screen-relative sizes by changing each view's existing layout params in place. For
	 * example, with screen x 1280 and y 720 the back button is 218 wide (1280 × 0.171, truncated)
	 * and 198 tall (218 × 60 / 66). The grid gets a top margin of 122 (72 + 50.4) and a bottom
	 * margin of 50.
	 */
	private void adjustViewSize()
	{
		Point screenSize = Globals.from(mContext).getScreenSize(); 

		// Back button
		ViewGroup.LayoutParams paramsBack = mBackButton.getLayoutParams();
		paramsBack.width = (int) (screenSize.x * BUTTON_BACK_WIDTH_PERCENT);
		paramsBack.height = (int) (paramsBack.width * BUTTON_BACK_HEIGHT_TO_WIDTH_RATIO);
		
		// Level grid container
		FrameLayout.LayoutParams paramsGridContainer = (FrameLayout.LayoutParams) mGridContainer.getLayoutParams();
		paramsGridContainer.topMargin = (int) (screenSize.y * MARGIN_TOP_PERCENT + screenSize.y * MARGIN_ADDITION_HEIGHT_PERCENT);
		paramsGridContainer.bottomMargin = (int) (screenSize.y * MARGIN_ADDITION_HEIGHT_PERCENT);

		// World name text
		FrameLayout.LayoutParams paramsName = (FrameLayout.LayoutParams) mWorldName.getLayoutParams(); 
		// The world-name offset is based on the screen height, not the width: 720 × 0.022 gives 15
		// pixels.
		paramsName.leftMargin = (int) (screenSize.y * WORLD_NAME_MARGIN_TOP_PERCENT);
		mWorldName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (screenSize.y * TITLE_HEIGHT_PERCENT));

		// World name background image
		FrameLayout.LayoutParams paramsNameBkg = (FrameLayout.LayoutParams) mWorldNameBkg.getLayoutParams();
		paramsNameBkg.width = (int) (screenSize.x * WORLD_NAME_BKG_WIDTH_PERCENT);
		paramsNameBkg.height = (int) (paramsNameBkg.width * WORLD_NAME_BKG_BACK_HEIGHT_TO_WIDTH_RATIO);
		paramsNameBkg.leftMargin = (int) (screenSize.y * WORLD_NAME_MARGIN_TOP_PERCENT);
		mWorldNameBkgBitmap = FileUtils.loadBitmap(getResources(), R.drawable.levels_bkg, true);
		mWorldNameBkg.setImageBitmap(mWorldNameBkgBitmap);
		
		// Title layout
		FrameLayout.LayoutParams paramsTitleContainer = (FrameLayout.LayoutParams) mTitleContainer.getLayoutParams();
		// Reuses the name background's offset, so the title sits as far from the top as the name
		// sits from the left.
		paramsTitleContainer.topMargin = paramsNameBkg.leftMargin;
		
		// Crystal count icon
		LinearLayout.LayoutParams paramsCrystalIcon = (LinearLayout.LayoutParams) mCrystalIcon.getLayoutParams();
		paramsCrystalIcon.width = (int) (screenSize.x * CRYSTAL_COUNT_ICON_WIDTH_PERCENT);
		paramsCrystalIcon.height = (int) (paramsCrystalIcon.width * CRYSTAL_COUNT_ICON_HIGHT_TO_WIDTH_RATIO);
		
		// Crystal count text
		ViewGroup.LayoutParams paramsCrystalOuterFrame = mCrystalOuterFrame.getLayoutParams();
		paramsCrystalOuterFrame.width = (int) (screenSize.x * CRYSTAL_OUTER_FRAME_WIDTH_PERCENT);
		mCrystalCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (screenSize.y * CRYSTAL_COUNT_TEXT_HEIGHT_PERCENT));
		
		/////////////////////////////////////////////////////////////////////////////
		// Background shapes
		/////////////////////////////////////////////////////////////////////////////
		View bkg1 = findViewById(R.id.level_selection_bkg1);
		View bkg2 = findViewById(R.id.level_selection_bkg2);
		FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) bkg1.getLayoutParams();
		params1.width = screenSize.x * 2;
		params1.height = (int) (screenSize.y * 0.8f);
		params1.bottomMargin = (int) (screenSize.y * 0.1f);
		
		FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) bkg2.getLayoutParams();
		params2.height = (int) (screenSize.y - params1.bottomMargin - params1.height * 0.5f);
		
		GradientDrawable bkg1Drawable = new GradientDrawable();
		bkg1Drawable.setShape(GradientDrawable.OVAL);
		bkg1Drawable.setColor(Color.parseColor("#f5f3f3"));
		
		GradientDrawable bkg2Drawable = new GradientDrawable();
		bkg2Drawable.setShape(GradientDrawable.RECTANGLE);
		bkg2Drawable.setColor(Color.parseColor("#f5f3f3"));

		bkg1.setBackgroundDrawable(bkg1Drawable);
		bkg2.setBackgroundDrawable(bkg2Drawable);
		/////////////////////////////////////////////////////////////////////////////
	}
	
	/**
	 * Appends five rows of four cells to mGridContainer, reading the world's levels in collection
	 * order, so the world must hold at least 20 levels. Each call adds rows without clearing
	 * earlier ones. It relies on the grid margins already set by adjustViewSize.
	 */
	private void addLevelViewsToGrid(World world)
	{
		Point screenSize = Globals.from(mContext).getScreenSize(); 
		
		FrameLayout.LayoutParams paramsGridContainer = (FrameLayout.LayoutParams) 
				mGridContainer.getLayoutParams();
		
		// inflater
		LayoutInflater inflater = LayoutInflater.from(mContext);
		
		// Get levels
		Collection<Level> levelsCollection = world.getLevels();
		Level[] levels = levelsCollection.toArray(new Level[levelsCollection.size()]);
		Level level;
		
		// Level text size
		int textSize = (int) (TEXT_HEIGHT_PERCENT * screenSize.y);
		int gridPaddingV = (int) (PADDING_WIDTH_PERCENT * screenSize.x);
		
		// Crystal size
		int crystalWidth = (int) (CRYSTAL_WIDTH_PERCENT * screenSize.x);
		int crystalHeight = (int) (crystalWidth * CRYSTAL_HEIGHT_TO_WIDTH_RATIO);
		
		// Both cell sizes subtract six grid paddings. With x 1280 and y 720 the padding is 12, so
		// cellWidth is (1280 − 72) / 4 = 302 and cellHeight is (720 − 50 − 122 − 72) / 5 = 95.2.
		// The smaller value, the height, then gives a crystal margin of 3.
		float cellWidth = (screenSize.x - 6 * gridPaddingV) * 0.25f; // A quarter of the grid width
		float cellHeight = (screenSize.y - paramsGridContainer.bottomMargin - paramsGridContainer.topMargin - 6 * gridPaddingV) * 0.2f; // A fifth of the grid height
		// 4% of the smaller cell dimension
		int crystalMargin = (int) (cellWidth < cellHeight ? 0.04f * cellWidth : cellHeight * 0.04);
		
		// Index into levels that runs across rows, so row r, column c shows levels[r * 4 + c].
		int i = 0;
		// 5 rows
		for (int row = 0; row < 5; ++row)
		{
			LinearLayout rowLayout = new LinearLayout(mContext);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowLayout.setWeightSum(4);
			
			// 4 columns
			for (int col = 0; col < 4; ++col)
			{
				level = levels[i];
				
				View gridItem = getLevelView(inflater, level, crystalHeight, crystalWidth, textSize, crystalMargin);
				
				// Zero width with weight 1, against the row's weight sum of 4, gives each cell a
				// quarter of the row.
				LinearLayout.LayoutParams gridItemParams =
						new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
				
				rowLayout.addView(gridItem, gridItemParams);
				gridItem.setPadding(gridPaddingV, gridPaddingV, gridPaddingV, gridPaddingV);
				
				++i;
			}
			
			// Zero height with weight 1 gives each row a fifth of the container, matching the
			// weight sum of 5 set in init.
			LinearLayout.LayoutParams rowParams =
					new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
			mGridContainer.addView(rowLayout, rowParams);
		}
		
		// Three paddings on the sides and bottom, added to each cell's own padding, space the
		// outer cells from the container edges. The top gets no padding here.
		mGridContainer.setPadding(gridPaddingV * 3, 0, gridPaddingV * 3, gridPaddingV * 3);
	}
	
	/**
	 * Builds one cell, freshly inflated each call. Locked levels show a lock icon and cannot be
	 * clicked. Unlocked ones show their number, up to three crystals, and a click handler.
	 * crystalMargin is applied as the crystal container's right margin.
	 */
	private View getLevelView(LayoutInflater inflater, final Level level, int crystalHeight, int crystalWidth, int textSize, int crystalMargin){
		
		// New grid item
		View gridItem = inflater.inflate(R.layout.grid_item_level, null);
		TextView levelTxt = (TextView) gridItem.findViewById(R.id.grid_item_level_number);
		final ImageView levelBtn = (ImageView) gridItem.findViewById(R.id.grid_item_level_icon);
		FrameLayout crystalContainer = (FrameLayout) gridItem.findViewById(R.id.grid_item_level_crystal_container);
		
		// The cell is inflated without a parent, but this cast needs the crystal container's own
		// parent inside the cell layout to be a FrameLayout.
		FrameLayout.LayoutParams paramsCrystalContainer = (FrameLayout.LayoutParams) crystalContainer.getLayoutParams();
		paramsCrystalContainer.rightMargin = crystalMargin;

		// Locked cells hide the number and crystals with INVISIBLE rather than GONE, so each cell
		// keeps its space and the grid stays aligned.
		if (level.isLocked())
		{
			levelBtn.setImageResource(R.drawable.levels_btn_lock);
			levelTxt.setVisibility(View.INVISIBLE);
			crystalContainer.setVisibility(View.INVISIBLE);
			levelBtn.setOnClickListener(null);
			levelBtn.setClickable(false);
		}
		// If not locked customize the button
		else
		{
			levelBtn.setImageResource(R.drawable.level_button_selector);
			
			levelBtn.setClickable(true);
			
			// Level number
			levelTxt.setText(level.getNumber());
			levelTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			levelTxt.setVisibility(View.VISIBLE);
			
			// Crystal count
			int crystalCount = level.getCrystalCount();
			
			crystalContainer.removeAllViews();
			
			// At most three crystals are drawn even when the count is higher, and a count of zero
			// or less draws none.
			for (int i = 0; i < crystalCount && i < 3; ++i)
			{
				ImageView crystal = new ImageView(mContext);
				crystal.setScaleType(ImageView.ScaleType.FIT_CENTER);
				crystal.setImageResource(R.drawable.levels_crystal);
				
				crystalContainer.addView(crystal, crystalWidth, crystalHeight);
				
				FrameLayout.LayoutParams paramsCrystal = (FrameLayout.LayoutParams) crystal.getLayoutParams(); 
				paramsCrystal.gravity = Gravity.RIGHT;
				// Each crystal is right-aligned and shifted left by 60% of a crystal width per
				// step, so the crystals overlap. With a width of 71 the offsets are 0, 42 and 85.
				paramsCrystal.rightMargin = (int) (crystalWidth * 0.6f * i); 
			}
			
			// Listen to the grid item
			levelBtn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Making the button unclickable first stops a further tap from selecting again
					// while the overlay closes. The level is stored before close() runs.
					levelBtn.setClickable(false);
					mListenerData = level;
					Globals.from(getContext()).playUiSound(FxPlayer.UiSounds.UI_SOUND_MENU_CLICK2);
					close();
				}
			});
		}

		return gridItem;
	}
	
	/**
	 * Meant to be called once after construction, because a second call would append another five
	 * rows.
	 */
	public void setWorldInfo(World world, DatabaseHelper dbHelper)
	{
		mWorldName.setText(Configs.worldNameMap.get(world.getWorldId()));
		
		addLevelViewsToGrid(world);
		
		updateDiamondCount(world, dbHelper);
	}

	private void updateDiamondCount(World world, DatabaseHelper dbHelper){
		// Shown as "earned/60". The 60 equals 20 grid levels times at most three crystals
		// each.
		mCrystalCount.setText(new StringBuilder(String.valueOf(dbHelper
				.getTotalCrystallsForWorld(world.getId())))
				.append('/').append(Configs.MAX_CRYSTALS_PER_WORLD_COUNT).toString());
	}
	
	@Override
	public void startTimer()
	{
		/* No timer here. */
	}
	
	/**
	 * Releases the world-name background bitmap loaded in adjustViewSize, so the overlay is not
	 * meant to be shown again after it detaches.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		ObjectUtils.safeRecycle(mWorldNameBkgBitmap);
		System.gc();
	}
}
