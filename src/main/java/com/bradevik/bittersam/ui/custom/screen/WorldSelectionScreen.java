/*
 * A full-screen FrameLayout that shows a vertically paged list of worlds read from the database,
 * with an up button, a total-crystal counter and an unlock-all button that slides in and out. init
 * inflates the layout, sizes the views from the screen size, wires the listeners and calls
 * loadTextures, which loads the background bitmap and builds the list through updateWorldList.
 * Clicking an unlocked world reports it to the IWorldSelectionEvent listener; clicking a locked
 * one opens a purchase dialog on the DialogBaseView given to setDialogBase. Unlock fades wait in a
 * shared queue and run one at a time, and the volatile isAnimRunning flag lets a touch cut the
 * chain short.
 */
package com.bradevik.bittersam.ui.custom.screen;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.analytics.AnalyticsManager;
import com.bradevik.bittersam.data.World;
import com.bradevik.bittersam.data.db.DatabaseHelper;
import com.bradevik.bittersam.log.L;
import com.bradevik.bittersam.media.sound.FxPlayer;
import com.bradevik.bittersam.ui.custom.view.IBillingEvents;
import com.bradevik.bittersam.ui.custom.view.IScrollRunner;
import com.bradevik.bittersam.ui.custom.view.ScrollPager;
import com.bradevik.bittersam.ui.custom.view.WorldSelectionItemView;
import com.bradevik.bittersam.ui.dialog.DialogBaseView;
import com.bradevik.bittersam.ui.dialog.DialogFactory;
import com.bradevik.bittersam.util.FileUtils;
import com.bradevik.bittersam.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WorldSelectionScreen extends FrameLayout {

	/**
	 * Each *_PERCENT constant is a fraction of the screen width or height, or of a parent size
	 * computed in adjustViewSize; each *_RATIO constant turns a computed width into a height.
	 */
	private static final float BUTTON_UP_WIDTH_PERCENT = 0.164f;
	private static final float BUTTON_UP_HEIGHT_TO_WIDTH_RATIO = 0.925373f;

	private static final float TOTAL_CRYSTALS_WIDTH_PERCENT = 0.2406f;
	private static final float TOTAL_CRYSTALS_HEIGHT_TO_WIDTH_RATIO = 0.4805f;
	private static final float TOTAL_CRYSTALS_TEXT_HEIGHT_RERCENT = 0.040f;
	private static final float UNLOCK_TEXT_PARENT_WIDTH_PERCENT = 0.43f;
	private static final float UNLOCK_TEXT_PARENT_HEIGHT_PERCENT = 0.30f;
	private static final float UNLOCK_TEXT_MARGIN_LEFT_WIDTH_PERCENT = 0.20f;
	private static final float UNLOCK_TEXT_MARGIN_TOP_HEIGHT_PERCENT = 0.36f;
	private static final float UNLOCK_TEXT_MARGIN_BOTTOM_HEIGHT_PERCENT = 0.26f;
	private static final float ITEM_HEIGHT_TO_WIDTH_RATIO = 0.72413f;
	private static final float TEXT_HEIGHT_PERCENT = 0.052f;

	private static final float BANNER_TOP_PADDING_HEIGHT_PERCENT = 0.10f;

	private static final float LIST_WIDTH_SCREEN_PERCENTAGE = 0.6f;

	private static final float BUTTON_UNLOCK_HEIGHT_TO_WIDTH_RATIO = 0.3125f;

	private Context mContext = null;
	// holds the up button
	private ImageButton mBtnUp = null;
	// holds the vertical scrollView object
	private ScrollView mScrollView = null;
	private ImageView mBackground = null;
	private Bitmap mBackgroundBitmap = null;
	// holds the view group for the items
	private LinearLayout mWorldListGroup = null;
	// holds the up-button listener
	private IScrollRunner mScrollListener = null;
	// holds the item selection listener
	private IWorldSelectionEvent mWorldSelectionListener = null;
	// holds the items in the list
	private List<World> mItemList = null;
	private DialogBaseView mDialogBase = null;
	private ViewGroup mTotalCrystalsContainer = null;
	private ViewGroup mUnlockContainer = null;
	private TextView mTotalCrystalsText = null;
	private TextView mUnlockText = null;
	/**
	 * Holds the rope fades still waiting to run; runUnlockAnimIfPossible polls them one at a time.
	 */
	private ConcurrentLinkedQueue<UnlockAnimItem> mAnimList = null;
	/**
	 * Only set true for an in-app unlock, and only then do finished fades chain on to the next
	 * one; forceStopAnimation clears it.
	 */
	private volatile boolean isAnimRunning = false;

	/**
	 * Stops loadTextures from loading the bitmap and rebuilding the list again until
	 * unloadTextures resets it.
	 */
	private boolean isTexturesLoaded = false;

	/**
	 * ctor
	 * 
	 * @param context
	 */
	public WorldSelectionScreen(Context context) {
		super(context);
		init(context);
	}

	/**
	 * ctor
	 * 
	 * @param context
	 * @param attrs
	 */
	public WorldSelectionScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * ctor
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public WorldSelectionScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * init the view
	 * 
	 * @param context
	 */
	private void init(Context context) {
		mContext = context;
		mAnimList = new ConcurrentLinkedQueue<UnlockAnimItem>();
		isAnimRunning = false;
		isTexturesLoaded = false;
		// Because attachToRoot is true, this returns the screen itself, so the lookups below
		// search the inflated children.
		View rootView = LayoutInflater.from(context).inflate(R.layout.screen_world_select, WorldSelectionScreen.this,
		        true);
		mBackground = (ImageView) rootView.findViewById(R.id.screen_world_selection_bkg);
		mBtnUp = (ImageButton) rootView.findViewById(R.id.screen_world_selection_button_up);
		mScrollView = (ScrollView) rootView.findViewById(R.id.screen_world_selection_list);
		mWorldListGroup = (LinearLayout) rootView.findViewById(R.id.screen_world_item_container);
		mTotalCrystalsContainer = (ViewGroup) rootView.findViewById(R.id.screen_world_selection_total_crystals_container);
		mTotalCrystalsText = (TextView) rootView.findViewById(R.id.screen_world_selection_total_crystals_text);
		mUnlockContainer = (ViewGroup) rootView.findViewById(R.id.screen_world_selection_unlock_container);
		mUnlockText = (TextView) rootView.findViewById(R.id.screen_world_selection_unlock_text);
		mUnlockContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mWorldSelectionListener != null) {
					mWorldSelectionListener.onUnlockAllButtonClick();
				}
			}
		});
		mBtnUp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Globals.from(mContext).playUiSound(FxPlayer.UiSounds.UI_SOUND_MENU_CLICK);
				AnalyticsManager.sendEnteredMenuEvent();
				if (mScrollListener != null) {
					mScrollListener.onScroll();
				}
			}
		});

		// ScrollPager handles paging on touch. Lifting a finger stops a running unlock chain, and
		// each page change is passed on to the selection listener.
		mScrollView.setOnTouchListener(new ScrollPager(mScrollView, mWorldListGroup, new ScrollPager.ScrollPagerEvents() {

			@Override
			public void onTouchUp() {
				forceStopAnimation();
			}

			@Override
			public void onCurrentItemChanged(int currentItem) {
				if (mWorldSelectionListener != null) {
					mWorldSelectionListener.onCurrentSelectionChanged(currentItem);
				}
			}
		}));

		// Layout params are edited in place here, before the screen's first layout.
		adjustViewSize();

		// This builds the list at once, so the item click handlers exist before setDialogBase
		// runs; the dialog base must be set before any locked world is clicked.
		loadTextures();

	}

	/**
	 * calls scroll up
	 */
	public void scrollUp() {
		mBtnUp.performClick();
	}

	/**
	 * updates world list
	 */
	public void updateWorldList() {
		final DatabaseHelper dbHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
		mItemList = dbHelper.getWorlds();
		// A null or empty result becomes an empty list, so the loop below still runs and the
		// banner entry is still added.
		if (mItemList == null || mItemList.size() == 0) {
			L.w(WorldSelectionScreen.class, "error fetching world list. creating a blank list");
			mItemList = new ArrayList<World>();
		}
		// Appends the banner entry after the fetched worlds, so it becomes the last item view.
		addBanner();
		// get the screen size and calculate button size
		float screenHeight = Globals.from(mContext).getScreenSize().y;
		// Items are half the screen height and the padding is a quarter of it. Item n's top sits
		// at (2n+2)*stackPadding: group padding, plus the leading padding view, plus n items of
		// 2*stackPadding each. Scrolling to (2n+1)*stackPadding therefore puts its centre
		// 2*stackPadding below the scroll position, the middle of a screen-high view.
		final int screenHeightOverTwo = (int) (screenHeight / 2f);
		final int stackPadding = (int) (screenHeight / 4f);
		final int listWidth = (int) (Globals.from(mContext).getScreenSize().x * LIST_WIDTH_SCREEN_PERCENTAGE);
		// Example for 1920x1080: listWidth = 1152, 1152*0.72413/2 ≈ 417.1, plus 540/2 = 270 gives
		// 687, then 687*1.06 ≈ 728 px.
		int textMarginTop = (int) (listWidth * ITEM_HEIGHT_TO_WIDTH_RATIO / 2f + screenHeightOverTwo / 2f);
		textMarginTop = (int) (textMarginTop * 1.06f);
		// Clearing first lets the list be rebuilt on repeated calls without stacking duplicate
		// items.
		mWorldListGroup.removeAllViews();
		mWorldListGroup.setPadding(0, stackPadding, 0, stackPadding);
		// add padding view at start of scrollview
		View padding = new View(mContext);
		// This leading padding view is child 0, which is why world index i maps to child i + 1 in
		// the unlock methods.
		mWorldListGroup.addView(padding, listWidth, stackPadding);
		for (World itemData : mItemList) {
			WorldSelectionItemView item = new WorldSelectionItemView(mContext);
			mWorldListGroup.addView(item, listWidth, screenHeightOverTwo);
			item.setSoundEffectsEnabled(false);
			item.setTextMargin(textMarginTop);
			item.setTextSizeInPixels((int) (TEXT_HEIGHT_PERCENT * screenHeight));
			item.setWorld(itemData);
			// The banner gets extra top padding and no click listener, so it cannot be selected.
			if (itemData.isBanner()) {
				item.setPaddingTop((int) (BANNER_TOP_PADDING_HEIGHT_PERCENT * screenHeight));
			} else {
				item.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The world is refreshed on each click, so its lock state comes from the
						// database at click time, not from when the list was built.
						dbHelper.refreshWorld(itemData);
						if (itemData.isLocked()) {
							// The dialog gets the number of crystals still missing: a world that
							// needs 100 with 60 owned gives 40. The value is passed through as is,
							// even when zero or negative.
							mDialogBase.showDialog(DialogFactory.DIALOG_TYPE_PURCHASE, itemData.getAmountToUnlock()
							        - dbHelper.getTotalCrystalls());
						} else if (mWorldSelectionListener != null) {
							mWorldSelectionListener.onWorldSelected(itemData);
						}
					}
				});
			}
		}
		// add padding view at end of scrollview
		padding = new View(mContext);
		mWorldListGroup.addView(padding, listWidth, stackPadding);
		updateTotalCrystals(dbHelper.getTotalCrystalls());
		// Posting defers the scroll until after layout, when the children have heights;
		// stackPadding centres the first item.
		mScrollView.post(new Runnable() {

			@Override
			public void run() {
				mScrollView.scrollTo(0, stackPadding);
			}
		});
	}

	/**
	 * adjust baked texts size according to screen size
	 */
	private void adjustViewSize() {
		// Example width 1920: the up button becomes 314 px wide and 290 high. The unlock container
		// is 1920 by 600, so its text is 180 px high, 825 wide, with margins of 384 left, 216 top
		// and 156 bottom.
		Point screenSize = Globals.from(mContext).getScreenSize();
		ViewGroup.LayoutParams backLayoutParams = mBtnUp.getLayoutParams();
		backLayoutParams.width = (int) (screenSize.x * BUTTON_UP_WIDTH_PERCENT);
		backLayoutParams.height = (int) (backLayoutParams.width * BUTTON_UP_HEIGHT_TO_WIDTH_RATIO);
		FrameLayout.LayoutParams layoutParams = (LayoutParams) mTotalCrystalsContainer.getLayoutParams();
		layoutParams.width = (int) (screenSize.x * TOTAL_CRYSTALS_WIDTH_PERCENT);
		layoutParams.height = (int) (layoutParams.width * TOTAL_CRYSTALS_HEIGHT_TO_WIDTH_RATIO);
		mTotalCrystalsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (screenSize.y * TOTAL_CRYSTALS_TEXT_HEIGHT_RERCENT));
		FrameLayout.LayoutParams unlockLayoutParams = (LayoutParams) mUnlockContainer.getLayoutParams();
		unlockLayoutParams.width = screenSize.x;
		unlockLayoutParams.height = (int) (screenSize.x * BUTTON_UNLOCK_HEIGHT_TO_WIDTH_RATIO);
		FrameLayout.LayoutParams unlockTextLayoutParams = (LayoutParams) mUnlockText.getLayoutParams();
		mUnlockText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (unlockLayoutParams.height * UNLOCK_TEXT_PARENT_HEIGHT_PERCENT));
		unlockTextLayoutParams.width = (int) (unlockLayoutParams.width * UNLOCK_TEXT_PARENT_WIDTH_PERCENT);
		unlockTextLayoutParams.leftMargin = (int) (unlockLayoutParams.width * UNLOCK_TEXT_MARGIN_LEFT_WIDTH_PERCENT);
		unlockTextLayoutParams.topMargin = (int) (unlockLayoutParams.height * UNLOCK_TEXT_MARGIN_TOP_HEIGHT_PERCENT);
		unlockTextLayoutParams.bottomMargin = (int) (unlockLayoutParams.height * UNLOCK_TEXT_MARGIN_BOTTOM_HEIGHT_PERCENT);
	}

	/**
	 * adds the banner content object to the list
	 */
	private void addBanner() {
		// Adds to whatever mItemList holds, so it must only run once, on a freshly fetched list.
		mItemList.add(new World(0, "", false, -1, true));
	}

	/**
	 * sets the up-button listener
	 * 
	 * @param listener
	 * - the up-Button listener.
	 */
	public void setOnScrollRunner(IScrollRunner listener) {
		mScrollListener = listener;
	}

	public void setDialogBase(DialogBaseView dialogBase) {
		mDialogBase = dialogBase;
	}

	/**
	 * Scroll the view to center the selected item
	 * 
	 * @param itemNumber
	 * - the number of item as it appears in the scroll view (without the padding).
	 */
	public void scrollToItem(int itemNumber) {
		// This uses the same quarter-screen padding as updateWorldList, and both must change
		// together. The formula is derived there: item 0 scrolls to 1*stackPadding, item 2 to
		// 5*stackPadding.
		int stackPadding = (int) (Globals.from(getContext()).getScreenSize().y / 4f);
		int scrollAmount = (2 * itemNumber + 1) * stackPadding;
		mScrollView.smoothScrollTo(0, scrollAmount);
	}

	/**
	 * For indexes below 4, it fades the rope on that world's item. A normal unlock fades one item;
	 * an in-app unlock fades every item from the index through index 4. For example, index 2
	 * animates 2, 3 and 4, which are children 3, 4 and 5. Any higher index only scrolls to item 5.
	 */
	public void animateWorldUnlock(final int lastWorldIdAsIndex, final boolean isInAppUnlock) {

		if (lastWorldIdAsIndex < 4) {
			int animLimit = 1;
			if (isInAppUnlock) {
				animLimit = 5 - lastWorldIdAsIndex;
			}
			// Drops fades left queued by a run that was stopped early.
			mAnimList.clear();
			for (int i = lastWorldIdAsIndex; i < lastWorldIdAsIndex + animLimit; i++) {
				final int world = i;
				// The +1 skips the leading padding view.
				final WorldSelectionItemView listItem = (WorldSelectionItemView) mWorldListGroup.getChildAt(world + 1);
				final View rope = listItem.getRopeView();
				final int nextItemIndex = world + 1;
				listItem.getTextContainerView().setVisibility(View.INVISIBLE);
				// A visible rope fades from 1 to 0. A hidden one runs 0 to 0, so every step still
				// takes the same two seconds in the chain.
				Animation animation = new AlphaAnimation(rope.getVisibility() == View.VISIBLE ? 1 : 0, 0);
				animation.setDuration(2000);
				// fillAfter keeps the rope transparent until onAnimationEnd also marks it
				// INVISIBLE.
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						rope.setVisibility(View.INVISIBLE);
						// While the chain runs, it centres the next item and starts the next fade
						// after 800 ms. Once the queue is empty, an in-app run reports the stop,
						// scrolls back to the first unlocked world and clears the flag. If a touch
						// cleared the flag, the fades still queued are never started.
						if (isAnimRunning && mAnimList.size() > 0) {
							scrollToItem(nextItemIndex);
							postDelayed(new Runnable() {
								@Override
								public void run() {
									runUnlockAnimIfPossible(mAnimList);
								}
							}, 800);

						} else if (isAnimRunning && isInAppUnlock) {
							if (mWorldSelectionListener != null) {
								mWorldSelectionListener.onUnlockAnimationStop();
							}
							scrollToItem(lastWorldIdAsIndex);
							isAnimRunning = false;
						}
					}
				});
				mAnimList.add(new UnlockAnimItem(rope, animation));
			}
			// The flag is set before the first fade starts, so its end callback already sees it.
			if (isInAppUnlock) {
				if (mWorldSelectionListener != null) {
					mWorldSelectionListener.onUnlockAnimationStart();
				}
				isAnimRunning = true;
			}
			runUnlockAnimIfPossible(mAnimList);
		} else {
			scrollToItem(5);
		}
	}

	/**
	 * poll can still return null if the queue was emptied after the size check, hence the second
	 * check.
	 */
	private void runUnlockAnimIfPossible(ConcurrentLinkedQueue<UnlockAnimItem> animList) {
		if (animList.size() > 0) {
			UnlockAnimItem item = animList.poll();
			if (item != null) {
				item.view.startAnimation(item.anim);
			}
		}
	}

	/**
	 * The stop callback fires only while a chain is running, so the listener never gets a stop
	 * without a matching start.
	 */
	public void forceStopAnimation() {
		if (isAnimRunning && mWorldSelectionListener != null) {
			mWorldSelectionListener.onUnlockAnimationStop();
		}
		isAnimRunning = false;
	}

	/**
	 * Hides the rope and text of the item for that world index without animation. The bound counts
	 * the padding views too, and an index past the last child is ignored.
	 */
	public void silentWorldUnlock(int lastWorldIdAsIndex) {
		if (lastWorldIdAsIndex + 1 < mWorldListGroup.getChildCount()) {
			WorldSelectionItemView listItem = (WorldSelectionItemView) mWorldListGroup.getChildAt(lastWorldIdAsIndex + 1);
			if (listItem != null) {
				View view = listItem.getRopeView();
				if (view != null) {
					view.setVisibility(View.INVISIBLE);
				}
				view = listItem.getTextContainerView();
				if (view != null) {
					view.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Indexes 1 to 5 map to children 2 to 6. Any index beyond the list is skipped by the bounds
	 * check in silentWorldUnlock.
	 */
	public void silentAllWorldsUnlock() {
		for (int i = 1; i <= 5; i++) {
			silentWorldUnlock(i);
		}
	}

	/**
	 * Update the total crystals amount
	 * 
	 * @param totalCrystals
	 * - how many total crystals the player has
	 */
	public void updateTotalCrystals(int totalCrystals) {
		// Concatenation passes a String; TextView.setText(int) would treat the number as a
		// resource id.
		mTotalCrystalsText.setText(totalCrystals + "");
	}

	/**
	 * @param eventsListener
	 * - Listener / handler of the billing events.
	 */
	public void setBillingEventsListener(IBillingEvents eventsListener) {
		// Forwards the listener to the dialog base, so setDialogBase must be called first.
		mDialogBase.setBillingEventsListener(eventsListener);
	}

	/**
	 * @param eventsListener
	 * - Listener / handler of the world selection events.
	 */
	public void setWorldSelectionListener(IWorldSelectionEvent eventsListener) {
		mWorldSelectionListener = eventsListener;
	}

	@SuppressLint(value = "NewApi")
	public void showUnlockAllWorldsButton() {
		// The visibility guard stops repeated calls from restarting the slide. On SDKs below 14,
		// the container only becomes visible, without sliding.
		if (mUnlockContainer.getVisibility() != View.VISIBLE) {
			if (Build.VERSION.SDK_INT >= 14) {
				FrameLayout.LayoutParams layoutParams = (LayoutParams) mUnlockContainer.getLayoutParams();
				ObjectAnimator oa = ObjectAnimator.ofFloat(mUnlockContainer, "translationY", layoutParams.height, 0);
				oa.setDuration(400);
				oa.setInterpolator(new DecelerateInterpolator(2));
				oa.start();
			}
			mUnlockContainer.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint(value = "NewApi")
	public void hideUnlockAllWorldsButton() {
		if (mUnlockContainer.getVisibility() == View.VISIBLE) {
			if (Build.VERSION.SDK_INT >= 14) {
				FrameLayout.LayoutParams layoutParams = (LayoutParams) mUnlockContainer.getLayoutParams();
				// The container slides down by its own height and is hidden only when the slide
				// ends. A cancelled slide leaves it visible.
				ObjectAnimator oa = ObjectAnimator.ofFloat(mUnlockContainer, "translationY", 0, layoutParams.height);
				oa.setDuration(400);
				oa.setInterpolator(new AccelerateInterpolator(2));
				oa.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animator) {
					}

					@Override
					public void onAnimationRepeat(Animator animator) {
					}

					@Override
					public void onAnimationEnd(Animator animator) {
						mUnlockContainer.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationCancel(Animator animator) {
					}
				});
				oa.start();
			} else {
				mUnlockContainer.setVisibility(View.INVISIBLE);
			}

		}
	}

	/**
	 * The image is detached before the bitmap is recycled, so the view never draws a recycled
	 * bitmap. Resetting the flag lets loadTextures rebuild everything.
	 */
	public void unloadTextures() {
		mWorldListGroup.removeAllViews();
		mBackground.setImageBitmap(null);
		ObjectUtils.safeRecycle(mBackgroundBitmap);
		mBackgroundBitmap = null;
		isTexturesLoaded = false;
	}

	/**
	 * Loads the background and rebuilds the list only when nothing is loaded yet.
	 */
	public void loadTextures() {
		if (!isTexturesLoaded) {
			mBackgroundBitmap = FileUtils.loadBitmap(getResources(), R.drawable.worlds_menu_bg, true);
			mBackground.setImageBitmap(mBackgroundBitmap);
			updateWorldList();
			isTexturesLoaded = true;
		}
	}

	/**
	 * Callbacks to the host for item choice, page changes, the unlock-all button, and the start
	 * and end of an in-app unlock chain.
	 */
	public interface IWorldSelectionEvent {

		public void onUnlockAllButtonClick();

		public void onWorldSelected(World world);

		public void onCurrentSelectionChanged(int currentItem);

		public void onUnlockAnimationStart();

		public void onUnlockAnimationStop();

	}

	@SuppressWarnings("unused")
	class UnlockAnimItem {

		View view = null;
		Animation anim = null;

		public UnlockAnimItem(View view, Animation anim) {
			this.view = view;
			this.anim = anim;
		}
	}
}
