/*
 * Runs the whole game shell around a GL game view that a Bridge object owns. Menu screens are
 * stacked in mLayoutContainer and slid vertically by a Scroller. Overlays such as the splash,
 * level select and end of level are pushed onto the root content view, and closeOverlay pops the
 * topmost one. Game events from the Bridge arrive as messages on ActivityHandler and are routed to
 * handleGameStart, handleLevelCompleteEvent, handleGameExit and handleGameOverEvent, which update
 * level and world progress through DatabaseHelper. Startup runs onCreate, an optional screen-size
 * probe, then initApp. The splash closes in finishLoading once the register and game-data
 * requests, tracked in mRequestList, succeed or fail.
 */
package com.bradevik.bittersam.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.bugsense.trace.BugSenseHandler;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.bradevik.bittersam.Configs;
import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.MainApplication;
import com.bradevik.bittersam.PersistentData;
import com.bradevik.bittersam.R;
import com.bradevik.bittersam.ad.AdsManager;
import com.bradevik.bittersam.analytics.AnalyticsManager;
import com.bradevik.bittersam.billing.util.IabHelper;
import com.bradevik.bittersam.billing.util.IabResult;
import com.bradevik.bittersam.billing.util.Purchase;
import com.bradevik.bittersam.bridge.Bridge;
import com.bradevik.bittersam.data.GameMessage;
import com.bradevik.bittersam.data.Level;
import com.bradevik.bittersam.data.Score;
import com.bradevik.bittersam.data.Slice;
import com.bradevik.bittersam.data.World;
import com.bradevik.bittersam.data.db.DatabaseHelper;
import com.bradevik.bittersam.data.json.JsonHelper;
import com.bradevik.bittersam.data.product.ProductManager;
import com.bradevik.bittersam.facebook.FacebookWrapper;
import com.bradevik.bittersam.gameservices.AccomplishmentsOutbox;
import com.bradevik.bittersam.log.L;
import com.bradevik.bittersam.media.sound.FxPlayer;
import com.bradevik.bittersam.network.data.operation.DownloadSliceOperation;
import com.bradevik.bittersam.network.data.operation.RegisterOperation;
import com.bradevik.bittersam.network.requestmanager.Request;
import com.bradevik.bittersam.network.requestmanager.RequestManager;
import com.bradevik.bittersam.network.requestmanager.implementation.BitterSamRequestFactory;
import com.bradevik.bittersam.popup.PopUpManager;
import com.bradevik.bittersam.push.PushHelper;
import com.bradevik.bittersam.ui.custom.overlay.AbstractActiveOverlay;
import com.bradevik.bittersam.ui.custom.overlay.CreditsOverlay;
import com.bradevik.bittersam.ui.custom.overlay.EndOfLevelOverlay;
import com.bradevik.bittersam.ui.custom.overlay.FacebookLoginOverlay;
import com.bradevik.bittersam.ui.custom.overlay.LevelLoadOverlay;
import com.bradevik.bittersam.ui.custom.overlay.LevelSelectOverlay;
import com.bradevik.bittersam.ui.custom.overlay.SplashOverlay;
import com.bradevik.bittersam.ui.custom.screen.MainMenuScreen;
import com.bradevik.bittersam.ui.custom.screen.WorldSelectionScreen;
import com.bradevik.bittersam.ui.custom.view.EndOfLevelView;
import com.bradevik.bittersam.ui.custom.view.IBillingEvents;
import com.bradevik.bittersam.ui.custom.view.IScrollRunner;
import com.bradevik.bittersam.ui.dialog.DialogBaseView;
import com.bradevik.bittersam.ui.dialog.DialogFactory;
import com.bradevik.bittersam.ui.dialog.LeaderboardDialog;
import com.bradevik.bittersam.ui.dialog.WatchVideoDialog;
import com.bradevik.bittersam.util.DeviceID;
import com.bradevik.bittersam.util.GameAssetManager;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mRequestManager, mRequestList, isSignedIn(), getGamesClient(), beginUserInitiatedSignIn() and
 * signOut() are not declared in this class, so they come from the superclass. This class adds the
 * request callbacks and the game and menu wiring.
 */
