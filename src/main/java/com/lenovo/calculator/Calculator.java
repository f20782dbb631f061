/*
 * Runs the calculator screen. It builds Persist, History and Logic around the CalculatorDisplay
 * and wires each listed keypad button to one shared EventListener. Portrait and landscape keypads
 * both live in the same layout, and orientation decides which one is visible. onCreate loads pixel
 * dimensions, then init sizes fonts and the drawer from the measured layout. The same
 * updateTextSize-then-setHeight pair reruns on configuration changes and on a size_change
 * broadcast; updateTextSize sets mTextScale, which setHeight reads. Orientation, a multi-window
 * flag and scale values are stored in the application's shared bundle. History and angle mode are
 * saved on pause and on a locale change, which also rebuilds Logic from reloaded history.
 */
package com.lenovo.calculator;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the display's swipe-delete listener, turning a swipe into a press of the portrait
 * delete button.
 */
public class Calculator extends Activity implements CalculatorDisplay.OnSwipeDeleteListener{
	public static final String TAG = "lenovocalc";
	public static final String TAG_PERFORMANCE = "lenovocalc.performance";

    private static final int CMD_CLEAR_HISTORY = 1;
    private static final int CMD_BASIC_PANEL = 2;
    private static final int CMD_ADVANCED_PANEL = 3;

    static final int BASIC_PANEL = 0;
    static final int ADVANCED_PANEL = 1;
      
    /**
     * Fractions of the display that setPadNotFullScreen gives the window on tablets outside
     * multi-window, picked by the current orientation; landscape uses 66% of the width and 86% of
     * the height.
     */
    private static final float SCALE_LAND_HEIGHT = 0.86f;
    private static final float SCALE_LAND_WIDTH = 0.66f;
    
    private static final float SCALE_PORT_HEIGHT = 0.70f;
    private static final float SCALE_PORT_WIDTH = 0.86f;

    
    /**
     * Both keypads' buttons are kept so updateTextSize can rescale whichever set is visible;
     * setListener fills each list during init.
     */
    private List<Button> mPortDigitButtons;
    private List<Button> mLandDigitButtons;
    
    private List<Button> mPortOperatorButtons;
    private List<Button> mLandOperatorButtons;

    private CalculatorDisplay mDisplay;
    private CalculatorEditText mEdit_display;
    
    private CalculatorEditText mHistory_display;

    private MySlideDrawer mDrawer;
    private RelativeLayout mLayoutAll;
    private Logic mLogic;
    private History mHistory;
    private Persist mPersist;
    
    /**
     * Created with the activity so getListener can hand it out early; its handler is repointed
     * whenever Logic is rebuilt, including after a locale change.
     */
    private EventListener mListener = new EventListener(this);
    private Button mButtonChangeMode;
    /**
     * Error text recorded at the previous resume. It starts empty so the first onResume clears
     * Logic, and a locale change passes it to Persist.reload together with the current text.
     */
    private String mLastError = "";

    /**
     * Raw pixel sizes from loadDimens, multiplied by mTextScale before they are applied.
     */
    private float mEditPortTextSize = 0;
    private float mEditLandTextSize = 0;

    private float mLandDigitTextSize;
    private float mPortDigitTextSize;
    private float mPortOperatorTextSize;
    private float mLandOperatorTextSize;

    private float mDisplayPaddingLeft;
    private float mDisplayPaddingRight;
    private float mDisplayPaddingTop;
    private float mDisplayPaddingBottom;

	private Typeface mTypeFace;
	
	/**
	 * Longer and shorter side of the default display in pixels, set in init as the reference for
	 * mTextScale; both are 0 when no display was found.
	 */
	private int mScreenLongSide;
	private int mScreenShortSide;
	
	/**
	 * Ratio of the laid-out root view to the screen. updateTextSize sets it and setHeight also
	 * uses it for paddings, so updateTextSize must run first. It keeps its previous value, 1 at
	 * start, while the layout has no size.
	 */
	private float mTextScale = 1f;

	private LinearLayout mLinearLayout;
	private LinearLayout mlinearlayout_land, mlinearlayout_port;
	
	public EventListener getListener(){
		return mListener;
	}
	
	private int mOrientation;
	
