/*
 * Lets a finger dragged down the check box column of a ListView check or uncheck many rows in one
 * gesture, working with UnprotectListActivity. The press records a start row and the state the
 * activity reports for it. Every move that leaves the current row's bounds writes that state to
 * the row left behind and to any rows jumped over, and the lift writes it to the final row.
 * Touches outside the column are left to the list, but a move there during a column gesture is
 * rewritten as a cancel. Scroll state callbacks are needed too, because a press during a fling
 * starts no drag.
 */
package com.almero.app.multitasking.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.almero.app.multitasking.R;
import com.almero.app.multitasking.activity.UnprotectListActivity;
import com.almero.app.multitasking.ui.ProtectInfoAdapter;

public class SetUnprotectMultiCheckListener implements View.OnTouchListener, AbsListView.OnScrollListener {

	private static final String TAG = "SetUnprotectMultiCheckListener";
	
	private ListView mListView = null;
	
	private Context mContext = null;
	
	private ProtectInfoAdapter mAdapter = null;
	
	/**
	 * Becomes true on a press in the column when the list is not flinging; a lift or a move left
	 * of the column clears it, and moves check rows only while it is true.
	 */
	private boolean mDragable;
	
	/**
	 * Cleared by any event in the column and restored only by ACTION_UP; while it is false, moves
	 * left of the column are turned into ACTION_CANCEL.
	 */
	private boolean mScrollable;
	
	private int mStartItemPosition;
	
	/**
	 * Adapter position of the row under the drag; it receives mCheckState when the finger leaves
	 * it or lifts.
	 */
	private int mItemPositionToCheck;
	
	private int mFirstVisiblePosition;
	
	private int mListViewScrollRange;
	
	private int mLayoutDividerSize;

	/**
	 * Current row's top and bottom, each pushed out by the divider size; only setBorder writes
	 * them.
	 */
	private int mBorderTop;

	private int mBorderBottom;
	
	private OUT_OF_BORDER_DIRECTION mDirection;
	
	private Resources mResources;
	
	private UnprotectListActivity mUnprotectListActivity = null;
	
	/**
	 * Taken from the activity at the press and written unchanged to each row the drag passes.
	 */
	private boolean mCheckState = true;
	
	/**
	 * True only during a fling, as reported by onScrollStateChanged.
	 */
	private boolean mIsScrolling;
	
	private enum OUT_OF_BORDER_DIRECTION{
		UP, DOWN
	}
	