public class MainActivity extends BaseThirdPartyClientActivity implements
        RequestManager.RequestListener {

    /**
     * Intent extra read by initApp. The game-start analytics event is sent only when the extra is
     * present; true selects the push parameter and false the other one.
     */
    public static final String KEY_STARTED_FROM_PUSH = "com.bradevik.bittersam.ui.activity.StartedFromPush";

    /**
     * Shared by both menu scroll animations and by the delay in handleUnlockState, so the purchase
     * dialog opens only after the world list has had time to scroll.
     */
    private static final int SCROLL_DURATION_MS = 800;

    /**
     * Request code used for the achievements and leaderboards intents. onActivityResult offers
     * every result to IabHelper first.
     */
    private final int RC_UNUSED = 5001;

    /**
     * Ids understood by onCreateDialog. The reset button opens DIALOG_RESET_CONFIRMATION_ID
     * through the managed showDialog(int).
     */
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private static final int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 3;
    private static final int DIALOG_RESET_CONFIRMATION_ID = 4;
    private static final int DIALOG_NO_ADS = 5;

    /**
     * Created lazily by getHelper and released once in onDestroy. Code here reaches the database
     * only through getHelper, never this field directly.
     */
    private volatile DatabaseHelper dbHelper = null;
    private AccomplishmentsOutbox mOutbox = null;
    private ViewGroup mRootContainer = null;
    private ViewGroup mLayoutContainer = null;

    private MainMenuScreen mMainMenu = null;
    private WorldSelectionScreen mWorldSelection = null;
    private DialogBaseView mDialogBase = null;

    /**
     * Drives the vertical scroll of mLayoutContainer between the main menu and world selection. It
     * produces only offsets; scrollDownTick and scrollUpTick poll it and apply each offset.
     */
    private Scroller mScroller;
    /**
     * mGeneralHandler is created on the main thread and carries scroll ticks and delayed UI work.
     * mActivityHandler receives the Bridge's game messages.
     */
    private Handler mGeneralHandler = null;
    private Handler mActivityHandler = null;
    private int mScreenHeight;
    private int mScreenWidth;
    /**
     * Scroll distances, accumulated with += while initViews builds the screens. For a screen
     * height of 800, up = 800 (menu) + 2400 (three transition frames) = 3200, and down = 2400 +
     * 800 (world selection) = 3200.
     */
    private int mTransitionHeightDownPx;
    private int mTransitionHeightUpPx;
    /**
     * Both hold the last applied offset, so a tick moves the container only in the direction of
     * travel. mLastY starts at 0 for a downward scroll and at Integer.MAX_VALUE for an upward one.
     */
    private int mLastY;
    private int mCurrY = 0;

    private SplashOverlay mSplashOverlay = null;
    private FacebookWrapper mFacebookWrapper = null;
    private IabHelper mIabHelper = null;

    private static Bridge mBridge = null;
    /**
     * hasPassedSplash is set when the splash closes and gates title music and the achievement
     * dispatch. hasPassedOnCreate stays true from initGlobals until the first resumeApp, so that
     * first resume does not report a return from the background.
     */
    private boolean hasPassedSplash = false;
    private boolean hasPassedOnCreate = false;

    /**
     * Volatile because input, lifecycle and handler callbacks read them. isInMainMenu tells which
     * end of the scroll stack is showing; isInForeground is true between resumeApp and onPause.
     */
    private volatile boolean isInMainMenu = true;
    private volatile boolean isInForeground = false;
    /**
     * Set only by the end-of-level overlay and cleared by every other showOverlay call.
     * handleGameStart reads it to tell a start straight after a completed level from a start out
     * of the world screen.
     */
    private boolean mLastViewIsLevelComplete = false;

    private boolean mShouldShowUpgradeDialog = false;
    /**
     * Cleared by unloadMainAppTextures when a game starts. loadMainAppTextures reloads menu and
     * world textures only while it is false.
     */
    private boolean isMainAppTexturesLoaded = false;

    /**
     * Defers resumeApp until the window has focus. onPause sets mLostFocus, and onResume copies it
     * into mToBeResumed and skips resumeApp. Then onWindowFocusChanged(true) clears mToBeResumed
     * and resumes once. If focus came back before onResume, onResume resumes directly.
     */
    private boolean mToBeResumed = false;
    private boolean mLostFocus = false;

    /**
     * Ids accepted by showOverlay; any other value makes it log and return null.
     */
    private static final int OVERLAY_SPLASH = 0;
    private static final int OVERLAY_LEVEL_LOAD = 1;
    private static final int OVERLAY_LEVEL_SELECT = 2;
    private static final int OVERLAY_LEVEL_END = 3;
    private static final int OVERLAY_CREDITS = 4;
    private static final int OVERLAY_LOGIN_REQUEST = 5;

    /**
     * Set when the splash is shown. finishLoading measures from it so the splash stays up at least
     * SPLASH_SCREEN_TOTAL_LOADING_DURATION_MS.
     */
    private static long mLoadingStartTimestamp = 0;

    /**
     * A pending world transition written by openNextLevel or handleGameExit and consumed by
     * handleUnlockState. isWorldUnlockAnimated means enough crystals were already owned. Otherwise
     * missingCrystals holds the shortfall. isLastWorld marks that the final world was finished.
     */
    class UnlockState {
        boolean isWorldUnlockAnimated;
        int worldId;
        boolean isLastWorld = false;
        int missingCrystals;
    }

    /**
     * Static, so the pending state is shared across activity instances. openNextLevel resets it to
     * null before deciding anything.
     */
    private static UnlockState mUnlockState = null;

    /**
     * Only a failure with response 7 unlocks, as an earlier purchase. Other failures only send
     * analytics and log. A success unlocks only when the SKU equals the world-unlock code, and any
     * other SKU is ignored.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (result.isFailure()) {

                // if error means that you already bought this purchase
                if (result.getResponse() == 7) {
                    inAppWorldUnlock();
                } else {
                    AnalyticsManager.sendInAppWorldUnlockFailure(result.toString(), PersistentData.from(getApplicationContext()).getLastWorldId(), PersistentData.from(getApplicationContext()).getLastLevelId());
                    L.w(MainActivity.class, "error unlocking all worlds! result: " + result.toString());
                }
            } else {

                // if the world unlock was just purchased
                if (purchase.getSku().equals(Configs.getIAPWorldUnlockCode())) {
                    inAppWorldUnlock();

                    // Analytics and the Facebook event use the last world and level played, both
                    // stored as 1-based ids.
                    int worldId = PersistentData.from(getApplicationContext()).getLastWorldId();
                    int levelId = PersistentData.from(getApplicationContext()).getLastLevelId();

                    AnalyticsManager.sendInAppWorldUnlock(worldId, levelId);
                    if (mFacebookWrapper != null) {
                        mFacebookWrapper.logInAppWorldUnlock(worldId, levelId);
                    }
                }
            }
        }
    };

    /**
     * On the very first run the screen size must be measured and stored before any layout that
     * sizes screens from Globals, so initApp is delayed until getScreenSize's layout callback.
     * Later runs call initApp directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        AnalyticsManager.onCreate(DeviceID.getID(this));
        AdsManager.from(this).onCreate();

        isMainAppTexturesLoaded = false;

        if (PersistentData.from(getApplicationContext()).isFirstRun()) {
            getScreenSize(savedInstanceState);
            PersistentData.from(getApplicationContext()).setIsFirstRun(false);
        } else {
            initApp(savedInstanceState);
        }
    }

    /**
     * Adds an empty full-size view to the content frame and waits for the first global layout to
     * read its real pixel size. The listener removes itself so it fires once, then stores the
     * size, clears the probe view and runs initApp, which sets the real content view.
     */
    private void getScreenSize(final Bundle savedInstanceState) {
        final ViewGroup rootViewGroup = (ViewGroup) findViewById(android.R.id.content);
        final View screenSizeView = new View(this);

        ViewTreeObserver vto = screenSizeView.getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                screenSizeView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                Point screenSize = new Point(screenSizeView.getWidth(), screenSizeView.getHeight());
                L.d(MainActivity.class, "screen size detected at width: " + screenSize.x + " height: " + screenSize.y);

                PersistentData.from(getApplicationContext()).setScreenSize(screenSize);

                rootViewGroup.removeAllViews();

                initApp(savedInstanceState);
            }

        });

        rootViewGroup.addView(screenSizeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * The order of calls matters. initGlobals creates mActivityHandler, which initBridge passes to
     * the Bridge. bindViews must find the containers before initViews fills them. initViews adds
     * the GL view from mBridge. The splash is shown last so it sits above everything in the root
     * container.
     */
    private void initApp(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AnalyticsManager.sendFunnelStartAppEvent(PersistentData.from(getApplicationContext()).getAndIncrementSessionNum());

        initGlobals();
        initBridge();
        initThirdParty(savedInstanceState);
        bindViews();
        initViews();
        setupBilling();

        showOverlay(OVERLAY_SPLASH, null);

        AnalyticsManager.sendFunnelStartLoadingEvent(PersistentData.from(getApplicationContext()).getSessionNum());

        // Each token reported by the push helper is sent to the server as a queued request through
        // updatePushToken.
        PushHelper.initPush(getApplicationContext(), new PushHelper.PushTokenEvent() {

            @Override
            public void onPushTokenSuccess(String pushToken) {
                updatePushToken(pushToken);
            }
        });

        // The launching intent is checked only once, here, so starts caused by later intents are
        // not counted.
        Intent launchIntent = getIntent();
        if (launchIntent != null && launchIntent.hasExtra(KEY_STARTED_FROM_PUSH)) {
            boolean isFromPushNotification = launchIntent.getBooleanExtra(KEY_STARTED_FROM_PUSH, false);
            if (isFromPushNotification) {
                AnalyticsManager.sendGameStartEvent(AnalyticsManager.AnalyticsEvents.ANALYTICS_GAME_START_EVENT_PARAM1_FROM_PUSH);
            } else {
                AnalyticsManager.sendGameStartEvent(AnalyticsManager.AnalyticsEvents.ANALYTICS_GAME_START_EVENT_PARAM1_FROM_SPRING);
            }
        }
    }

    /**
     * Create all object references that don't need Views or Network interaction
     */
    private void initGlobals() {
        // Holds the activity only weakly; see ActivityHandler.
        mActivityHandler = new ActivityHandler(this);
        mGeneralHandler = new Handler();
        // The decelerate factor of 1.8 makes the menu slide slow down more sharply near its end
        // than the default factor does.
        mScroller = new Scroller(this, new DecelerateInterpolator(1.8f));
        // Reset to 0 because addMainMenu, addTransition and addWorldSelection add to them with +=.
        mTransitionHeightUpPx = 0;
        mTransitionHeightDownPx = 0;
        hasPassedOnCreate = true;
        mShouldShowUpgradeDialog = false;
        mOutbox = new AccomplishmentsOutbox(getApplicationContext());
        PopUpManager.from(this).resetVideoForLevelPassed();
        PopUpManager.from(this).resetVideoForLevelFailed();
    }

    private void initBridge() {
        // mBridge is static, so the static ActivityHandler can send messages to the game without
        // holding the activity.
        mBridge = new Bridge(this, mActivityHandler);
    }

    /**
     * Obtains the ORM helper on first use and caches it. onDestroy releases it with a single
     * releaseHelper call matching this single getHelper.
     */
    public DatabaseHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(this,
                    DatabaseHelper.class);
        }
        return dbHelper;
    }

    /**
     * Called from the reset confirmation dialog. The world list is rebuilt so the screen reflects
     * the reset progress straight away.
     */
    private void resetGame() {
        getHelper().resetProgress();
        mWorldSelection.updateWorldList();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdsManager.from(this).onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdsManager.from(this).onStop();
    }

    /**
     * Releases the Bridge, Facebook wrapper, billing helper and database first, then closes the
     * per-context singletons. Analytics is shut down just before super.onDestroy.
     */
    @Override
    protected void onDestroy() {

        if (mBridge != null) {
            mBridge.onDestroy();
        }
        if (mFacebookWrapper != null) {
            mFacebookWrapper.onDestroy();
        }
        if (mIabHelper != null) {
            mIabHelper.dispose();
            mIabHelper = null;
        }
        if (dbHelper != null) {
            OpenHelperManager.releaseHelper();
            dbHelper = null;
        }

        AnalyticsManager.sendGameQuitEvent();
        AdsManager.from(this).close();
        Globals.from(this).close();
        PersistentData.from(this).close();
        PopUpManager.from(this).close();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AnalyticsManager.onDestroy();
        super.onDestroy();
    }

    /**
     * IabHelper gets the first chance at every result. Only results it does not consume reach the
     * superclass and then the Facebook wrapper.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);

            if (mFacebookWrapper != null) {
                mFacebookWrapper.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Returning false suppresses the options menu. The MENU key is handled in onKeyDown instead.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Builds the overlay for overlayId, wires its callbacks, adds it on top of mRootContainer and
     * starts its timer. The data argument depends on the id: a Level for level load, a World for
     * level select and a Score for level end; other ids ignore it. It returns null only for an
     * unknown id.
     */
    private View showOverlay(int overlayId, final Object data) {
        AbstractActiveOverlay newView;
        mLastViewIsLevelComplete = false;

        switch (overlayId) {
            case OVERLAY_SPLASH:
                mSplashOverlay = new SplashOverlay(this);
                mSplashOverlay.setMainActivity(this);
                newView = mSplashOverlay;
                // Title music starts only if the app is in the foreground when the splash closes.
                // The keep-screen-on flag added below for the loading phase is cleared here.
                mSplashOverlay.setListener(new AbstractActiveOverlay.IOverlayEvents() {

                    @Override
                    public void onClosing(Object closeReason) {
                        if (isInForeground) {
                            Globals.from(MainActivity.this).toggleTitlePlayback();
                        }
                        hasPassedSplash = true;
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mLoadingStartTimestamp = System.currentTimeMillis();

                break;
            case OVERLAY_LEVEL_LOAD:
                LevelLoadOverlay loaderView = new LevelLoadOverlay(this);
                loaderView.setAnimListener(new LevelLoadOverlay.LevelLoadEvents() {

                    @Override
                    public void onAnimationFinished() {
                        // Level ids are 0-based while showGame takes 1-based ids. For example,
                        // world 0 and level 4 start as showGame(1, 5).
                        if (data != null && data instanceof Level) {
                            Level level = (Level) data;
                            MainActivity.this.showGame(level.getWorldId() + 1,
                                    level.getLevelId() + 1);
                        }
                    }
                });
                newView = loaderView;
                break;
            case OVERLAY_LEVEL_SELECT:
                LevelSelectOverlay levelsViewHandle = new LevelSelectOverlay(this);
                levelsViewHandle.setListener(new AbstractActiveOverlay.IOverlayEvents() {

                    @Override
                    public void onClosing(Object closeReason) {
                        // A non-null close reason is the chosen Level and is passed on to the
                        // level-load overlay. A null reason means the user backed out, so the menu
                        // textures are reloaded.
                        if (closeReason != null) {
                            PopUpManager.from(MainActivity.this).resetVideoForLevelFailed();
                            MainActivity.this.showOverlay(OVERLAY_LEVEL_LOAD, closeReason);
                        } else {
                            loadMainAppTextures();
                        }
                    }
                });
                newView = levelsViewHandle;

                // The world is refreshed from the database first so the overlay shows current lock
                // and crystal state.
                World worldData = (World) data;
                getHelper().refreshWorld(worldData);
                levelsViewHandle.setWorldInfo(worldData, getHelper());

                // While the game is still on screen the overlay starts invisible. handleGameExit
                // makes it visible after it returns and hides the game shortly afterwards.
                if (mBridge.getView().getVisibility() == View.VISIBLE) {
                    newView.setVisibility(View.INVISIBLE);
                }

                break;
            case OVERLAY_LEVEL_END:
                mLastViewIsLevelComplete = true;
                final EndOfLevelOverlay levelEndHandle = new EndOfLevelOverlay(this);
                levelEndHandle.setScore((Score) data);
                newView = levelEndHandle;
                // The GL view renders only on demand under the end overlay until
                // onScoreAnimationStart switches it back to continuous rendering and hides the
                // game.
                mBridge.getView().setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

                levelEndHandle.setOnEndOfLevelEventsListener(new EndOfLevelView.EndOfLevelEvents() {

                    @Override
                    public void onRetryLevelClick() {
                        // The stored ids are already 1-based, so they go straight to showGame.
                        MainActivity.this.showGame(PersistentData.from(getApplicationContext()).getLastWorldId(),
                                PersistentData.from(getApplicationContext()).getLastLevelId());
                        MainActivity.this.closeOverlay();
                    }

                    @Override
                    public void onNextLevelClick() {
                        PopUpManager.from(MainActivity.this).resetVideoForLevelFailed();
                        final int lastWorldId = PersistentData.from(getApplicationContext()).getLastWorldId();
                        final int lastLevelId = PersistentData.from(getApplicationContext()).getLastLevelId();

                        // The stored level id is 1-based, so lastLevelId + 1 is the following
                        // level in the same world. On the last level of a world the overlay only
                        // closes, and handleUnlockState below handles the move to the next world.
                        if (lastLevelId < Configs.LEVELS_COUNT) {
                            if (!Configs.isChan() && PopUpManager.from(MainActivity.this).shouldDisplayVideoForLevelPassed()) {
                                AdsManager.showVideoAdForReward("end_of_level_screen", "level_passed", new AdsManager.AdRewardEvent() {

                                    @Override
                                    public void onAdPlayAttempt(boolean isSuccess,
                                                                boolean isReasonNoInventory,
                                                                String source,
                                                                String reason) {
                                        // The game starts whether or not the ad played. It is
                                        // posted to the UI thread because showGame touches views.
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                MainActivity.this.showGame(lastWorldId,
                                                        lastLevelId + 1);
                                                MainActivity.this.closeOverlay();
                                            }
                                        });
                                    }
                                });
                            } else {
                                MainActivity.this.showGame(lastWorldId, lastLevelId + 1);
                                MainActivity.this.closeOverlay();
                            }
                        } else {
                            MainActivity.this.closeOverlay();
                        }

                        // Runs for both branches with the 1-based world id; it does nothing unless
                        // openNextLevel left a pending UnlockState.
                        handleUnlockState(lastWorldId);
                    }

                    @Override
                    public void onLevelSelectClick() {
                        MainActivity.this.closeOverlay();
                        Globals.from(getApplicationContext()).toggleTitlePlayback();

                        try {
                            // World rows are looked up by 0-based index, hence the - 1.
                            World world = MainActivity.this.getHelper().getWorldByWorldId(PersistentData.from(getApplicationContext()).getLastWorldId() - 1);
                            MainActivity.this.showOverlay(OVERLAY_LEVEL_SELECT, world);
                        } catch (SQLException e) {
                            reportHandledError("EndOfLevelOverlay", "onLevelSelectClick", e);
                        }
                    }

                    @Override
                    public void onScoreAnimationStart() {
                        mBridge.getView().setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                        // Passing false hides the GL view without toggling title music.
                        MainActivity.this.hideGame(false);
                        levelEndHandle.setUiClickable();
                    }

                    @Override
                    public void onScoreAnimationEnd() {
                        PopUpManager.from(MainActivity.this).showEndOfLevelScreenInterstitialIfPossible();
                    }
                });
                break;
            case OVERLAY_CREDITS:
                newView = new CreditsOverlay(this);
                break;
            case OVERLAY_LOGIN_REQUEST:
                FacebookLoginOverlay facebookLoginHandle = new FacebookLoginOverlay(this);
                facebookLoginHandle.setFacebookLoginScreenEventListener(new FacebookLoginOverlay.FacebookLoginScreenEvent() {

                    @Override
                    public void onLogin() {
                        mFacebookWrapper.login(new FacebookWrapper.FacebookRequestResponce() {

                            @Override
                            public void onRequestSuccess() {
                                closeOverlay();
                                AnalyticsManager.sendLoginPromptResultEvent(true);
                                updateFacebookData();
                            }

                            @Override
                            public void onRequestFailure() {
                                closeOverlay();
                                AnalyticsManager.sendLoginPromptResultEvent(false);
                            }
                        });
                    }
                });
                newView = facebookLoginHandle;
                break;
            default:
                L.d(MainActivity.class, "bad overlay id: " + overlayId);
                return null;
        }

        // The end-of-level overlay is two screens tall plus its funnel. For an 800-pixel screen
        // and a funnel of 100 that is 1700 pixels.
        if (overlayId == OVERLAY_LEVEL_END) {
            Point screenSize = Globals.from(this).getScreenSize();
            mRootContainer.addView(newView, screenSize.x, screenSize.y * 2 + ((EndOfLevelOverlay) newView).getFunnelSize());
        } else {
            mRootContainer.addView(newView);
        }

        newView.startTimer();
        return newView;
    }

    /**
     * Values are passed as strings in a map for the dialog factory. The game view is hidden so the
     * dialog is visible. The user's answer returns through the VideoOfferListener set in
     * addMainMenu.
     */
    public void showWatchVideoDialog(boolean isLevelFailed, String source, String reason) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("isLevelFailed", isLevelFailed ? "true" : "false");
        params.put("source", source);
        params.put("reason", reason);
        mDialogBase.showDialog(DialogFactory.DIALOG_TYPE_WATCH_A_VIDEO, params);
        mBridge.hideView();
    }

    /**
     * Consumes mUnlockState after scrolling the world list to the given world. For the last world
     * it only scrolls. If the unlock is animated it runs at once. Otherwise the purchase dialog
     * with the missing crystal count opens after SCROLL_DURATION_MS, and the runnable reads
     * mUnlockState only when it runs.
     */
    private void handleUnlockState(final int lastWorldId) {
        if (mUnlockState != null) {
            mWorldSelection.scrollToItem(lastWorldId);

            if (!mUnlockState.isLastWorld) {
                if (mUnlockState.isWorldUnlockAnimated) {
                    mWorldSelection.animateWorldUnlock(lastWorldId, false);
                    mUnlockState = null;
                } else {
                    mGeneralHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mDialogBase.showDialog(DialogFactory.DIALOG_TYPE_PURCHASE,
                                    Integer.valueOf(mUnlockState.missingCrystals));
                            mUnlockState = null;
                        }
                    }, SCROLL_DURATION_MS);
                }
            }
        }
    }

    /**
     * Takes 1-based world and level ids. The game starts with the stored sound settings, and the
     * menu textures are unloaded while it runs. loadMainAppTextures restores them when a menu
     * overlay closes or the game exits.
     */
    void showGame(int world, int level) {
        Context ctx = getApplicationContext();
        Globals.from(ctx).stopTitlePlayback();
        mBridge.startGame(world, level, PersistentData.from(ctx).isMusicOn(), PersistentData.from(ctx).isEffectsOn());
        mBridge.showView();
        unloadMainAppTextures();
    }

    /**
     * Pass true when returning to the menus so title music toggles back on. Passing false only
     * hides the view.
     */
    void hideGame(boolean toggleMusic) {
        if (toggleMusic) {
            Globals.from(getApplicationContext()).toggleTitlePlayback();
        }
        mBridge.hideView();
    }

    /**
     * The Facebook wrapper gets the saved state so it can restore its session. Install tracking is
     * keyed by the device id.
     */
    private void initThirdParty(Bundle savedInstanceState) {
        mFacebookWrapper = new FacebookWrapper(this, savedInstanceState);

        AppsFlyerLib.setAppUserId(DeviceID.getID(this));
        AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
        AppsFlyerLib.sendTracking(this, "YOUR_APPSFLYER_DEV_KEY");
        AppsFlyerLib.setAppUserId(DeviceID.getID(this));
    }

    /**
     * Overlays and the GL view go into the framework content frame. The scrolling screens go into
     * main_container, and dialogs are drawn by the dialog base view.
     */
    private void bindViews() {
        mRootContainer = (ViewGroup) findViewById(android.R.id.content);
        mLayoutContainer = (ViewGroup) findViewById(R.id.main_container);
        mDialogBase = (DialogBaseView) findViewById(R.id.main_dialog_base);
    }

    /**
     * The screens are added in the order menu, transition, world selection, and the scroll
     * distances assume that order. The GL view is added last to the root container, above the
     * screens.
     */
    private void initViews() {
        // first layout - main menu
        mScreenWidth = Globals.from(getApplicationContext()).getScreenSize().x;
        mScreenHeight = Globals.from(getApplicationContext()).getScreenSize().y;

        addMainMenu(mScreenWidth, mScreenHeight);

        addTransition(mScreenWidth, mScreenHeight);

        addWorldSelection(mScreenWidth, mScreenHeight);

        addGlView();
        isInMainMenu = true;
        isMainAppTexturesLoaded = true;
    }

    private void addGlView() {
        mRootContainer.addView(mBridge.getView());
        // Preloading starts the engine with the application's init parameters serialized as a
        // string.
        mBridge.initWithPreloading(true, MainApplication.getEngineInitParams().toString());
    }

    private void addMainMenu(int screenWidth, int screenHeight) {
        mMainMenu = new MainMenuScreen(this);
        addLayoutWithSize(mMainMenu, screenWidth, screenHeight);
        // The menu's height counts only toward the upward scroll distance.
        mTransitionHeightUpPx += screenHeight;
        mMainMenu.setDialogBase(mDialogBase);

        mMainMenu.setOnMoreGamesClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Globals.from(MainActivity.this.getApplicationContext()).playUiSound(FxPlayer.UiSounds.UI_SOUND_MENU_CLICK2);
                AdsManager.from(MainActivity.this).showMoreApps();
                AnalyticsManager.sendEnteredMoreGamesEvent();
            }
        });

        mMainMenu.setOnLeaderBoardClickListener(new LeaderboardDialog.LeaderboardDialogListener() {

            @Override
            public void onShowAchievementsRequested() {
                // Achievements and leaderboards need a Game Services sign-in; otherwise an alert
                // says they are unavailable.
                if (isSignedIn()) {
                    startActivityForResult(getGamesClient().getAchievementsIntent(), RC_UNUSED);
                } else {
                    showAlert(getString(R.string.gs_achievements_not_available));
                }
            }

            @Override
            public void onShowLeaderboardsRequested() {
                if (isSignedIn()) {
                    startActivityForResult(getGamesClient().getAllLeaderboardsIntent(), RC_UNUSED);
                } else {
                    showAlert(getString(R.string.gs_leaderboards_not_available));
                }
            }

            @Override
            public void onSignInButtonClicked() {
                beginUserInitiatedSignIn();
            }

            @Override
            public void onSignOutButtonClicked() {
                signOut();
            }

            @Override
            public boolean isSignedInGooglePlus() {
                return MainActivity.this.isSignedIn();
            }
        });

        // Leaving the menu stops its animation and scrolls from offset 0 down by
        // mTransitionHeightDownPx. mLastY is reset to 0 so the first positive offset is applied.
        mMainMenu.setOnScrollRunner(new IScrollRunner() {

            @Override
            public void onScroll() {
                isInMainMenu = false;
                mMainMenu.setAnimationRunning(false);
                mLastY = 0;
                mCurrY = 0;
                mScroller.startScroll(0, 0, 0, mTransitionHeightDownPx, SCROLL_DURATION_MS);
                mGeneralHandler.post(scrollDownTick);
            }
        });

        mMainMenu.setCreditsOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity.this.showOverlay(OVERLAY_CREDITS, null);
                AnalyticsManager.sendEnteredCreditsEvent();
            }
        });

        mMainMenu.setResetOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The managed dialog is built once by onCreateDialog and reused afterwards.
                MainActivity.this.showDialog(DIALOG_RESET_CONFIRMATION_ID);
            }
        });

        mMainMenu.setVideoOfferListener(new WatchVideoDialog.VideoOfferListener() {

            // A positive answer unlocks and starts the next level of the last world. A negative
            // answer after a failure tells the game to go on with the failure flow. Otherwise the
            // game view is simply shown again.
            @Override
            public void onVideoOfferResponce(final boolean isPositive,
                                             boolean isReasonNoInventory,
                                             final boolean isLevelFailed,
                                             String source,
                                             String reason) {
                final int lastWorld = PersistentData.from(getApplicationContext()).getLastWorldId();
                final int lastLevel = PersistentData.from(getApplicationContext()).getLastLevelId();

                AnalyticsManager.sendAdShowAttempt(isPositive, isReasonNoInventory, source, reason, lastWorld, lastLevel);

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (isPositive) {
                            try {
                                // lastLevel is 1-based, so as a 0-based index it names the next
                                // level, which is then started with the 1-based id
                                // lastLevel + 1.
                                unlockLevelIfNeeded(getHelper(), lastWorld - 1, lastLevel);
                            } catch (SQLException e) {
                                L.w(MainActivity.class, "error level skip unlock next", e);
                            }

                            // Both ids are 1-based, so this starts the level after the one just
                            // played.
                            showGame(lastWorld, lastLevel + 1);
                        } else {
                            if (isLevelFailed) {
                                mBridge.sendMessageToSketch(Bridge.GAME_ACTION_LEVEL_FAILED_DO, null);
                                mBridge.showView();
                            } else {
                                mBridge.showView();
                            }
                        }
                    }
                });
            }
        });

        mMainMenu.setFacebookAppRequestOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mFacebookWrapper != null) {
                    // Invites through the Facebook wrapper. On success any open dialog closes and
                    // the server gets the new Facebook data; on failure a toast is shown on the UI
                    // thread.
                    mFacebookWrapper.onAppRequestClick(new FacebookWrapper.FacebookRequestResponce() {

                        @Override
                        public void onRequestSuccess() {
                            if (mDialogBase != null) {
                                mDialogBase.closeDialog();
                            }
                            updateFacebookData();
                        }

                        @Override
                        public void onRequestFailure() {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this, R.string.facebook_invite_failed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Adds three screen-sized frames between the menu and world selection. The two background
     * frames use the same drawable, and all three count toward both scroll distances.
     */
    private void addTransition(int screenWidth, int screenHeight) {
        // second layout - transition
        View transitionFrame = getLayoutInflater().inflate(R.layout.screen_transition, null);
        addLayoutWithSize(transitionFrame, screenWidth, screenHeight);

        View transitionBgFrameTop = new View(this);
        transitionBgFrameTop.setBackgroundResource(R.drawable.menu_bg_top);
        addLayoutWithSize(transitionBgFrameTop, screenWidth, screenHeight);

        View transitionBgFrameBottom = new View(this);
        transitionBgFrameBottom.setBackgroundResource(R.drawable.menu_bg_top);
        addLayoutWithSize(transitionBgFrameBottom, screenWidth, screenHeight);

        mTransitionHeightDownPx += 3 * screenHeight;
        mTransitionHeightUpPx += 3 * screenHeight;
    }

    /**
     * World selection adds one screen height to the downward distance only.
     */
    private void addWorldSelection(int screenWidth, int screenHeight) {
        mWorldSelection = new WorldSelectionScreen(this);
        addLayoutWithSize(mWorldSelection, screenWidth, screenHeight);
        mTransitionHeightDownPx += screenHeight;
        mWorldSelection.setDialogBase(mDialogBase);

        mWorldSelection.setOnScrollRunner(new IScrollRunner() {

            @Override
            public void onScroll() {
                if (mWorldSelection != null) {
                    mWorldSelection.forceStopAnimation();
                }
                isInMainMenu = true;
                // Integer.MAX_VALUE makes the first upward tick pass the mLastY > mCurrY test. The
                // scroll runs from mTransitionHeightUpPx back to 0, and the home-screen
                // interstitial is requested as it starts.
                mLastY = Integer.MAX_VALUE;
                mScroller.startScroll(0, mTransitionHeightUpPx, 0, -mTransitionHeightUpPx, SCROLL_DURATION_MS);
                mGeneralHandler.post(scrollUpTick);
                PopUpManager.from(MainActivity.this).showHomeScreenInterstitialIfPossible();
            }
        });

        mWorldSelection.setWorldSelectionListener(new WorldSelectionScreen.IWorldSelectionEvent() {

            @Override
            public void onWorldSelected(World world) {
                Globals.from(MainActivity.this.getApplicationContext()).playUiSound(FxPlayer.UiSounds.UI_SOUND_MENU_CLICK2);
                // Requests a collection before the level-select overlay allocates its views.
                System.gc();
                MainActivity.this.showOverlay(OVERLAY_LEVEL_SELECT, world);
            }

            @Override
            public void onUnlockAnimationStart() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onUnlockAnimationStop() {
                mWorldSelection.silentAllWorldsUnlock();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onCurrentSelectionChanged(int currentSelectionIndex) {

                // The unlock-all button is hidden for index 0 and for any index of 5 or more.
                // Indices 1 to 4 show it only while that world is locked; a lookup failure leaves
                // the button unchanged.
                if (currentSelectionIndex == 0 || currentSelectionIndex >= 5) {
                    mWorldSelection.hideUnlockAllWorldsButton();
                    return;
                }

                World world = null;

                try {
                    world = MainActivity.this.getHelper().getWorldByWorldId(currentSelectionIndex);
                } catch (SQLException e) {
                    L.w(MainActivity.class, "error fetching world for index: " + currentSelectionIndex, e);
                }

                if (world != null) {
                    if (world.isLocked()) {
                        mWorldSelection.showUnlockAllWorldsButton();
                    } else {
                        mWorldSelection.hideUnlockAllWorldsButton();
                    }
                }
            }

            @Override
            public void onUnlockAllButtonClick() {
                handlePurchase();
            }
        });

        mWorldSelection.setBillingEventsListener(new IBillingEvents() {

            @Override
            public void onPurchaseUnlockClickListener() {
                handlePurchase();
            }
        });
    }

    private void handlePurchase() {
        // Request code 10001 comes back through onActivityResult to IabHelper. The device id is
        // passed as the purchase's developer payload.
        mIabHelper.launchPurchaseFlow(MainActivity.this, Configs.getIAPWorldUnlockCode(), 10001, mPurchaseFinishedListener, DeviceID.getID(MainActivity.this));
    }

    /**
     * Layout params exist only after addView, so the size is written onto them afterwards, before
     * the first layout pass.
     */
    private void addLayoutWithSize(View layout, int screenWidth,
                                   int screenHeight) {
        mLayoutContainer.addView(layout);

        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.width = screenWidth;
        params.height = screenHeight;
    }

    /**
     * Polls the Scroller and reposts itself until it finishes. The mLastY check keeps the
     * container from moving back up on a tick that reports a smaller offset.
     */
    Runnable scrollDownTick = new Runnable() {

        @Override
        public void run() {
            mScroller.computeScrollOffset();
            mCurrY = mScroller.getCurrY();

            if (mLastY < mCurrY) {
                mLastY = mCurrY;
                mLayoutContainer.scrollTo(0, mCurrY);
            }

            if (!mScroller.isFinished()) {
                mGeneralHandler.post(this);
            }
        }
    };

    /**
     * Mirror of scrollDownTick moving toward 0. It calls onScrollUpStop when the Scroller
     * finishes.
     */
    Runnable scrollUpTick = new Runnable() {

        @Override
        public void run() {
            mScroller.computeScrollOffset();
            mCurrY = mScroller.getCurrY();

            if (mLastY > mCurrY) {
                mLastY = mCurrY;
                mLayoutContainer.scrollTo(0, mCurrY);
            }

            if (mScroller.isFinished()) {
                onScrollUpStop();
            } else {
                mGeneralHandler.post(this);
            }
        }
    };

    /**
     * The menu animation restarts only while the app is in the foreground; resumeApp restarts it
     * otherwise.
     */
    private void onScrollUpStop() {
        if (isInForeground) {
            mMainMenu.setAnimationRunning(true);
        }
        isInMainMenu = true;
    }

    /**
     * mLostFocus is set before anything else so onResume can defer resuming. The request listener
     * is detached only if requests are pending, and resumeNetwork reattaches it. Unsent
     * achievements are saved locally.
     */
    @Override
    protected void onPause() {
        mLostFocus = true;
        super.onPause();

        if (!mRequestList.isEmpty()) {
            mRequestManager.removeRequestListener(this);
        }

        if (mWorldSelection != null) {
            mWorldSelection.forceStopAnimation();
        }

        if (mBridge != null) {
            mBridge.onPause();
        }

        if (mFacebookWrapper != null) {
            mFacebookWrapper.onPause();
        }

        isInForeground = false;

        if (mMainMenu != null) {
            mMainMenu.setAnimationRunning(false);
        }

        if (mOutbox != null) {
            mOutbox.saveLocal(getApplicationContext());
        }

        Globals.from(getApplicationContext()).stopTitlePlayback();
        AdsManager.from(this).onPause();
    }

    /**
     * Resumes at once only if the window did not lose focus during the pause. Otherwise
     * onWindowFocusChanged resumes later.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mToBeResumed = mLostFocus;

        if (!mLostFocus) {
            resumeApp();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus lost while running is recorded too, so the next onResume also waits for focus.
        mLostFocus = !hasFocus;

        if (mToBeResumed && hasFocus) {
            mToBeResumed = false;
            resumeApp();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the Facebook wrapper save its session state into the bundle passed to
        // initThirdParty on recreation.
        if (mFacebookWrapper != null) {
            mFacebookWrapper.onSaveInstanceState(outState);
        }
    }

    /**
     * Network listeners are reattached first so results that arrived while paused are delivered.
     * Title music resumes only after the splash, with the game view not visible and no
     * end-of-level overlay on top of the root container.
     */
    private void resumeApp() {
        resumeNetwork();

        if (mBridge != null) {
            mBridge.onResume();
        }

        if (mFacebookWrapper != null) {
            mFacebookWrapper.onResume();
        }

        AdsManager.from(this).onResume();

        isInForeground = true;

        if (mMainMenu != null && isInMainMenu) {
            mMainMenu.setAnimationRunning(true);
        }

        if (hasPassedSplash &&
                (mBridge == null || mBridge.getView().getVisibility() != View.VISIBLE) &&
                (mRootContainer == null || mRootContainer.getChildCount() <= 0 || !(mRootContainer.getChildAt(mRootContainer.getChildCount() - 1) instanceof EndOfLevelOverlay))) {
            Globals.from(this).toggleTitlePlayback();
        }

        // The first resume after creation only clears the flag. Every later resume reports a
        // return from the background.
        if (!hasPassedOnCreate) {
            AnalyticsManager.sendGameStartEvent(AnalyticsManager.AnalyticsEvents.ANALYTICS_GAME_START_EVENT_PARAM1_FROM_BACK);
        } else {
            hasPassedOnCreate = false;
        }

        // Shows the upgrade prompt when the flag is set as the activity resumes.
        if (mShouldShowUpgradeDialog) {
            showUpgradeDialog();
        }
    }

    /**
     * Back is handled in priority order. The ad layer gets it first unless the chan config is set,
     * then the game view if it is visible. Otherwise the top overlay closes, then an open dialog,
     * then world selection scrolls up, and only in the main menu does the activity finish. Closing
     * an end-of-level overlay returns false, so the same press continues down this chain.
     */
    @Override
    public void onBackPressed() {

        if (!Configs.isChan() && AdsManager.from(this).onBackPressedBegin()) {
            return;
        }

        if (mBridge != null && mBridge.isGameViewVisible()) {
            mBridge.sendMessageToSketch(Bridge.GAME_EVENT_BACK, null);
        } else {
            if (closeOverlay()) {
                return;
            }

            if (mDialogBase.isDialogOpen()) {
                mDialogBase.closeDialog();
                return;
            }

            if (!isInMainMenu) {
                isInMainMenu = true;
                mWorldSelection.scrollUp();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * MENU opens the game's settings while the game view is visible. Outside the game it opens the
     * settings dialog only in the main menu when the root holds exactly two children, the content
     * layout and the GL view, so no overlay is up. The key is still passed to super.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        if (keycode == KeyEvent.KEYCODE_MENU) {
            if (mBridge != null && mBridge.isGameViewVisible()) {
                mBridge.sendMessageToSketch(Bridge.GAME_EVENT_SETTINGS, null);
            } else {
                if (isInMainMenu && mRootContainer != null
                        && mRootContainer.getChildCount() == 2 && mDialogBase != null
                        && !mDialogBase.isDialogOpen()) {
                    mDialogBase.showDialog(DialogFactory.DIALOG_TYPE_SETTINGS);
                }
            }
        }

        return super.onKeyDown(keycode, event);
    }

    /**
     * Scans from the topmost child down and closes the first overlay that is not the splash, which
     * back cannot close. Crystal totals are refreshed. Menu textures reload unless the closed
     * overlay was the level loader, whose game is starting. It returns false when nothing closed
     * or the end-of-level overlay closed.
     */
    private boolean closeOverlay() {
        int childCount = mRootContainer.getChildCount();

        for (int i = childCount - 1; i >= 0; i--) {
            View lastChild = mRootContainer.getChildAt(i);
            if (lastChild instanceof AbstractActiveOverlay
                    && !(lastChild instanceof SplashOverlay)) {
                ((AbstractActiveOverlay) lastChild).close();
                L.d(MainActivity.class, lastChild.getClass().getName());
                mWorldSelection.updateTotalCrystals(getHelper().getTotalCrystalls());

                if (!(lastChild instanceof LevelLoadOverlay)) {
                    loadMainAppTextures();
                }

                return !(lastChild instanceof EndOfLevelOverlay);
            }
        }

        return false;
    }

    /**
     * Reloads the main menu and world selection textures only while the flag says they were
     * unloaded.
     */
    private void loadMainAppTextures() {
        if (!isMainAppTexturesLoaded) {
            mMainMenu.loadTextures();
            mWorldSelection.loadTextures();
        }
    }

    private void unloadMainAppTextures() {
        mMainMenu.unloadTextures();
        mWorldSelection.unloadTextures();
        // The flag lets loadMainAppTextures know a reload is needed; the collection request
        // follows so the freed textures can be reclaimed.
        isMainAppTexturesLoaded = false;

        System.gc();
    }

    /**
     * The setup result is not acted on, so handlePurchase launches the purchase flow whatever
     * setup reported.
     */
    private void setupBilling() {
        mIabHelper = new IabHelper(this, Globals.from(getApplicationContext()).getInAppPublicKey());
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                result.isSuccess();
            }
        });
    }

    /**
     * Updates the database on the calling thread and the UI on the UI thread. If world selection
     * is showing, it scrolls to and animates world firstLockedWorld + 1. From the main menu the
     * worlds unlock silently.
     */
    private void inAppWorldUnlock() {
        unlockAllWorlds();

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mDialogBase.closeDialog();
                if (!isInMainMenu) {
                    int firstLockedWorld = getHelper().getFirstLockedWorldId();
                    mWorldSelection.scrollToItem(firstLockedWorld + 1);
                    mWorldSelection.animateWorldUnlock(firstLockedWorld + 1, true);
                } else {
                    mWorldSelection.silentAllWorldsUnlock();
                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        // Returns null for an unknown id.
        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID:
                result = createBillingDialog(R.string.cannot_connect_title,
                        R.string.cannot_connect_message);
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                result = createBillingDialog(R.string.billing_not_supported_title,
                        R.string.billing_not_supported_message);
                break;
            case DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID:
                result = createBillingDialog(R.string.subscriptions_not_supported_title,
                        R.string.subscriptions_not_supported_message);
                break;
            case DIALOG_RESET_CONFIRMATION_ID:
                result = createResetConfirmationDialog();
                break;
            case DIALOG_NO_ADS:
                result = createNoVideoAdsDialog(R.string.ad_video_no_inventory_title, R.string.ad_video_no_inventory_msg);
                break;
            default:
                break;
        }
        return result;
    }


    private Dialog createResetConfirmationDialog() {
        Dialog result = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.reset_game)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(R.string.reset_game_warning)
                .setCancelable(true)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog's No button only dismisses it; Yes resets all progress.
                        resetGame();

                    }
                });

        result = builder.create();
        return result;
    }

    private Dialog createBillingDialog(int titleResId, int messageResId) {
        Dialog result = null;
        // The help URL may carry %lang% and %region% placeholders, filled in from the default
        // locale.
        final String urlString = replaceLanguageAndRegion(getString(R.string.help_url));
        L.i(MainActivity.class, urlString);
        final Uri helpUri = Uri.parse(urlString);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleResId)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageResId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Learn more opens the help page in a viewer activity, and OK only
                        // dismisses the dialog.
                        Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                        startActivity(intent);
                    }
                });

        result = builder.create();

        return result;

    }

    /**
     * Informational dialog with a single OK button and no other actions.
     */
    private Dialog createNoVideoAdsDialog(int titleResId, int messageResId) {
        Dialog result = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleResId)
                .setIcon(android.R.drawable.stat_sys_download)
                .setMessage(messageResId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null);

        result = builder.create();

        return result;
    }

    private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            // For a default locale of en_US, %lang% becomes "en" and %region% becomes "us".
            // Locale.US keeps the lowercasing independent of the device language.
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase(Locale.US));
            str = str.replace("%region%", locale.getCountry().toLowerCase(Locale.US));
        }
        return str;
    }

    /**
     * Handles leaving a level. Without a skip, and with data that is null or lacks the
     * start-reason key, the player quit: the level select for the last world opens and the game
     * hides 100 ms later. Otherwise the player moves past the world's last level. A locked next
     * world produces the pending unlock flow, an unlocked one starts at level 1, and the final
     * world sets a last-world state.
     */
    public void handleGameExit(Object data, boolean shouldSkipLevel) {

        this.loadMainAppTextures();

        final DatabaseHelper helper = this.getHelper();
        int worldId = 1;
        int levelId = 1;

        try {
            worldId = PersistentData.from(getApplicationContext()).getLastWorldId();
            levelId = PersistentData.from(getApplicationContext()).getLastLevelId();

            // The condition reduces to !shouldSkipLevel && (data == null || data lacks
            // startReasonKey).
            if ((data == null || shouldSkipLevel == false && !data.toString().contains(JsonHelper.startReasonKey)) && shouldSkipLevel == false) {
                World lastWorld = MainActivity.this.getHelper().getWorldByWorldId(worldId - 1);
                MainActivity.this.showOverlay(OVERLAY_LEVEL_SELECT, lastWorld).setVisibility(View.VISIBLE);
                mGeneralHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        MainActivity.this.hideGame(true);
                    }
                }, 100);

                AnalyticsManager.sendEndLevelEventWithReasonUserQuit(worldId, levelId);
            } else if (worldId < Configs.WORLD_COUNT) {
                // worldId is 1-based, so as a 0-based index it names the following world. For
                // example, worldId 2 looks up the third world.
                World world = helper.getWorldByWorldId(worldId);

                if (world.isLocked()) {
                    // Converts to 0-based indices; openNextLevel leaves mUnlockState for
                    // handleUnlockState.
                    openNextLevel(helper, worldId - 1, levelId - 1);
                    MainActivity.this.hideGame(true);
                    handleUnlockState(worldId);
                } else {
                    // worldId + 1 is the following world as a 1-based id, starting at its first
                    // level.
                    MainActivity.this.showGame(worldId + 1, 1);
                }
            } else {
                mUnlockState = new UnlockState();
                mUnlockState.isLastWorld = true;
                MainActivity.this.hideGame(true);
                handleUnlockState(Configs.WORLD_COUNT);
            }
        } catch (SQLException e) {
            reportHandledError("handleGameExit", "SQL error", e);
            this.finish();
        }
    }

    /**
     * Waits until the sound player has loaded. It then stores the 1-based world and level, sends
     * the level's best score to the game and records why the level started. A UI skip also unlocks
     * the started level. Parse or database errors finish the activity, but the top overlay,
     * normally the level loader, is closed in every case.
     */
    private void handleGameStart(final Object data) {
        FxPlayer fxPlayer = Globals.from(getApplicationContext()).getSoundPlayer();
        fxPlayer.reset();
        fxPlayer.proceedWhenReady(new FxPlayer.IFxPlayerEvents() {

            @Override
            public void onLoadingOver() {
                try {
                    GameMessage message = JsonHelper.parseGameStartEventMessage(data.toString());
                    PersistentData.from(MainActivity.this.getApplicationContext()).setLastWorldAndLevel(message.worldId, message.levelId);

                    DatabaseHelper helper = MainActivity.this.getHelper();
                    Level currentLevel = helper.getLevelByWorldIdAndLevelNumber(message.worldId - 1, message.levelId - 1);

                    mBridge.sendMessageToSketch(Bridge.GAME_EVENT_LEVEL_INFO, JsonHelper.getBestScoreJson(currentLevel.getHighScore()));

                    switch (message.startReason) {
                        case Bridge.START_REASON_UNDEFINED: {
                            // An undefined reason right after the end-of-level overlay counts as
                            // continuing from the previous level.
                            if (mLastViewIsLevelComplete) {
                                AnalyticsManager.sendStartLevelEventWithReasonAfterPrev(message.worldId, message.levelId);
                            } else {
                                AnalyticsManager.sendStartLevelEventWithReasonFromWorld(message.worldId, message.levelId);
                            }
                            break;
                        }
                        case Bridge.START_REASON_AFTER_FAILURE: {
                            AnalyticsManager.sendStartLevelEventWithReasonAfterDeath(message.worldId, message.levelId);
                            break;
                        }
                        case Bridge.START_REASON_UI_RESTART: {
                            AnalyticsManager.sendStartLevelEventWithReasonUiRestart(message.worldId, message.levelId);
                            break;
                        }
                        case Bridge.START_REASON_UI_SKIP: {
                            currentLevel.setIsLocked(false);
                            helper.updateLevel(currentLevel);
                            AnalyticsManager.sendSkipLevelEvent(message.worldId, message.levelId);
                            AnalyticsManager.sendStartLevelEventWithReasonUiSkip(message.worldId, message.levelId);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    reportHandledError("handleGameStart", "Json parsing error in json: " + (data != null ? data.toString() : "null"), e);
                    MainActivity.this.finish();
                } catch (SQLException e) {
                    reportHandledError("handleGameStart", "SQL error fetching worldId for: " + (data != null ? data.toString() : "null"), e);
                    MainActivity.this.finish();
                }

                MainActivity.this.closeOverlay();
            }
        });
    }

    /**
     * Keeps the best crystal count and best score per level, writes the level once and unlocks
     * what comes next. Achievements are dispatched only when signed in. The end-of-level overlay
     * is shown even after a database error, with levelScore still 0 if the error came before
     * scoring. A parse error finishes the activity.
     */
    private void handleLevelCompleteEvent(Object data) {
        Globals.from(getApplicationContext()).playUiSound(FxPlayer.UiSounds.UI_SOUND_LEVEL_COMPLETE);
        boolean scoreImproved = false;
        boolean crystalsImproved = false;
        int levelScore = 0;

        try {
            GameMessage message = JsonHelper.parseLevelCompleteEventMessage(data.toString());

            try {
                final DatabaseHelper helper = MainActivity.this.getHelper();
                final Level level = helper.getLevelByWorldIdAndLevelNumber(message.worldId - 1, message.levelId - 1);

                if (message.collectedCrystals > level.getCrystalCount()) {
                    level.setCrystalCount(message.collectedCrystals);
                    crystalsImproved = true;
                }

                levelScore = calculateScore(message);

                if (levelScore > level.getHighScore()) {
                    level.setHighScore(levelScore);
                    scoreImproved = true;
                }

                helper.updateLevel(level);
                openNextLevel(helper, message.worldId - 1, message.levelId - 1);

                if (scoreImproved) {
                    mOutbox.reportHighScore(helper.getTotalScore());
                }

                if (crystalsImproved) {
                    int totalCrystals = helper.getTotalCrystallsForWorld(message.worldId);
                    // Completing a world with the maximum crystal count earns the crystal
                    // achievement.
                    if (totalCrystals == Configs.MAX_CRYSTALS_PER_WORLD_COUNT) {
                        mOutbox.reportCrystalicious(getApplicationContext());
                    }
                }

                if (isSignedIn()) {
                    mOutbox.dispatchUnreported(getApplicationContext(), getGamesClient());
                }

                AnalyticsManager.sendLevelCompleteEvent(message.worldId, message.levelId, message.collectedCrystals);
            } catch (SQLException e) {
                L.e(MainActivity.class, "SQL error in handleLevelCompleteEvent", e);
            }

            MainActivity.this.showOverlay(OVERLAY_LEVEL_END, new Score(levelScore, message.collectedCrystals));
        } catch (JSONException e) {
            reportHandledError("handleLevelCompleteEvent", "Json parsing error in json: " + (data != null ? data.toString() : "null"), e);
            MainActivity.this.finish();
        }
    }

    /**
     * Each crystal adds 1500 and a hit-free finish adds 1500 more. For example, a base score of
     * 4000 with 2 crystals and no hits gives 4000 + 3000 + 1500 = 8500.
     */
    private int calculateScore(GameMessage message) {
        int score = message.levelScore;
        score += (message.collectedCrystals * 1500);

        if (message.finishedWithoutHits) {
            score += 1500;
        }

        return score;
    }

    /**
     * Takes 0-based indices, with 19 as the last level index and 4 as the last world index. World
     * 0, level 19 advances to world 1, level 0. World 4, level 19 only sets a last-world state and
     * returns. Otherwise it first unlocks at most one later locked world the crystal total can
     * afford. On entering a new world it records whether that world was affordable, then unlocks
     * the next level.
     */
    private void openNextLevel(DatabaseHelper helper, int worldIndex,
                               int levelIndex) throws SQLException {

        mUnlockState = null;

        int nextWorldIndex;
        int nextLevelIndex;

        if (levelIndex < 19) {
            nextWorldIndex = worldIndex;
            nextLevelIndex = levelIndex + 1;
        } else {
            if (worldIndex < 4) {
                nextWorldIndex = worldIndex + 1;
                nextLevelIndex = 0;
            } else {
                mUnlockState = new UnlockState();
                mUnlockState.isWorldUnlockAnimated = true;
                mUnlockState.isLastWorld = true;
                mUnlockState.worldId = worldIndex + 1;

                return;
            }
        }

        // The total is read once, before any unlock, and used for both the scan and the new-world
        // check.
        int total = helper.getTotalCrystalls();

        for (int i = worldIndex + 1; i < Configs.WORLD_COUNT; i++) {
            World currentWorld = helper.getWorldByWorldId(i);
            if (currentWorld.isLocked() && total >= currentWorld.getAmountToUnlock()) {
                unlockWorld(helper, currentWorld);
                mWorldSelection.silentWorldUnlock(i);
                mOutbox.reportWorldUnlock(i);
                // The analytics event carries the completed level's indices, not the index of the
                // unlocked world.
                AnalyticsManager.sendWorldUnlockEvent(worldIndex, levelIndex, false);
                if (mFacebookWrapper != null) {
                    mFacebookWrapper.logWorldUnlock(worldIndex + 1);
                }
                break;
            }
        }

        if (nextLevelIndex == 0) {
            int amount = helper.getWorldByWorldId(nextWorldIndex).getAmountToUnlock();

            mUnlockState = new UnlockState();
            mUnlockState.worldId = nextWorldIndex;

            // If 45 crystals are owned and the world needs 60, missingCrystals becomes 15 and
            // handleUnlockState offers the purchase dialog.
            if (total >= amount) {
                mUnlockState.isWorldUnlockAnimated = true;
            } else {
                mUnlockState.isWorldUnlockAnimated = false;
                mUnlockState.missingCrystals = amount - total;
            }
        }

        unlockLevelIfNeeded(helper, nextWorldIndex, nextLevelIndex);
    }

    /**
     * Unlocking a world also unlocks its first level.
     */
    private void unlockWorld(DatabaseHelper helper, World world) throws SQLException {
        world.setIsLocked(false);
        helper.updateWorld(world);

        unlockLevelIfNeeded(helper, world.getWorldId(), 0);

        if (mFacebookWrapper != null) {
            mFacebookWrapper.postOpenGraphWorldUnlock(world);
        }
    }

    /**
     * A newly unlocked level starts with no crystals and no score. Levels already unlocked are
     * left as they are, so their records survive a repeated unlock.
     */
    private void unlockLevelIfNeeded(DatabaseHelper helper, int worldId, int levelIndex) throws SQLException {
        final Level nextLevelData = helper.getLevelByWorldIdAndLevelNumber(worldId, levelIndex);

        if (nextLevelData.isLocked()) {
            nextLevelData.setCrystalCount(0);
            nextLevelData.setHighScore(0);
            nextLevelData.setIsLocked(false);
            helper.updateLevel(nextLevelData);
        }
    }

    // skip first world, worlds indices start from 0
    private void unlockAllWorlds() {
        // Walks world indices 1 to 4 and unlocks each still locked. Any exception stops the loop
        // and leaves earlier worlds unlocked.
        final DatabaseHelper helper = MainActivity.this.getHelper();
        World currentWorld;

        for (int i = 1; i < 5; i++) {
            try {
                currentWorld = helper.getWorldByWorldId(i);

                if (currentWorld.isLocked()) {
                    unlockWorld(helper, currentWorld);
                    AnalyticsManager.sendWorldUnlockEvent(PersistentData.from(getApplicationContext()).getLastWorldId(),
                            PersistentData.from(getApplicationContext()).getLastLevelId(),
                            true);
                }
            } catch (Exception e) {
                BugSenseHandler.sendExceptionMessage("MainActivity", "unlockAllWorlds", e);
                L.w(MainActivity.class, "error unlocking all worlds!", e);
                break;
            }
        }
    }

    /**
     * Only records analytics by failure reason; a reason not listed sends nothing. A parse error
     * finishes the activity.
     */
    private void handleGameOverEvent(final Object data) {
        try {
            GameMessage message = JsonHelper.parseGameOverEventMessage(data.toString());
            switch (message.failureReason) {
                case Bridge.FAILURE_REASON_ROPE: {
                    AnalyticsManager.sendEndLevelEventWithReasonDeathByCableCut(message.worldId, message.levelId);
                    break;
                }
                case Bridge.FAILURE_REASON_OBSTACLE: {
                    AnalyticsManager.sendEndLevelEventWithReasonDeathBySpikes(message.worldId, message.levelId);
                    break;
                }
                case Bridge.FAILURE_REASON_CRUSH: {
                    AnalyticsManager.sendEndLevelEventWithReasonDeathByCrush(message.worldId, message.levelId);
                    break;
                }
                case Bridge.FAILURE_REASON_STUCK: {
                    AnalyticsManager.sendEndLevelEventWithReasonDeathByStuck(message.worldId, message.levelId);
                    break;
                }
            }
        } catch (JSONException e) {
            reportHandledError("handleGameOver", "Json parsing error in json: " + (data != null ? data.toString() : "null"), e);
            MainActivity.this.finish();
        }
    }

    /**
     * Logs locally and reports the exception to the crash service under the given sender and
     * description.
     */
    private void reportHandledError(String sender, String description, Exception e) {
        L.w(getClass(), description, e);
        BugSenseHandler.sendExceptionMessage(sender, description, e);
    }

    /**
     * Wraps the original request inside the registration request so handleRegistration can run it
     * once registration succeeds.
     */
    public void registerWithServer(Request originalRequest) {
        Request request = BitterSamRequestFactory.register(DeviceID.getID(getApplicationContext()), originalRequest);
        // Each request is executed and added to mRequestList; only requests still in that list
        // have their results handled in onRequestFinished.
        mRequestManager.execute(request, this);
        mRequestList.add(request);
    }

    public void fetchGameData(String profileName) {
        Request request = BitterSamRequestFactory.fetchGameData(profileName);
        mRequestManager.execute(request, this);
        mRequestList.add(request);
    }

    /**
     * Without a stored user id the update is nested inside a registration, so the server knows the
     * user before it receives the Facebook data.
     */
    private void updateFacebookData() {
        Request request = BitterSamRequestFactory.updateFacebookData(DeviceID.getID(getApplicationContext()), FacebookWrapper.getAccessToken());
        if (Globals.from(getApplicationContext()).getUserID().isEmpty()) {
            registerWithServer(request);
        } else {
            mRequestManager.execute(request, this);
            mRequestList.add(request);
        }
    }

    public void updatePushToken(String pushToken) {
        Request request = BitterSamRequestFactory.updatePushToken(DeviceID.getID(getApplicationContext()), pushToken);
        mRequestManager.execute(request, this);
        mRequestList.add(request);
    }

    public void executeRequest(Request request) {
        mRequestManager.execute(request, this);
        mRequestList.add(request);
    }

    /**
     * RequestListener methods
     **/
    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Results for requests no longer in the list are ignored, and a handled request is removed
        // afterwards.
        if (mRequestList.contains(request)) {
            handleRequestResult(request, resultData);
            mRequestList.remove(request);
        }
    }

    /**
     * The error is handled whether or not the request was still tracked, so a failed register or
     * fetch still ends loading.
     */
    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        if (mRequestList.contains(request)) {
            mRequestList.remove(request);
        }
        handleRequestError(request);
        L.e(MainActivity.class, "onRequestConnectionError: type: " + request.getRequestType() + " statusCode: " + statusCode);
    }

    @Override
    public void onRequestDataError(Request request) {
        if (mRequestList.contains(request)) {
            mRequestList.remove(request);
        }
        handleRequestError(request);
        L.e(MainActivity.class, "onRequestDataError: type: " + request.getRequestType());
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        if (mRequestList.contains(request)) {
            mRequestList.remove(request);
        }
        handleRequestError(request);
        L.e(MainActivity.class, "onRequestCustomError: type: " + request.getRequestType());
    }

    /**
     * Reattaches this activity to every pending request. For those already finished it asks the
     * manager to deliver the cached result, which goes through the same listener callbacks.
     */
    private void resumeNetwork() {

        int count = mRequestList.size();
        Request request;

        for (int i = 0; i < count; i++) {
            request = mRequestList.get(i);

            mRequestManager.addRequestListener(this, request);

            if (!mRequestManager.isRequestInProgress(request)) {
                mRequestManager.callListenerWithCachedData(this, request);
            }
        }
    }

    private void handleRequestResult(Request request, Bundle resultData) {

        int requestType = request.getRequestType();

        // Registration may start the original request or a game-data fetch. Game data feeds the
        // asset download. Slice downloads report success to the asset batch.
        switch(requestType) {

            case BitterSamRequestFactory.REQUEST_TYPE_REGISTER:
                handleRegistration(request, resultData);
                break;
            case BitterSamRequestFactory.REQUEST_TYPE_FETCH_GAME_DATA:
                handleFetchGameData(resultData);
                break;
            case BitterSamRequestFactory.REQUEST_TYPE_DOWNLOAD_SLICE:
                GameAssetManager.updateBatchItem(request, true);
                break;
            default:
                L.e(MainActivity.class, "request type unhandled: " + requestType);
        }
    }

    private void handleRequestError(Request request) {
        switch(request.getRequestType()) {
            // Failing to register or fetch game data still ends loading so the splash can close. A
            // failed slice download marks its batch item as failed.
            case BitterSamRequestFactory.REQUEST_TYPE_REGISTER:
            case BitterSamRequestFactory.REQUEST_TYPE_FETCH_GAME_DATA:
                finishLoading();
                break;
            case BitterSamRequestFactory.REQUEST_TYPE_DOWNLOAD_SLICE:
                GameAssetManager.updateBatchItem(request, false);
                break;
            default:
                break;
        }
    }

    /**
     * A nested original request is simply run now. Otherwise the returned profile and change
     * timestamp decide: an up-to-date local profile ends loading, and a stale one triggers a
     * game-data fetch.
     */
    private void handleRegistration(Request request, Bundle resultData) {
        Request originalRequest = (Request) request.getParcelable(RegisterOperation.PARAM_ORIGINAL_REQUEST);
        if (originalRequest != null) {
            executeRequest(originalRequest);
        } else {
            String profileName = resultData.getString(BitterSamRequestFactory.BUNDLE_EXTRA_PROFILE);
            String timestamp = resultData.getString(BitterSamRequestFactory.BUNDLE_EXTRA_CHANGE_TIMESTAMP);

            if (Globals.from(getApplicationContext()).isLocalProfileUpToDate(profileName, timestamp)) {
                finishLoading();
            } else {
                fetchGameData(profileName);
            }
        }
    }

    /**
     * Settings are applied only when the asset batch succeeds, but loading finishes either way,
     * also for an empty or unreadable body.
     */
    private void handleFetchGameData(Bundle resultData) {
        String gameData = resultData.getString(BitterSamRequestFactory.BUNDLE_EXTRA_FULL_BODY);
        if (!TextUtils.isEmpty(gameData)) {
            try {
                final JSONObject gameDataJSON = new JSONObject(gameData);
                // The batch callback goes through mGeneralHandler and receives the slice download
                // requests that the asset manager made for missing files.
                GameAssetManager.getMissingFileURLs(this, gameDataJSON, mGeneralHandler, new GameAssetManager.BatchDownloadResult() {

                    @Override
                    public void onBatchComplete(boolean isSuccess, ArrayList<Request> fetchSliceRequests) {
                        if (isSuccess) {
                            MainActivity.this.setNewGameSettings(gameDataJSON, fetchSliceRequests);
                        }
                        MainActivity.this.finishLoading();
                    }
                });
            } catch (Exception e){
                BugSenseHandler.sendExceptionMessage("MainActivity", "error parsing game data JSON:\n" + gameData, e);
                L.e(MainActivity.class, "error parsing game data JSON:\n" + gameData, e);
                finishLoading();
            }
        } else {
            finishLoading();
        }
    }

    /**
     * Keeps the splash up for a minimum time. For example, with a 3000 ms minimum and 1200 ms
     * elapsed, the splash closes after 1800 ms more. Afterwards a not-logged-in user may get the
     * login overlay, subject to the popup manager; otherwise the home-screen interstitial is
     * offered.
     */
    protected void finishLoading() {
        long timeElapsedMs = System.currentTimeMillis() - mLoadingStartTimestamp;
        long minSplashScreenTimeMs = Configs.SPLASH_SCREEN_TOTAL_LOADING_DURATION_MS;

        if (timeElapsedMs < minSplashScreenTimeMs) {
            mGeneralHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mSplashOverlay != null) {
                        mSplashOverlay.close();
                    }
                }
            }, minSplashScreenTimeMs - timeElapsedMs);
        } else {
            if (mSplashOverlay != null) {
                mSplashOverlay.close();
            }
        }

        AnalyticsManager.sendFunnelFinishedLoadingEvent(PersistentData.from(getApplicationContext()).getSessionNum());
        AnalyticsManager.updateUserData(this, DeviceID.getID(this), Globals.from(this).getUserID(), Globals.from(this).getProfileName(), null);

        if (!FacebookWrapper.isLoggedIn() && PopUpManager.from(this).shouldDisplayLoginPrompt()) {
            showOverlay(OVERLAY_LOGIN_REQUEST, null);
        } else {
            PopUpManager.from(this).showHomeScreenInterstitialIfPossible();
        }

        System.gc();
    }

    /**
     * Syncs downloaded slices and records each slice's new name and timestamp when the slice
     * exists and both values are non-empty. It then applies the defaults and popups under
     * data.data, and finally stores the profile name and change timestamp. Any exception stops the
     * rest, so a failure before the end leaves the stored profile unchanged.
     */
    protected void setNewGameSettings(JSONObject rootData, ArrayList<Request> requests) {
        DatabaseHelper helper = this.getHelper();
        JSONObject data = null;

        try {
            if (requests.size() > 0) {
                GameAssetManager.syncDownloadedSlices(getApplicationContext(), requests);
                Request request;
                int worldNumber;
                int levelNumber;
                String name;
                String timeStamp;

                for (int i = 0; i < requests.size(); i++) {
                    request = requests.get(i);

                    worldNumber = request.getInt(DownloadSliceOperation.PARAM_WORLD_NUMBER);
                    levelNumber = request.getInt(DownloadSliceOperation.PARAM_LEVEL_NUMBER);
                    name = request.getString(DownloadSliceOperation.PARAM_SLICE_NAME);
                    timeStamp = request.getString(DownloadSliceOperation.PARAM_SLICE_TIMESTAMP);

                    Slice slice = helper.getSliceByWorldNumberAndLevelNumber(worldNumber, levelNumber);
                    if (slice != null && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(timeStamp)) {
                        slice.setSliceName(name);
                        slice.setTimestamp(timeStamp);

                        helper.updateSlice(slice);
                    }
                }
            }

            data = rootData.getJSONObject("data").getJSONObject("data");

            if (!data.isNull("defaults")) {
                JSONArray defaultsJSON = data.getJSONArray("defaults");
                parseDefaults(helper, defaultsJSON);
            }

            if (!data.isNull("popups")) {
                JSONArray popupsJSON = data.getJSONArray("popups");
                PopUpManager.from(this).updateFromJSON(helper, popupsJSON);
            }

            JSONObject profileData = rootData.getJSONObject("data").getJSONObject("profile");
            Globals.from(getApplicationContext()).setProfileName(profileData.getString("name"));
            Globals.from(getApplicationContext()).setProfileTimestamp(profileData.getString("change_timestamp"));

        } catch (Exception ex) {
            BugSenseHandler.sendExceptionMessage("MainActivity", "setting new game data:\n" + rootData.toString(), ex);
            L.e(MainActivity.class, "error parsing game data JSON:\n" + rootData.toString(), ex);
        }
    }

    /**
     * Applies server key/value defaults. minimum_build is compared as a float against the app
     * version, so version "1.4" with a minimum of "1.5" shows the upgrade dialog. One bad entry
     * aborts the remaining ones, because the catch is outside the loop.
     */
    private void parseDefaults(DatabaseHelper helper, JSONArray data) {
        try {
            String key;
            String val;
            JSONObject kvp;

            for (int i = 0; i < data.length(); i++) {
                kvp = data.getJSONObject(i);
                key = kvp.getString("name");
                val = kvp.getString("value");

                if (key.equals("minimum_build")) {
                    if (Float.parseFloat(Globals.getAppVersionName(getApplicationContext())) < Float.parseFloat(val)) {
                        showUpgradeDialog();
                    }
                    continue;
                }

                if (key.equals("world_unlock_crystals")) {
                    // New crystal prices for unlocking worlds are stored, and the world list is
                    // rebuilt so it shows them.
                    helper.updateWorldAmounts(val);
                    if (mWorldSelection != null) {
                        mWorldSelection.updateWorldList();
                    }
                }

                if (key.equals("interstitial_provider")) {
                    AdsManager.from(this).setInterstitialProvider(val);
                }

                if (key.equals("engagement_unlock_all_worlds") && !TextUtils.isEmpty(val)) {
                    ProductManager.updateUnlockAllWorldsPrice(this, Integer.parseInt(val));
                }
            }
        } catch (Exception e) {
            L.w(Globals.class, "error in updateFromJSON", e);
        }
    }


    /**
     * The dialog cannot be cancelled. Update opens the store app and falls back to the store's web
     * page when no activity can handle the market link.
     */
    private void showUpgradeDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("Update is available!")
                .setMessage("Good news! A new version of the game is available.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bradevik.bittersam")));
                        } catch (ActivityNotFoundException e) {
                            MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.bradevik.bittersam")));
                        }
                    }
                })
                .show();
    }

    /**
     * The dialog base refreshes so its sign-in controls match the new state.
     */
    @Override
    public void onSignInFailed() {
        L.d(MainActivity.class, "Game Services - onSignInFailed");
        if (mDialogBase != null) {
            mDialogBase.updateUI();
        }
    }

    @Override
    public void onSignInSucceeded() {
        L.d(MainActivity.class, "Game Services - onSignInSucceeded");
        if (mDialogBase != null) {
            mDialogBase.updateUI();
        }

        // Pending achievements are sent only after the splash has passed.
        if (hasPassedSplash && mOutbox != null) {
            mOutbox.dispatchUnreported(getApplicationContext(), getGamesClient());
        }
    }

    /**
     * Signed out, achievements are kept locally; signed in, they are sent straight away.
     */
    void pushAccomplishments() {
        if (!isSignedIn()) {
            mOutbox.saveLocal(this);
        } else {
            mOutbox.dispatchUnreported(getApplicationContext(), getGamesClient());
        }
    }

    /**
     * Purchase completion reported through the superclass goes through the same unlock path as the
     * in-app purchase listener.
     */
    @Override
    void unlockAllWorldsPurchased() {
        inAppWorldUnlock();
    }

    /**
     * Static, with only a weak reference to the activity, so queued messages do not keep it alive.
     * Messages for an activity that is gone are dropped. The sleep-monitor messages use the static
     * mBridge and need no activity.
     */
    static class ActivityHandler extends Handler {

        private final WeakReference<MainActivity> mMainActivity;

        public ActivityHandler(MainActivity mainActivity) {
            mMainActivity = new WeakReference<MainActivity>(mainActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            L.d(ActivityHandler.class, "MESSAGE RECEIVED: " + msg);

            switch (msg.what) {
                case Bridge.GAME_EVENT_SKIP_REQUEST:
                    L.d(ActivityHandler.class, "GAME_EVENT_SKIP_REQUEST");
                    MainActivity mainActivity = mMainActivity.get();
                    if (mainActivity != null) {
                        AnalyticsManager.sendSkipClicked();
                        // levelId is 1-based, so as a 0-based index it names the next level. On a
                        // world's last level the skip acts as a game exit with skipping. If the
                        // next level is already unlocked the game is told to skip. Otherwise a
                        // video is offered.
                        int levelId = PersistentData.from(mainActivity).getLastLevelId();
                        int worldId = PersistentData.from(mainActivity).getLastWorldId();
                        Level nextLevel = null;
                        try {
                            nextLevel = mainActivity.getHelper().getLevelByWorldIdAndLevelNumber(worldId - 1, levelId);
                        } catch (SQLException e) {
                            L.w(MainActivity.class, "GAME_ACTION_LEVEL_SKIP_DO db error", e);
                        }
                        if (levelId == Configs.LEVELS_COUNT) {
                            mainActivity.handleGameExit(msg.obj, true);
                        } else if (nextLevel != null && !nextLevel.isLocked()) {
                            mBridge.sendMessageToSketch(Bridge.GAME_ACTION_LEVEL_SKIP_DO, null);
                        } else {
                            mainActivity.showWatchVideoDialog(false, "game_pause", "skip");
                        }
                    }
                    break;
                case Bridge.GAME_EVENT_GAME_OVER: {
                    L.d(ActivityHandler.class, "GAME_EVENT_GAME_OVER");
                    final MainActivity activity = mMainActivity.get();
                    if (activity != null) {
                        activity.handleGameOverEvent(msg.obj);
                    }
                    break;
                }
                case Bridge.GAME_EVENT_LEVEL_COMPLETE: {
                    L.d(ActivityHandler.class, "GAME_EVENT_LEVEL_COMPLETE");
                    final MainActivity activity = mMainActivity.get();
                    if (activity != null) {
                        activity.handleLevelCompleteEvent(msg.obj);
                    }
                    break;
                }
                case Bridge.GAME_EVENT_EXIT: {
                    L.d(ActivityHandler.class, "GAME_EVENT_EXIT");
                    MainActivity activity = mMainActivity.get();
                    if (activity != null) {
                        activity.handleGameExit(msg.obj, false);
                    }
                    break;
                }
                case Bridge.GAME_EVENT_GAME_START: {
                    L.d(ActivityHandler.class, "GAME_EVENT_GAME_START");
                    MainActivity activity = mMainActivity.get();
                    if (activity != null) {
                        activity.handleGameStart(msg.obj);
                    }
                    break;
                }
                case Bridge.GAME_EVENT_SLEEP_MONITOR_START: {
                    L.d(ActivityHandler.class, "GAME_EVENT_SLEEP_MONITOR_START");
                    // Keeps the screen on during play, as requested by the game.
                    mBridge.getView().setKeepScreenOn(true);
                    break;
                }
                case Bridge.GAME_EVENT_SLEEP_MONITOR_STOP: {
                    L.d(ActivityHandler.class, "GAME_EVENT_SLEEP_MONITOR_STOP");
                    mBridge.getView().setKeepScreenOn(false);
                    break;
                }
                case Bridge.MAIN_EVENT_READY: {
                    L.d(ActivityHandler.class, "MAIN_EVENT_READY");
                    MainActivity activity = mMainActivity.get();
                    if(activity!=null){
                        // Once the engine is ready after preloading, its view is hidden so the
                        // menus show.
                        activity.hideGame(false);
                    }
                    break;
                }
                case Bridge.GAME_ACTION_LEVEL_FAILED: {
                    MainActivity activity = mMainActivity.get();
                    if (activity != null) {
                        int lastLevelId = PersistentData.from(activity).getLastLevelId();
                        // In the chan config, or on a world's last level, the failure always
                        // proceeds. Otherwise the popup manager decides whether a video is offered
                        // first.
                        if (!Configs.isChan() && lastLevelId != Configs.LEVELS_COUNT) {
                            if (PopUpManager.from(activity).shouldDisplayVideoForLevelFailed()) {
                                activity.showWatchVideoDialog(true, "game_screen", "level_failed");
                            } else {
                                mBridge.sendMessageToSketch(Bridge.GAME_ACTION_LEVEL_FAILED_DO, null);
                            }
                        } else {
                            mBridge.sendMessageToSketch(Bridge.GAME_ACTION_LEVEL_FAILED_DO, null);
                        }
                    }
                    break;
                }
                default:
                    L.e(ActivityHandler.class, "Unhandeled game event value: " + msg.what);
                    break;
            }
        }
    }
}