	/**
	 * True when the top bit of the launching intent's flags is set. It turns off tablet window
	 * resizing and the rotate buttons, and makes dimensions come from the default display.
	 */
	private boolean mIsMultiWindow;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Checked before super.onCreate and setContentView so the transition can be suppressed and
		// the tablet window resized first.
		mIsMultiWindow = (intent.getFlags() & 0x80000000) == 0x80000000;
		if(mIsMultiWindow){
			overridePendingTransition(0,0);
		}
		CalculatorApplication.getDefault().getBundle().putBoolean("ismultiwindow", mIsMultiWindow);
		Log.d(TAG, "Intent Flags: " + Integer.toBinaryString(intent.getFlags()));
		if(isPadDevices() && !mIsMultiWindow){
			setPadNotFullScreen();
		}
		super.onCreate(savedInstanceState);
		
		mPortDigitButtons = new ArrayList<Button>();
		mLandDigitButtons = new ArrayList<Button>();
		mPortOperatorButtons = new ArrayList<Button>();
		mLandOperatorButtons = new ArrayList<Button>();
		mTypeFace = Typeface.createFromAsset(getAssets(), "fonts/calculator.ttf");
		
		setContentView(R.layout.main);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		mDisplay = (CalculatorDisplay) findViewById(R.id.display);
		
		mDisplay.setOnSwipeDeleteListener(this);
		mEdit_display = (CalculatorEditText) findViewById(R.id.edit_display);
		mHistory_display = (CalculatorEditText) findViewById(R.id.history_display);
		
		if(mPersist == null){
			mPersist = new Persist(this);			
		}
		mHistory = mPersist.getHistory();
        
		// Logic needs the history from Persist, so Persist is built first. Saved state is restored
		// into this new Logic before the listener starts forwarding keys to it.
		mLogic = new Logic(this, mHistory, mDisplay, (Button) findViewById(R.id.equal));
		
		if (savedInstanceState != null) {
			mLogic.restoreInstanceState(savedInstanceState);
		}
		mListener.setHandler(mLogic);
		mDisplay.setOnKeyListener(mListener);
		// In multi-window, orientation and dimensions come from a context made for the default
		// display rather than from the activity's own resources.
		if(mIsMultiWindow){
			DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
			Context displayContext = createDisplayContext(dm.getDisplay(Display.DEFAULT_DISPLAY));
			mOrientation = displayContext.getResources().getConfiguration().orientation;
			
			loadDimens(displayContext);			
		}else{
			mOrientation = getResources().getConfiguration().orientation;
			
			loadDimens(this);		
		}
		mDisplay.setOrientation(mOrientation);
		CalculatorApplication.getDefault().getBundle().putInt("orientation", mOrientation);
		init();
		