	public SetUnprotectMultiCheckListener(Context context, ListView listView, UnprotectListActivity appSetupActivity) {
		
		mContext = context;
		
		mListView = listView;
		
		mUnprotectListActivity = appSetupActivity;

		mScrollable = true;
		
		mIsScrolling = false;
		
		mDragable = false;
		
		mResources = mContext.getResources();
		
		mLayoutDividerSize = (int)mResources.getDimension(R.dimen.listview_divider_size);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		int checkBoxWidth = (int)mResources.getDimension(R.dimen.listview_checkbox_width);
		
		int deviceWidth = mResources.getDisplayMetrics().widthPixels;

		// Touches to the right of this x coordinate fall on the check box column
		mListViewScrollRange = (deviceWidth - checkBoxWidth);

		if(event.getX() > mListViewScrollRange) {

			mScrollable = false;

			switch(event.getAction()) {

				case MotionEvent.ACTION_DOWN:
				{
					if(!mIsScrolling)
						mDragable = true;

					int startYPosition = (int) event.getY();

					// A -1 result means the press is below the last row; x 0 is used since only
					// the row counts.
					mStartItemPosition = mListView.pointToPosition(0, startYPosition);

					if(mStartItemPosition != -1) {

						mFirstVisiblePosition = mListView.getFirstVisiblePosition();

						if(mFirstVisiblePosition != AbsListView.INVALID_POSITION) {

							// Child index is adapter position minus first visible position, so 15
							// with 13 first visible is child 2.
							View view = mListView.getChildAt(mStartItemPosition - mFirstVisiblePosition);

							if(view != null) {

								setBorder(view);

								view.setPressed(true);
								view.playSoundEffect(SoundEffectConstants.CLICK);

								if(null != mUnprotectListActivity)
									mCheckState = mUnprotectListActivity.getItemCheckedState(mStartItemPosition);

								mItemPositionToCheck = mStartItemPosition;
							}
						}
					}
				}
					break;

				case MotionEvent.ACTION_UP:
				{
					int upPosition = (int) event.getY();
					int curItemPosition = mListView.pointToPosition(0, upPosition);

					if(curItemPosition != -1) {
						
						if(null != mUnprotectListActivity)
						{
							// The row the drag ended on gets the state here; a lift outside any
							// row skips it.
							mUnprotectListActivity.setChecked(this.mItemPositionToCheck, this.mCheckState, true);
						}
					}
					else
					{
						mDragable = false;
						mScrollable = true;
						
						break;
					}
					
					mDragable = false;
					mScrollable = true;
				}
					break;

				case MotionEvent.ACTION_MOVE:
				{
					if(mDragable && mStartItemPosition != -1) {

						int curY = (int) event.getY();

						mFirstVisiblePosition = mListView.getFirstVisiblePosition();

						View pressedView = mListView.getChildAt(mItemPositionToCheck - mFirstVisiblePosition);

						boolean curCheckState = mUnprotectListActivity.getItemCheckedState(this.mItemPositionToCheck);
						
						// The finger has not left the current row yet, so no row changes but the
						// event is still consumed.
						if(isInBorder(curY)) {

							// mCheckState와 현재 ItemRow의 체크 여부(curCheckState)가 같으면 Item이 눌리는 상태이므로, 눌린 상태를 설정함
							if(curCheckState == mCheckState)
								pressedView.setPressed(true);

							break;
						}

						// Points the border at the row now under the finger for the next move;
						// with no row there, the border is kept.
						changeBorder(curY);

						if(null != mUnprotectListActivity)
						{
							mUnprotectListActivity.setChecked(this.mItemPositionToCheck, this.mCheckState, true);
						}
						
						int curItemPosition = mListView.pointToPosition(0, curY);

						if(curItemPosition != -1) {

							mDirection = getDirection(curItemPosition);
							boolean needNotify = true;
							if(null != mUnprotectListActivity)
							{
								if(mDirection == OUT_OF_BORDER_DIRECTION.DOWN) {

									// Covers rows skipped by a fast move, leaving out both ends:
									// moving from 2 to 5 sets 3 and 4, and row 5 waits until it is
									// left or the finger lifts.
									if(mItemPositionToCheck != curItemPosition - 1) {

										for(int i = mItemPositionToCheck + 1; i < curItemPosition; i++)
										{
											mUnprotectListActivity.setChecked(i, this.mCheckState, needNotify);
										}
									}
								} else {

									if(mItemPositionToCheck != curItemPosition + 1) {

										// Moving up from 8 to 5 sets rows 7 and 6.
										for(int i = mItemPositionToCheck - 1; i > curItemPosition; i--)
										{
											mUnprotectListActivity.setChecked(i, this.mCheckState, needNotify);
										}
									}
								}
							}
							
							mItemPositionToCheck = curItemPosition;
						}
					}
				}
					break;
			}

			return true;
		} else {

			switch(event.getAction()) {

				case MotionEvent.ACTION_DOWN:

					if(!mIsScrolling) {
						// Consuming the press keeps it from the list's own handler; during a
						// fling, returning false hands it to the list.
						return true;
					}

					break;

				case MotionEvent.ACTION_UP:
					mDragable = false;
					mScrollable = true;

					break;

				case MotionEvent.ACTION_MOVE:
					mDragable = false;
					
					if(null != mUnprotectListActivity)
						DMsg.v(TAG, "Range Over, MotionEvent.Action_Move");
					// This gesture passed through the column, so the list sees a cancel rather
					// than a scroll.
					if(!mScrollable)
						event.setAction(MotionEvent.ACTION_CANCEL);

					break;
			}
		}

		return false;
	}
	
	public OUT_OF_BORDER_DIRECTION getDirection(int curItemPosition) {

		// A zero difference yields UP, which makes the upward fill loop do nothing.
		return (curItemPosition - this.mItemPositionToCheck) > 0 ? OUT_OF_BORDER_DIRECTION.DOWN : OUT_OF_BORDER_DIRECTION.UP;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		switch(scrollState) {

			// Only a fling marks the list as scrolling; touch scrolling does not block a drag.
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mIsScrolling = false;
				break;

			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			default:
				mIsScrolling = true;
				break;
		}
	}

	/**
	 * Reflects a check change in the ListView's own checked state.
	 */
	public void onChangedCheckState(int nPos, boolean bChecked) {
		this.setItemChecked(nPos, bChecked);
	}
	
	protected void setItemChecked(int position, boolean value) {
		if(mListView != null)
			mListView.setItemChecked(position, value);
	}

	public boolean isInBorder(int curY) {
		// Strict bounds: with top 40, bottom 100 and divider 3, y from 38 to 102 is inside and 37
		// is not.
		return mBorderTop < curY && curY < mBorderBottom;
	}

	public void changeBorder(int y) {

		int itemPosition = mListView.pointToPosition(0, y);

		// Relies on the first visible position saved by the current move event.
		View view = mListView.getChildAt(itemPosition - mFirstVisiblePosition);

		if(view != null) {

			setBorder(view);
		}
	}

	public void setBorder(View view) {

		if(view != null) {

			int top = view.getTop();
			int bottom = view.getBottom();

			mBorderTop = top - mLayoutDividerSize;
			mBorderBottom = bottom + mLayoutDividerSize;
		}
	}
}
