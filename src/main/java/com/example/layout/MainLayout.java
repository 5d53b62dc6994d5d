/*
 * A horizontal LinearLayout that slides its second child (the content) to the right to reveal its
 * first child (the menu). The slide starts either from toggleMenu or from a drag on the content.
 * Each slide starts a Scroller with an ease-out curve. A Handler then runs MenuRunnable every 10
 * ms, moving the content by the change in the scroller's x until the scroll ends. On completion
 * the state moves from SHOWING or HIDING to SHOWN or HIDDEN, and the list of the fragment given to
 * setFragment gets its touch and item-click handling swapped. setFragment and setActivity must
 * therefore be called before any slide finishes.
 */
package com.example.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Scroller;

import com.example.db.DatabaseImp;
import com.example.fragment.FragmentDeviceManage;
import com.example.fragment.FragmentHelp;
import com.example.fragment.FragmentHistory;
import com.example.fragment.FragmentUserManage;
import com.example.manage.ClientDeviceManageActivity;
import com.example.manage.ManagePendingKeyActivity;
import com.example.model.Client;
import com.example.model.Device;
import com.example.setting.DeviceMainActivity;
import com.example.util.MenuState;

import java.util.ArrayList;
import java.util.LinkedList;

public class MainLayout extends LinearLayout{
	/**
	 * ms to wait before querying scroller again
	 */
	private static final int QUERY_INTERVAL = 10;
	/**
	 * Scroller duration
	 */
	private static final int SLIDING_DURATION = 150;
	/**
	 * Right margin of menu
	 */
	private static int menuRightMargin = 150;
	
	Activity activity;
	
	Fragment fragment;
	
	/**
	 * Current state of sliding menu
	 */
	public MenuState currentMenuState = MenuState.HIDDEN;

	public View content;
	
	public View menu;
	
	/**
	 * The field initializer can call getContext() because it runs after the superclass constructor
	 * has stored the context. Only the x axis is ever scrolled.
	 */
	public Scroller menuScroller = new Scroller(getContext(), new EaseOutInterpolator());
	
	/**
	 * Posted after QUERY_INTERVAL ms; it reposts itself through adjustContentPosition for as long
	 * as the scroller is running.
	 */
	public Runnable menuRunnable = new MenuRunnable();
	
	public Handler menuHandler = new Handler();
	
	/**
	 * Raw screen x of the previous touch event, so the content's own movement does not distort the
	 * next difference.
	 */
	public int prevX = 0;
	
	public boolean isDragging = false;
	
	/**
	 * Set once a single move step exceeds 4 px; reset on each ACTION_DOWN.
	 */
	public boolean isDragged = false;
	
	/**
	 * The last clamped move step; ACTION_UP uses its sign to decide whether to finish opening or
	 * closing.
	 */
	public int lastDiffX = 0;
	
	/**
	 * the x offset of content only
	 */
	public int contentXOffset;
	
	/**
	 * width of this layout
	 */
	public int mainLayoutWidth;
	
	public MainLayout(Context context) {
		super(context);
	}
	