		// Unregistered in onDestroy; the custom size_change action reruns the sizing path.
		IntentFilter filter=new IntentFilter();
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);
		filter.addAction("com.lenovo.calculator.size_change");
		registerReceiver(mReceiver, filter);
		
		mDisplay.setHistoryText(mHistory.getFormattedHistory());
	}

	// Keep the normal font scale regardless of the system setting
	private void setDefaultTextSize(){
		// The shared Configuration is changed in place and pushed back, so later resource lookups
		// also see a font scale of 1; setHeight calls this every time.
		Configuration configuration = getResources().getConfiguration();
		configuration.fontScale = 1;
		getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
	}
	
	/**
	 * Reads every size as pixels from the given context's resources. The landscape result size is
	 * not kept here; it is only passed on through the shared bundle under result_size_land.
	 */
	private void loadDimens(Context context){
		mEditPortTextSize = context.getResources().getDimension(R.dimen.edit_size);
		mEditLandTextSize = context.getResources().getDimension(R.dimen.edit_size_land);
		
		mLandDigitTextSize = context.getResources().getDimension(R.dimen.keypad_digit_land);
		mPortDigitTextSize = context.getResources().getDimension(R.dimen.keypad_digit_size);
		
		mPortOperatorTextSize = context.getResources().getDimension(R.dimen.keypad_operator_size);
		mLandOperatorTextSize = context.getResources().getDimension(R.dimen.keypad_operator_size_land);
		
		mDisplayPaddingLeft = context.getResources().getDimension(R.dimen.display_padding_left);
		mDisplayPaddingRight = context.getResources().getDimension(R.dimen.display_padding_right);
		mDisplayPaddingTop = context.getResources().getDimension(R.dimen.display_padding_top);
		mDisplayPaddingBottom = context.getResources().getDimension(R.dimen.display_padding_bottom);
		
		float land_result_size = context.getResources().getDimension(R.dimen.edit_result_size_land);
		CalculatorApplication.getDefault().getBundle().putFloat("result_size_land", land_result_size);
	}
	
	/**
	 * Both keypads are looked up because both are inflated in the main layout and only their
	 * visibility follows orientation. All buttons report to the one EventListener, and both delete
	 * keys also take long clicks.
	 */
	private void setListener(){
		mPortDigitButtons.add((Button) findViewById(R.id.digit0));
		mPortDigitButtons.add((Button) findViewById(R.id.digit1));
		mPortDigitButtons.add((Button) findViewById(R.id.digit2));
		mPortDigitButtons.add((Button) findViewById(R.id.digit3));
		mPortDigitButtons.add((Button) findViewById(R.id.digit4));
		mPortDigitButtons.add((Button) findViewById(R.id.digit5));
		mPortDigitButtons.add((Button) findViewById(R.id.digit6));
		mPortDigitButtons.add((Button) findViewById(R.id.digit7));
		mPortDigitButtons.add((Button) findViewById(R.id.digit8));
		mPortDigitButtons.add((Button) findViewById(R.id.digit9));
		
		mPortOperatorButtons.add((Button) findViewById(R.id.dot));
		mPortOperatorButtons.add((Button) findViewById(R.id.equal));
		mPortOperatorButtons.add((Button) findViewById(R.id.rotate));
		mPortOperatorButtons.add((Button) findViewById(R.id.div));
		mPortOperatorButtons.add((Button) findViewById(R.id.mul));
		mPortOperatorButtons.add((Button) findViewById(R.id.minus));
		mPortOperatorButtons.add((Button) findViewById(R.id.plus));
		mPortOperatorButtons.add((Button) findViewById(R.id.del));
		
		mLandDigitButtons.add((Button) findViewById(R.id.digit0_land));
		mLandDigitButtons.add((Button) findViewById(R.id.digit1_land));
		mLandDigitButtons.add((Button) findViewById(R.id.digit2_land));
		mLandDigitButtons.add((Button) findViewById(R.id.digit3_land));
		mLandDigitButtons.add((Button) findViewById(R.id.digit4_land));
		mLandDigitButtons.add((Button) findViewById(R.id.digit5_land));
		mLandDigitButtons.add((Button) findViewById(R.id.digit6_land));
		mLandDigitButtons.add((Button) findViewById(R.id.digit7_land));
		mLandDigitButtons.add((Button) findViewById(R.id.digit8_land));
		mLandDigitButtons.add((Button) findViewById(R.id.digit9_land));
		
		mLandOperatorButtons.add((Button) findViewById(R.id.dot_land));
		mLandOperatorButtons.add((Button) findViewById(R.id.equal_land));
		mLandOperatorButtons.add((Button) findViewById(R.id.rotate_land));
		mLandOperatorButtons.add((Button) findViewById(R.id.leftParen_land));
		mLandOperatorButtons.add((Button) findViewById(R.id.rightParen_land));
		mLandOperatorButtons.add((Button) findViewById(R.id.div_land));
		mLandOperatorButtons.add((Button) findViewById(R.id.mul_land));
		mLandOperatorButtons.add((Button) findViewById(R.id.minus_land));
		mLandOperatorButtons.add((Button) findViewById(R.id.plus_land));
		mLandOperatorButtons.add((Button) findViewById(R.id.del_land));
		mLandOperatorButtons.add((Button) findViewById(R.id.sin));
		mLandOperatorButtons.add((Button) findViewById(R.id.cos));
		mLandOperatorButtons.add((Button) findViewById(R.id.tan));
		mLandOperatorButtons.add((Button) findViewById(R.id.percent));
		mLandOperatorButtons.add((Button) findViewById(R.id.ln));
		mLandOperatorButtons.add((Button) findViewById(R.id.lg));
		mLandOperatorButtons.add((Button) findViewById(R.id.divd));
		mLandOperatorButtons.add((Button) findViewById(R.id.square));
		mLandOperatorButtons.add((Button) findViewById(R.id.sqrt));
		mLandOperatorButtons.add((Button) findViewById(R.id.exp));
		mLandOperatorButtons.add((Button) findViewById(R.id.power));
		mLandOperatorButtons.add((Button) findViewById(R.id.factorial));
		mLandOperatorButtons.add((Button) findViewById(R.id.abs));
		mLandOperatorButtons.add((Button) findViewById(R.id.pi));
		mLandOperatorButtons.add((Button) findViewById(R.id.e));
		
        for (Button b : mPortDigitButtons) {
            b.setOnClickListener(mListener);
        }
        for (Button b : mLandDigitButtons) {
            b.setOnClickListener(mListener);
        }
        for (Button b : mPortOperatorButtons) {
            b.setOnClickListener(mListener);
        }
        for (Button b : mLandOperatorButtons) {
            b.setOnClickListener(mListener);
        }
		findViewById(R.id.del).setOnLongClickListener(mListener);
		findViewById(R.id.del_land).setOnLongClickListener(mListener);
	}
	
	/**
	 * changmod gets the thin font here, but in landscape initChangeMode then sets it to the
	 * calculator font.
	 */
	private void setTypeFace(){
        for (Button b : mPortDigitButtons) {
        	b.setTypeface(mTypeFace);
        }
        for (Button b : mLandDigitButtons) {
        	b.setTypeface(mTypeFace);
        }
        for (Button b : mPortOperatorButtons) {
        	b.setTypeface(mTypeFace);
        }
        for (Button b : mLandOperatorButtons) {
        	b.setTypeface(mTypeFace);
        }
        ((Button) findViewById(R.id.slidingDrawerButton)).setTypeface(mTypeFace);
        
        ((Button) findViewById(R.id.changmod)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf"));
	}

	/**
	 * Called from onCreate, usually before the layout is measured. In that case updateTextSize
	 * keeps scale 1 and setHeight skips the drawer sizing; later size changes rerun both.
	 */
	private void init() {
		Point p = getPhysicalScreenSize(this);
		//get the screen size
		mScreenLongSide = p.x > p.y ? p.x:p.y;
		mScreenShortSide = p.x < p.y ? p.x:p.y;
        Log.d(TAG, "Get device screen size : " + mScreenLongSide + " x " + mScreenShortSide);
        // Rotation is disabled in multi-window, and the rotate buttons are greyed to match.
        if (mIsMultiWindow){
        	final Button btnRotate = (Button) findViewById(R.id.rotate);
        	final Button btnRotateLand = (Button) findViewById(R.id.rotate_land);
            btnRotate.setEnabled(false);
            btnRotate.setTextColor(Color.LTGRAY);
            
            btnRotateLand.setEnabled(false);
            btnRotateLand.setTextColor(Color.LTGRAY);
        }
		setListener();
		setTypeFace();
		
		mDrawer = (MySlideDrawer) findViewById(R.id.slidingDrawer);
		mDrawer.setHandleId(R.id.slidingDrawerButton);
		mDrawer.open();
	
		if (mLinearLayout == null) {
			mLinearLayout = (LinearLayout) findViewById(R.id.linearLayout);
		}
		if(mlinearlayout_land == null){
			mlinearlayout_land = (LinearLayout) findViewById(R.id.keypad_land);
		}
		if(mlinearlayout_port == null){
			mlinearlayout_port = (LinearLayout) findViewById(R.id.keypad_port);
		}
		
		if(mLayoutAll == null){
			mLayoutAll = (RelativeLayout) findViewById(R.id.LayoutAll);
		}
		
		Log.d(TAG, "init, orientation = " + mOrientation);
         
		// Both drawer listeners scroll the display up and announce the new drawer state for
		// accessibility; closing also restyles the history.
		mDrawer
		.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				Log.d("", "lincl1++++DrawerClose");
				mDisplay.updateHistoryStyle();
				mDisplay.switchView(CalculatorDisplay.ScrollDirection.UP);
				sendAccessibility(Calculator.this, getString(R.string.pull_down));
			}
		});
		mDrawer
		.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				Log.d("", "lincl1++++DrawerOpen");
				mDisplay.switchView(CalculatorDisplay.ScrollDirection.UP);
				sendAccessibility(Calculator.this, getString(R.string.pack_up));
			}
		});
		
		if(mOrientation == Configuration.ORIENTATION_PORTRAIT){
			mlinearlayout_land.setVisibility(View.GONE);
			mlinearlayout_port.setVisibility(View.VISIBLE);
		}
		// Only landscape shows the angle-mode button, so it is set up here; in portrait it stays
		// null until onConfigurationChanged creates it.
		if(mOrientation == Configuration.ORIENTATION_LANDSCAPE){
			mlinearlayout_land.setVisibility(View.VISIBLE);
			mlinearlayout_port.setVisibility(View.GONE);
			
			initChangeMode();
			setModeText();
			drawModeImge(R.drawable.deg, R.drawable.rad);
		}
		
		// Text sizes must come before setHeight, because setHeight scales its paddings by the
		// mTextScale that updateTextSize sets.
		updateTextSize(mOrientation == Configuration.ORIENTATION_PORTRAIT);
		setHeight();
	}
	
	private void initChangeMode(){
		mButtonChangeMode = (Button) findViewById(R.id.changmod);
		mButtonChangeMode.setTypeface(mTypeFace);   
		mButtonChangeMode
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("", "lincl1++++button clicked");
				// Toggles the angle mode, then refreshes the label and icon and asks the listener
				// to recompute the temporary result under the new mode.
				mLogic.swTriFuncMod();
				setModeText();
				drawModeImge(R.drawable.deg, R.drawable.rad);
				mListener.calculatorTempResult();
			}
		});
	}
	
	private void setMenu(Menu menu) {
		menu.add(0, CMD_CLEAR_HISTORY, 0, R.string.clear_history).setIcon(R.drawable.clear_history);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		setMenu(menu);
		return true;
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
		// Returning false hides the menu, so clearing history is offered only when History reports
		// more than one entry.
		return (mHistory.getEntrysize() > 1);
    }
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CMD_CLEAR_HISTORY:
			// Clears Logic, the stored history and both display texts together, so no stale entry
			// stays visible.
			mLogic.cleared();
			mHistory.clear();
			mDisplay.setEditorText("");
			mDisplay.setHistoryText("");
			break;
		case CMD_BASIC_PANEL:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case CMD_ADVANCED_PANEL:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Logic writes into the same bundle that onCreate later passes to restoreInstanceState.
		mLogic.saveInstanceState(outState);		
		super.onSaveInstanceState(outState);
	}	
	
	@Override
	protected void onResume() {
		// Status-bar icons are darkened on resume and reset on pause. The calculator's name for
		// the current orientation is announced half a second later.
		setDarkStatusIcon(true);
		super.onResume();
		switch (mOrientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					sendAccessibility(Calculator.this, "Simple calculator");
				}
			}, 500);
			break;
			
		case Configuration.ORIENTATION_LANDSCAPE:
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					sendAccessibility(Calculator.this, "Scientific calculator");
				}
			}, 500);
			break;
			
		default:
			break;
		}
		
		
		// On the first resume mLastError is empty, so it differs from the error string and Logic
		// is cleared. Afterwards it holds the string from the previous resume, so clearing happens
		// again only if that string changed in between, as after a locale switch.
		if (mLastError != null){
		     if(! mLastError.equals(getString(R.string.error))){
		            mLogic.onClear();
		        }
		    }
		mLastError = getString(R.string.error);
	}	

	@Override
	public void onPause() {
		// Saving is wrapped so that a failure in updating history or persisting is only logged;
		// the status bar and angle mode are still handled.
		try {
			mLogic.updateHistory();
			mPersist.save();
		} catch (Exception e) {
			e.printStackTrace();
		}
		setDarkStatusIcon(false);
		mLogic.saveRadianState();
	    super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		
		super.onDestroy();
	}
	
	public void adjustFontSize(TextView output) {
	    float size = output.getTextSize();
	    Display display = getWindowManager().getDefaultDisplay(); 
	    Math.min(display.getWidth(), display.getHeight());
	    float ratio = 0;
	    output.setTextSize(TypedValue.COMPLEX_UNIT_PX,  size * ratio);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Tablet windows are resized again because the scale fractions differ by orientation.
		if( isPadDevices() && !mIsMultiWindow){
        	setPadNotFullScreen();
        }
		
		mOrientation = newConfig.orientation;
		mDisplay.setOrientation(mOrientation);
		CalculatorApplication.getDefault().getBundle().putInt("orientation", mOrientation);
		Log.d(TAG, "onConfigurationChanged, orientation = " + mOrientation);
		// An activity started in portrait has no mode button yet. It is created here so the
		// landscape branch can size and show it, since updateTextSize needs it there.
		if(mButtonChangeMode == null){
			initChangeMode();
			setModeText();
		}
		switch (mOrientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					sendAccessibility(Calculator.this, "Simple calculator");
				}
			}, 500);
			
	        updateTextSize(true);
			mlinearlayout_land.setVisibility(View.GONE);
			mlinearlayout_port.setVisibility(View.VISIBLE);		
	        
			if(mButtonChangeMode!=null)
			{
				mButtonChangeMode.setVisibility(View.GONE);
				mButtonChangeMode.setFocusable(false);
				mButtonChangeMode.setClickable(false);	
			}

			// Passing 0 removes the angle icon from the edit display in portrait.
			drawModeImge(0, 0);
			setHeight();
			break;
			
		case Configuration.ORIENTATION_LANDSCAPE:
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					sendAccessibility(Calculator.this, "Scientific calculator");
				}
			}, 500);
			updateTextSize(false);
			
			mlinearlayout_land.setVisibility(View.VISIBLE);
			mlinearlayout_port.setVisibility(View.GONE);		
			
			if(mButtonChangeMode!=null)
			{
				mButtonChangeMode.setVisibility(View.VISIBLE);
				mButtonChangeMode.setFocusable(true);
				mButtonChangeMode.setClickable(true);	
			}
						
			drawModeImge(R.drawable.deg, R.drawable.rad);
			setHeight();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Uses the radian image when Logic reports that mode, and the degree image otherwise, placing
	 * it at the edit display's left; an id of 0 clears that slot. The image is scaled to the
	 * display height, keeping its aspect ratio, when the display is at most 1.5 times the image's
	 * height. For example, a 40x60 image on an 80-pixel display gets 53x80 bounds (80 ≤ 90,
	 * integer division), while on a 100-pixel display it keeps its own size.
	 */
	private void drawModeImge(int resId0, int resId1) {
		 if(mLogic.getTriFuncMod()) {
			 // Draw radian pic for sin/cos/tan equation
			 if (resId1 == 0) {
				 mEdit_display.setCompoundDrawablesWithIntrinsicBounds(resId1, 0, 0, 0);
			 } else {
				 final Drawable drawable1 = getResources().getDrawable(resId1);
				 if (drawable1 != null) {
					 if (this.mEdit_display.getHeight() <= drawable1.getIntrinsicHeight() * 3 / 2) {
						 drawable1.setBounds(0, 0,
								 drawable1.getIntrinsicWidth() * this.mEdit_display.getHeight()/ drawable1.getIntrinsicHeight(),
								 this.mEdit_display.getHeight());
						 mEdit_display.setCompoundDrawables(drawable1, null, null, null);
					 } else {
						 mEdit_display.setCompoundDrawablesWithIntrinsicBounds(resId1, 0, 0, 0);
					 }
				 }
			 }
	     } else {
	    	// Draw degree pic for sin/cos/tan equation
	    	 if (resId0 == 0) {
	    		 mEdit_display.setCompoundDrawablesWithIntrinsicBounds(resId0, 0, 0, 0);
	    	 } else {
	    		 final Drawable drawable0 = getResources().getDrawable(resId0);
	    		 if (drawable0 != null) {
		    		 if (this.mEdit_display.getHeight() <= drawable0.getIntrinsicHeight() * 3 / 2) {
		    			 drawable0.setBounds(0, 0,
		    					 drawable0.getIntrinsicWidth() * this.mEdit_display.getHeight()/ drawable0.getIntrinsicHeight(),
								 this.mEdit_display.getHeight());
		    			 mEdit_display.setCompoundDrawables(drawable0, null, null, null);
		    		 } else {
		    			 mEdit_display.setCompoundDrawablesWithIntrinsicBounds(resId0, 0, 0, 0);
		    		 }
	    		 }
	    	 }
	     }
	}
	 
	/**
	 * Does nothing until initChangeMode has created the button; without a Logic the radian branch
	 * is taken. Each call also sends an accessibility announcement of the mode.
	 */
	private void setModeText() {

		if(mButtonChangeMode != null)
		{
			boolean isRadian = true;
			if(mLogic != null)
			{
				isRadian = mLogic.getTriFuncMod();
			}
			if (isRadian) {
				mButtonChangeMode.setText(R.string.angle_mod);
				sendAccessibility(this, getString(R.string.change_radian_mod));
			} else {
				mButtonChangeMode.setText(R.string.radian_mod);
				sendAccessibility(this, getString(R.string.change_angle_mod));
			}
		}
	}

	/**
	 * Splits the usable height of the root layout, which is its height minus vertical padding,
	 * between the drawer and the edit display; nothing changes until the root has been laid out.
	 * With 1000 usable pixels in portrait, the drawer gets 690, and with a scaled top padding of
	 * 20 the edit display gets 290. Landscape gives the drawer 63% and no bottom padding.
	 */
	void setHeight() {
		setDefaultTextSize();
		boolean isPortrait = mOrientation == Configuration.ORIENTATION_PORTRAIT;
		        
        Log.d(TAG, "i  ====setHeightstart======= isPortrait: " + 
                isPortrait);
        int lLayoutAllHeight = mLayoutAll.getHeight() - mLayoutAll.getPaddingTop()
                                        - mLayoutAll.getPaddingBottom();
        Log.d(TAG, "Layout ALL height: " + lLayoutAllHeight + ", top padding: " + mLayoutAll.getPaddingTop());
        if ( lLayoutAllHeight > 0) {

        	int lDisplayPaddingLeft = (int)(mDisplayPaddingLeft * mTextScale);
            int lDisplayPaddingRight = (int)(mDisplayPaddingRight * mTextScale);
            int lDisplayPaddingTop = (int)(mDisplayPaddingTop * mTextScale);
            int lDisplayPaddingBottom = 0;
            
            RelativeLayout.LayoutParams lRL = (RelativeLayout.LayoutParams)mDrawer.getLayoutParams();
            
            if (isPortrait) {
            	lRL.height = (int)(lLayoutAllHeight * 0.69f);
            	lDisplayPaddingBottom = (int)(mDisplayPaddingBottom * mTextScale);
            } else {
            	lRL.height = (int)(lLayoutAllHeight * 0.63f);
            	lDisplayPaddingBottom = 0;
            }
            mDrawer.setLayoutParams(lRL);

	        mDisplay.setPadding(lDisplayPaddingLeft, lDisplayPaddingTop,
	        		lDisplayPaddingRight, lDisplayPaddingBottom);
	        
	        FrameLayout.LayoutParams lLP = (FrameLayout.LayoutParams)mEdit_display.getLayoutParams();
	        lLP.height = lLayoutAllHeight - lRL.height - lDisplayPaddingTop;
	        mEdit_display.setLayoutParams(lLP);
        }
	}
	
	
	/**
	 * The scale is the smaller of two layout-to-screen ratios, with long and short sides matched
	 * to the orientation. A 1000x1800 portrait layout on a 1200x2000 screen gives min(1800/2000,
	 * 1000/1200) = min(0.9, 0.833) = 0.833. The landscape branch requires mButtonChangeMode to
	 * exist, so initChangeMode must run before it.
	 */
	private void updateTextSize(boolean isPortrait) {
        Log.d(TAG, "setEditText, isPortrait: " + isPortrait);
        int layoutAllHeight = mLayoutAll.getHeight();
        int layoutAllWidth = mLayoutAll.getWidth();
        if(isPortrait) {
        	float scaleh = 1.0f, scalew = 1.0f;
        	if (layoutAllHeight > 0 && mScreenLongSide > 0 && layoutAllWidth > 0 && mScreenShortSide > 0) {
        		scaleh = (float)layoutAllHeight / mScreenLongSide;
        		scalew = (float)layoutAllWidth / mScreenShortSide;
        		mTextScale = Math.min(scaleh, scalew);
        	}
        	
        	mEdit_display.setTextSize(mEditPortTextSize * mTextScale);
        	mHistory_display.setTextSize(mEditPortTextSize * mTextScale);
        	for (Button b : mPortDigitButtons) {
        		b.setTextSize(mPortDigitTextSize * mTextScale);
        	}
        	for (Button b : mPortOperatorButtons) {
        		b.setTextSize(mPortOperatorTextSize * mTextScale);
        	}
        }else {
        	Log.d(TAG, "layoutAllHeight: " + layoutAllHeight);
        	float scaleh = 1.0f, scalew = 1.0f;
        	if (layoutAllHeight > 0 && mScreenLongSide > 0 && layoutAllWidth > 0 && mScreenShortSide > 0) {
        		scaleh = (float)layoutAllHeight / mScreenShortSide;
        		scalew = (float)layoutAllWidth / mScreenLongSide;
        		mTextScale = Math.min(scaleh, scalew);
        	}
        	
        	mEdit_display.setTextSize(mEditLandTextSize * mTextScale);
        	mHistory_display.setTextSize(mEditLandTextSize * mTextScale);
        	for (Button b : mLandDigitButtons) {
        		b.setTextSize(mLandDigitTextSize * mTextScale);
        	}
        	for (Button b : mLandOperatorButtons) {
        		b.setTextSize(mLandOperatorTextSize * mTextScale);
        	}
        	mButtonChangeMode.setTextSize(mLandDigitTextSize * mTextScale);
        }
        Log.d(TAG, String.format("mLand, scale, density: %s, %s, %s",mEditLandTextSize,mTextScale, getResources().getDisplayMetrics().density));
        // Stored in the application's shared bundle under textSizeScale before the display
        // restyles its text for the orientation.
        CalculatorApplication.getDefault().getBundle().putFloat("textSizeScale", mTextScale);
        mDisplay.setTextStyle(isPortrait);
	}
	
    private BroadcastReceiver mReceiver = new BroadcastReceiver(){
        public void onReceive(Context context,Intent intent){
        	if(intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)){
        		// Refreshes the mode label in the new language.
        		setModeText();
    			// This saves the history and angle mode, passes the error text captured at the last
    			// resume together with the current one, saves, then rebuilds Logic on the reloaded
    			// history.
    			mPersist.save();
    			mLogic.saveRadianState();
    			mPersist.reload(mLastError, getString(R.string.error));
    			mPersist.save();
    			mHistory = mPersist.getHistory();
    			mLogic = new Logic(Calculator.this, mHistory, mDisplay, (Button) findViewById(R.id.equal));
    			mListener.setHandler(mLogic);
    			mLogic.onClear();
        	}else if("com.lenovo.calculator.size_change".equals(intent.getAction())) {
        		// A size change reruns the sizing in the same order as init. The icon is redrawn
        		// 200 ms later because drawModeImge reads the edit display's height, which
        		// setHeight's new layout parameters change only after the next layout pass.
        		boolean isPortrait = mOrientation == Configuration.ORIENTATION_PORTRAIT;
    	        updateTextSize(isPortrait);
    	        setHeight();
    	        mDisplay.updateHistoryStyleForcedly();
    	        new Handler().postDelayed(new Runnable(){
    	            public void run() {
    	            final int resId0 = isPortrait ? 0 : R.drawable.deg;
    	    		final int resId1 = isPortrait ? 0 : R.drawable.rad;
    	    		drawModeImge(resId0, resId1);
    	              }
    	        }, 200);
    	        mListener.calculatorTempResult();   		
        	}
        }
    };

	public static boolean isKitKatOrLater() {
		// True for API levels above JELLY_BEAN_MR2, that is 19 and later.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/**
	 * Does nothing when accessibility is off; otherwise sends a hover-enter event carrying the
	 * text, so accessibility services receive it as an announcement.
	 */
	public static void sendAccessibility(Context context, CharSequence text) {
		AccessibilityManager manager = (AccessibilityManager) context
				.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (!manager.isEnabled())
			return;
		AccessibilityEvent event = AccessibilityEvent
				.obtain(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
		event.getText().add(text);
		manager.sendAccessibilityEvent(event);
	}

	/**
	 * Looks the status-icon method up on Window by name at run time. Where Window has no such
	 * method, the exception is printed and the status bar is left as it is.
	 */
	public void setDarkStatusIcon(boolean bDark) {
		try {
			@SuppressWarnings("rawtypes")
			Class clazz = Class.forName("android.view.Window");
			@SuppressWarnings("unchecked")
			Method method = clazz.getMethod("romUI_setDarkStatusIcon",
					boolean.class);
			method.invoke(getWindow(), bDark);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * A device counts as a tablet only when a system property, empty by default, contains "tablet"
     * in any letter case.
     */
    public static boolean isPadDevices() {
        boolean isTablet = false;
        String sDevice_type = SystemProperties.get("ro.lenovo.device", "");
        if (!TextUtils.isEmpty(sDevice_type) && sDevice_type.toLowerCase().contains("tablet")) {
            isTablet = true;
        }
        return isTablet;
    }
	
    /**
     * Returns the default display's size in pixels from its metrics, or 0x0 when there is no such
     * display; updateTextSize then keeps its scale.
     */
    public static Point getPhysicalScreenSize(Context context) {
        Point p = new Point();
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

        Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);

        DisplayMetrics met = new DisplayMetrics();
        if (display != null) {
            display.getMetrics(met);
            p.x = met.widthPixels;
            p.y = met.heightPixels;
        }
        return p;
    }
	
    /**
     * Shrinks the window to a fraction of the display picked by the current orientation; a
     * 1600x2560 portrait display gives a 1376x1792 window.
     */
    private void setPadNotFullScreen() {
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        float scaleWidth = isPortrait ? SCALE_PORT_WIDTH : SCALE_LAND_WIDTH;
        float scaleHeight = isPortrait ? SCALE_PORT_HEIGHT : SCALE_LAND_HEIGHT;
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        WindowManager.LayoutParams p = getWindow().getAttributes();

        int width = (int) (outMetrics.widthPixels * scaleWidth);
        int height = (int) (outMetrics.heightPixels * scaleHeight);

        p.height = height;
        p.width = width;
        getWindow().alwaysReadCloseOnTouchAttr();
        getWindow().setAttributes(p);
    }

    @Override
    public void onSwipeDelete() {
        // Reuses the portrait delete button's click handling, so a swipe deletes exactly as a tap
        // on that button would.
        findViewById(R.id.del).performClick();
    }
}