	public MainLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public Fragment getFragment() {
		return fragment;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mainLayoutWidth = MeasureSpec.getSize(widthMeasureSpec);
        menuRightMargin = mainLayoutWidth * 20 / 100;
    }
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Child 0 must be the menu and child 1 the content. The menu starts GONE to match the
		// initial HIDDEN state.
		menu = getChildAt(0);
        content = getChildAt(1);
        content.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onContentTouch(v, event);
			}
		});
        
		menu.setVisibility(View.GONE);
	}
	
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Change height and width only if changed is true
        if (changed){
        	LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams) content.getLayoutParams();
            contentLayoutParams.height = getHeight();
            contentLayoutParams.width = getWidth();
            
            LinearLayout.LayoutParams menuLayoutParams = (LinearLayout.LayoutParams) menu.getLayoutParams();
            menuLayoutParams.height = getHeight();
            menuLayoutParams.width = getWidth() - menuRightMargin;
        }
        
        // The content is laid out shifted by contentXOffset: an offset of 864 with l=0 and r=1080
        // places it from 864 to 1944.
        menu.layout(l, t, r - menuRightMargin, b);
        // to achieve the slide animation
        // when the menu is hidden, x is always left
        // when menu is shown, x is always right
        content.layout(contentXOffset + l, 
        		t, contentXOffset + r, 
        		b);
    }
	
	public void toggleMenu() {
		// Toggle only when the current state is stable
		if (currentMenuState == MenuState.HIDING ||
				currentMenuState == MenuState.SHOWING)
			return;
		
		switch (currentMenuState) {
			case HIDDEN:
				currentMenuState = MenuState.SHOWING;
				menu.setVisibility(View.VISIBLE);
				// Start the scrolling animation
				menuScroller.startScroll(
						0, 0, 
						// the delta here should be the width of menu
						menu.getLayoutParams().width, 0, 
						SLIDING_DURATION);
				break;
			case SHOWN:
				currentMenuState = MenuState.HIDING;
				menuScroller.startScroll(
						// x offset is now at the right edge of menu
						contentXOffset, 0, 
						// we need to move back to the left
						-contentXOffset, 0, 
						SLIDING_DURATION);
				break;
			default:
				break;
		}
		
		// Start to query the scroller asynchronously
		menuHandler.postDelayed(menuRunnable, QUERY_INTERVAL);
		invalidate();
	}
	
	/**
	 * Used to query the menu scroller and adjust the content x offset accordingly
	 * 
	 * @param pRepost true while the scroller is still running
	 */
	private void adjustContentPosition(boolean pRepost) {
		// The current x comes from the computeScrollOffset call in MenuRunnable. The content
		// shifts only by the difference: an offset of 300 and a current x of 420 move it 120 px.
		int scrollerXOffset = menuScroller.getCurrX();
        // offsetLeftAndRight is more efficient than layout again
        content.offsetLeftAndRight(scrollerXOffset - contentXOffset);
        contentXOffset = scrollerXOffset;
        invalidate();
        
        // pRepost is false once computeScrollOffset reports the scroll finished; that ends polling
        // and settles the state.
        if (pRepost)
        	menuHandler.postDelayed(menuRunnable, QUERY_INTERVAL);
        else 
        	onMenuSlidingComplete();
	}
	
	/**
	 * Triggered when menu has completed its sliding animation
	 */
	private void onMenuSlidingComplete() {
		
		// The fragment is matched by its simple class name. For any other fragment lv stays null,
		// so the state still settles but no listener changes.
		String fragmentName = this.fragment.getClass().getSimpleName();
		
		ListView lv = null;
		
		if (fragmentName.equals("FragmentDeviceManage")){
			lv = ((FragmentDeviceManage)this.getFragment()).getListView();
		} else if (fragmentName.equals("FragmentUserManage")){
			lv = ((FragmentUserManage)this.getFragment()).getListView();
		} else if (fragmentName.equals("FragmentHistory")){
			lv = ((FragmentHistory)this.getFragment()).getListView();
		} else if (fragmentName.equals("FragmentHelp")){
			lv = ((FragmentHelp)this.getFragment()).getListView();
		}
		
		switch (currentMenuState) {
		// Menu has finished hiding: restore the list's item click handling
		case HIDING:
			currentMenuState = MenuState.HIDDEN;
			menu.setVisibility(View.GONE);
			Log.e("Test", "MenuState Hidden");
			
			if (lv == null) {
				return;
			}
			
			// Removes the touch listener installed while the menu was shown.
			lv.setOnTouchListener(null);
			
			if (fragmentName.equals("FragmentDeviceManage")) {
				
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {


						// The clicked position indexes the device list directly. For an "anytime"
						// or "admin" key, status "active" opens DeviceMainActivity and any other
						// status opens ManagePendingKeyActivity with the key's sender. Other types
						// only close the database.
						LinkedList<Device> deviceList = ((FragmentDeviceManage)getFragment()).getDevices();
						Device deviceInfo = deviceList.get(position);

						SharedPreferences prefs = 
								activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
						// The stored username is the client email for key lookups; it defaults to
						// "" when absent.
						String client_email = prefs.getString("username", "");
						
						DatabaseImp databaseImp = new DatabaseImp(activity);

						databaseImp.open();
						// admin key or anytime key, pop up setting window directly
						if (deviceInfo.getType().equals("anytime") || deviceInfo.getType().equals("admin"))
						{
							// active key, go to setting page
							if (databaseImp.retrieveKeyStatus(deviceInfo.getId(), client_email).equals("active")) {
								// go to setting page
								Intent myIntent = new Intent(
										view.getContext(), 
										DeviceMainActivity.class);

								myIntent.putExtra("BLE_DEVICE_NAME", deviceInfo.getName());
								myIntent.putExtra("BLE_DEVICE_ID", deviceInfo.getId());
								myIntent.putExtra("FRAGMENT_NAME", "FragmentDeviceManage");
								
								// The database is closed before the new activity starts and this
								// one finishes.
								databaseImp.close();
								activity.startActivity(myIntent);
								getFragment().onDestroy();
								activity.finish();
							// pending list key, go to change key status page
							} else { 
								Intent myIntent = new Intent(
										view.getContext(), 
										ManagePendingKeyActivity.class);
								myIntent.putExtra("BLE_DEVICE_NAME", deviceInfo.getName());
								myIntent.putExtra("BLE_DEVICE_ID", deviceInfo.getId());
								myIntent.putExtra("BLE_DEVICE_TYPE", deviceInfo.getType());
								myIntent.putExtra("BLE_DEVICE_FROM", 
										databaseImp.retrieveKeySender(deviceInfo.getId(), client_email));
								
								databaseImp.close();
								myIntent.putExtra("FRAGMENT_NAME", "FragmentDeviceManage");
								
								activity.startActivity(myIntent);
								getFragment().onDestroy();
								activity.finish();
							}

						} else {
							databaseImp.close();
						}


					}
				});
			} else if (fragmentName.equals("FragmentUserManage")) {
				
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						
						ArrayList<Client> clientList = ((FragmentUserManage)getFragment()).getClients();
						// Rows are offset by one against the client list, so position 1 maps to
						// index 0.
						Client client = clientList.get(position-1);
						
						Intent intent = new Intent(activity, ClientDeviceManageActivity.class);
						intent.putExtra("CLIENT_EMAIL", client.getEmail());
						intent.putExtra("FRAGMENT_NAME", "FragmentUserManage");
						activity.startActivity(intent);
						activity.finish();
						
					}
				});
			}
			break;
		
		case SHOWING:
			currentMenuState = MenuState.SHOWN;
			Log.e("Test", "MenuState not Hidden");
			
			if (lv == null) {
				return;
			}
			
			// While the menu is shown, item clicks are removed and list touches go to
			// onContentTouch, so a drag on the list can close the menu.
			lv.setOnItemClickListener(null);
			lv.setFocusable(false);
			lv.setFocusableInTouchMode(false);
			lv.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return onContentTouch(v, event);
				}
			});
			
		default:
			break;
		}
	}
	
	public boolean isMenuShown() {
		return currentMenuState == MenuState.SHOWN;
	}
	
	public boolean onContentTouch(View v, MotionEvent event) {
		if (currentMenuState == MenuState.HIDING ||
				currentMenuState == MenuState.SHOWING) {
			// Returning false during an animation leaves the event unhandled, so touches cannot
			// disturb a running slide.
			return false;
		}
		
		int currX = (int) event.getRawX();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isDragged = false;
				// while the menu is hidden, only touches near the left edge start a drag
				if (currX > 100 && currentMenuState == MenuState.HIDDEN)
					break;
				prevX = currX;
				lastDiffX = 0;
				return true;
				
			case MotionEvent.ACTION_MOVE:
				if (!isDragging) {
					isDragging = true;
					menu.setVisibility(View.VISIBLE);
				}
				
				int diffX = currX - prevX;
				if (diffX > 4) {
					isDragged = true;
				}
				// If the step would pass the left edge, it is cut to land exactly on 0. Past the
				// right limit, diffX is set to the limit itself, which the next check skips: with
				// width 1080 and margin 216, an offset of 850 plus a step of 30 leaves the content
				// at 850 for that event.
				if (contentXOffset + diffX <= 0) 
					diffX = -contentXOffset;
				else if (contentXOffset + diffX > mainLayoutWidth - menuRightMargin) { 
					diffX = mainLayoutWidth - menuRightMargin;
					Log.i("ACTION_MOVE", "diffX: " + diffX);
				}
				
				if (diffX != mainLayoutWidth - menuRightMargin) {
					content.offsetLeftAndRight(diffX);
					contentXOffset += diffX;
				}
				invalidate();
				prevX = currX;
				lastDiffX = diffX;
				return true;
				
			case MotionEvent.ACTION_UP:
				// For a shown menu, a last step under 2 px, including any leftward step, closes
				// it. The exception is a dragged gesture whose last step was 0, which just ends
				// the drag with no scroll. A last step of 1 is then replaced by the opening scroll
				// below.
				if (currentMenuState != MenuState.HIDDEN && lastDiffX < 2) {
					if (isDragged) 
						Log.i("Dragged", "is Dragged");
					else
						Log.i("Dragged", "not Dragged");

					if (lastDiffX == 0 && isDragged == true) {
						isDragging = false;
						return true;
					}

					currentMenuState = MenuState.HIDING;
					menuScroller.startScroll(contentXOffset, 0, -contentXOffset, 0, SLIDING_DURATION);
					Log.e("Test", "lastDiffX: " + lastDiffX);
				}
				
				
				
				// A rightward last step finishes opening from wherever the content is: an offset
				// of 500 with a menu width of 864 scrolls 364 px. A leftward step closes it.
				if (lastDiffX > 0) {
					currentMenuState = MenuState.SHOWING;
					menuScroller.startScroll( 
							contentXOffset, 0, 
							menu.getLayoutParams().width - contentXOffset, 0, 
							SLIDING_DURATION);
				}
				else if (lastDiffX < 0) {
					currentMenuState = MenuState.HIDING;
					menuScroller.startScroll(contentXOffset, 0, -contentXOffset, 0, SLIDING_DURATION);
				}
			        
			    // Polling starts on every ACTION_UP path except the early return above.
			    menuHandler.postDelayed(menuRunnable, QUERY_INTERVAL);
			    invalidate();
				
				// Drag state is cleared so the next gesture starts fresh.
				isDragging = false;
				prevX = 0;
				lastDiffX = 0;

				return true;
		}
		return false;
	}
	
	/* Quintic ease-out curve: starts fast and slows down towards the end */
	protected class EaseOutInterpolator implements Interpolator {
		public float getInterpolation(float t) {
			// Quintic ease-out: t=0.5 gives 1 - 0.03125 = 0.96875, so almost all the distance is
			// covered in the first half of the 150 ms.
			return (float) (Math.pow(t-1, 5)  + 1);
		}
	}
	
	protected class MenuRunnable implements Runnable {
		@Override
		public void run() {
			// computeScrollOffset advances the scroller and returns false once the scroll has
			// ended; that result chooses between reposting and completing the slide.
			boolean isScrolling = menuScroller.computeScrollOffset();
			adjustContentPosition(isScrolling);
		}
	}
}
