/*
 * Shows a long list of records as swipeable pages while keeping at most three page views alive and
 * reusing them as the reader moves. Touches go from onTouch to the GestureDetector, whose fling
 * and scroll callbacks feed turnPage; it picks turnPageNext or turnPagePre by horizontal distance,
 * and those animate the flipper before moveDataCursor reloads the child that becomes a neighbour
 * of the new page. Page p is kept in child p % childCount, and both moveDataCursor and switchPage
 * rely on that. init must run first, since it sets the adapter, computes pageCount and adds the
 * children.
 */
package cn.meltavo.mveker.comp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

public class TurnPagesFlipper extends ViewFlipper implements GestureDetector.OnGestureListener,
		View.OnTouchListener, Handler.Callback {

	/**
	 * Page numbers given to the before and after callbacks are a zero-based index plus one;
	 * onRemovePage fires just before a child view is reloaded with another page.
	 */
	public interface OnPageChangeListener {
		public void onBeforePageChange(int desIndex);

		public void onRemovePage(ZakerPageView pageView);

		public void onAfterPageChange(int desIndex);

		public void onAnimationStart(ZakerPageView pageView);
		
		public void onAnimationEnd(ZakerPageView pageView);
	}

	private static final String TAG = "TurnPagesView";
	/**
	 * Static, so setMoveMinDistance on any instance changes the swipe threshold of every flipper.
	 */
	public static float MOVE_MIN_DISTANCE = 50;

	private ZakerPageView.PageAdapter adapter;
	private OnPageChangeListener onPageChangeListener;

	/**
	 * These defaults are replaced by setDataParams, unless pageSize or the record count is zero.
	 */
	private int pageCount = 3;
	private int recordCount = 18;
	public int pageSize = 6;
	private int curPageIndex = 0;

	/**
	 * Read only while the animation fields below are initialised, so a later setDuration changes
	 * what getDuration returns but not the animations already built.
	 */
	private int duration = 300;
	/**
	 * Cleared after each turn and by switchPage, and set again on a single tap; while it is false,
	 * onScroll turns no pages.
	 */
	private boolean canScroll = true;
	private boolean isTurnRight = false;
	/**
	 * True from the start to the end of an incoming or bound animation, since the outgoing
	 * animations carry no listener; fling, scroll and switchPage do nothing while it is set.
	 */
	private boolean turnPaging = false;
	
	private FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

	/**
	 * Must stay above the animation fields: field initialisers run in source order, so the getters
	 * would otherwise attach a null listener.
	 */
	private Animation.AnimationListener turnPageAnimLst = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			turnPaging = false;
			// Only the two incoming animations are reported, so bound bounces toggle turnPaging
			// without telling the listener.
			if ((inFromLeft.equals(animation)||inFromRight.equals(animation)) 
					&& onPageChangeListener != null)
				onPageChangeListener
						.onAnimationEnd((ZakerPageView) getCurrentView());
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
			turnPaging = true;
			if ((inFromLeft.equals(animation)||inFromRight.equals(animation)) 
					&& onPageChangeListener != null)
				onPageChangeListener
						.onAnimationStart((ZakerPageView) getCurrentView());
		}
	};
	

	private Animation inFromLeft = getInFromLeftAnimation();
	private Animation inFromRight = getInFromRightAnimation();

	private Animation outtoLeft = getOutToLeftAnimation();
	private Animation outtoRight = getOutToRightAnimation();
	private Animation leftBound = getLeftBoundAnimation();
	private Animation rightBound = getRightBoundAnimation();

	private GestureDetector mGestureDetector;

	private Handler handler;

	public TurnPagesFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		// onDown returns false, so the detector leaves the down event unhandled; being
		// long-clickable makes the view's own touch handling claim it, so later move and up events
		// keep reaching onTouch.
		this.setLongClickable(true);
		mGestureDetector = new GestureDetector(this);
		this.setOnTouchListener(this);
		handler = new Handler(this);
	}

	public boolean isTurnRight() {
		return isTurnRight;
	}

	public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
		this.onPageChangeListener = onPageChangeListener;
	}

	public void setMoveMinDistance(float distance) {
		MOVE_MIN_DISTANCE = distance;
	}

	public GestureDetector getmGestureDetector() {
		return mGestureDetector;
	}

	public void init(ZakerPageView.PageAdapter adapter) {
		// 没有适配器时抛出异常
		if (adapter == null)  throw new RuntimeException("初始化失败！");

		this.adapter = adapter;
		pageSize = adapter.getPageSize();
		setDataParams();

		// 加入三张页
		for (int i = 0; i < pageCount && i < 3; i++) {
			addPage(i); 
		}
	}  
 
	public void setDataParams() {
		recordCount = adapter.getRecordCount();
		// Ceiling division: 18 records at 6 per page give 3 pages, and 19 give 3 + 1 = 4.
		if (pageSize != 0 && recordCount != 0) {
			int i = recordCount / pageSize;
			pageCount = i + (recordCount % pageSize > 0 ? 1 : 0);
		}
	}

	/**
	 * Pixel offsets repeated once in reverse, so the whole flipper slides 100 px and back as a
	 * bounce at the first page; the right bound does the same leftwards at the last page.
	 */
	private Animation getLeftBoundAnimation() {
		Animation leftBound = new TranslateAnimation(0, 100f, 0.0f, 0.0f);
		leftBound.setDuration(duration);
		leftBound.setRepeatMode(Animation.REVERSE);
		leftBound.setRepeatCount(1);
		leftBound.setAnimationListener(turnPageAnimLst);
		return leftBound;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	private Animation getRightBoundAnimation() {
		Animation rightBound = new TranslateAnimation(0, -100f, 0, 0);
		rightBound.setDuration(duration);
		rightBound.setRepeatMode(Animation.REVERSE);
		rightBound.setRepeatCount(1);
		rightBound.setAnimationListener(turnPageAnimLst);
		return rightBound;
	}

	protected Animation getInFromRightAnimation() {
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, +1.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		inFromRight.setDuration(duration);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		inFromRight.setAnimationListener(turnPageAnimLst);
		return inFromRight;
	}

	protected Animation getOutToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		outtoLeft.setDuration(duration);
		outtoLeft.setInterpolator(new AccelerateInterpolator());

		return outtoLeft;
	}

	protected Animation getInFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		inFromLeft.setDuration(duration);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		inFromLeft.setAnimationListener(turnPageAnimLst);
		return inFromLeft;
	}

	protected Animation getOutToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				+1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		outtoRight.setDuration(duration);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if(!turnPaging){
			turnPage(e1.getX(), e2.getX());
		}
		return true;
	}
	
	/**
	 * A leftward swipe moves forward. With MOVE_MIN_DISTANCE at 50, going from 300 to 220 is 80
	 * and calls turnPageNext, while 300 to 270 turns nothing and returns false.
	 */
	public boolean turnPage(float x1, float x2){
		boolean turned = true;
		if (x1 - x2 > MOVE_MIN_DISTANCE) {
			turnPageNext();
		} else if (x2 - x1 > MOVE_MIN_DISTANCE) {
			turnPagePre();
		}else
			turned = false;
		return turned;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Scroll-driven turns are skipped on the first and last page, so there only a fling
		// reaches the bound animation.
		if (curPageIndex != pageCount - 1 && curPageIndex != 0){
			if (canScroll && !turnPaging) {
				turnPage(e1.getX(), e2.getX());
			}
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Re-enables scroll turning, then hands the tap to the shown page so its contents can
		// react.
		canScroll = true;
		if (getCurrentView() != null)
			return getCurrentView().dispatchTouchEvent(e);
		else
			return false;
	}

	private void addPage(int i) {
		ZakerPageView zpv = new ZakerPageView(getContext(), i);
		zpv.init(adapter, adapter.getRowStylesInPage(i));
		// pages are appended in page order, with no index
		addView(zpv, new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	public ZakerPageView.PageAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Runs after the flipper has moved but before curPageIndex changes, and keeps the children
	 * holding the pages from curPageIndex-1 to curPageIndex+1 of the new position.
	 */
	private void moveDataCursor() {

		if(null!=onPageChangeListener){
			onPageChangeListener.onBeforePageChange(curPageIndex +1);
		}
		
		if (isTurnRight) {

			// Going forward from page c, page c+2 replaces page c-1 in child (c+2) % count. With
			// three children at page 1, child 0 drops page 0 and loads page 3. At page 0 pages 0
			// to 2 are already loaded, and c < pageCount-2 keeps c+2 in range.
			if (curPageIndex > 0 && curPageIndex < pageCount - 2) {
				
				int rushIndex = curPageIndex + 2;
				int index = rushIndex % getChildCount();
				ZakerPageView zpv = ((ZakerPageView) getChildAt(index));

				if(null!=onPageChangeListener){
					onPageChangeListener.onRemovePage(zpv);
				}
				
				zpv.refrushChilds(rushIndex);
			}

			curPageIndex++;
		} else {
			// Mirror case: moving back from c loads c-2 into the child that held c+1. At page 1
			// page 0 is already loaded, and at the last page the children already hold the last
			// three pages.
			if(curPageIndex > 1 && curPageIndex < pageCount -1){
				int rushIndex = curPageIndex - 2;
				int index = rushIndex % getChildCount();
				ZakerPageView zpv = ((ZakerPageView) getChildAt(index));

				if(null!=onPageChangeListener){
					onPageChangeListener.onRemovePage(zpv);
				}
				
				zpv.refrushChilds(rushIndex);
			}
			
			curPageIndex--;
		}

		if(null!=onPageChangeListener){
			onPageChangeListener.onAfterPageChange(curPageIndex + 1);
		}
	}

	public int getCurPageIndex() {
		return curPageIndex;
	}

	public int getPageCount() {
		return pageCount;
	}

	/**
	 * Jumps straight to desIndex and reloads the whole pool around it. An index past the end is
	 * clamped to the last page.
	 */
	public void switchPage(int desIndex, boolean playAnim) {
		if (!turnPaging) {
			if (desIndex >= pageCount) {
				desIndex = pageCount - 1;
			}
			if (desIndex != curPageIndex) {
				if (playAnim) {
					// 动画切换页面
					boolean turnPrevious = curPageIndex > desIndex ? true:false;
					if (turnPrevious) {
						this.setInAnimation(inFromLeft);
						this.setOutAnimation(outtoRight);
						this.isTurnRight = false;
						showPrevious();
					} else {
						this.setInAnimation(inFromRight);
						this.setOutAnimation(outtoLeft);
						this.isTurnRight = true;
						showNext();
					}
				}
				// 填充后台页
				int rushIndex = desIndex - 1;
				int index;
				if(rushIndex<0)rushIndex = 0;
				
				if(null!=onPageChangeListener){
					onPageChangeListener.onBeforePageChange(rushIndex +1);
				}
				
				// With 10 pages and three children, desIndex 5 loads pages 4, 5 and 6 into
				// children 1, 2 and 0; desIndex 9 starts at 8, steps back to 7 and fills the pool
				// with pages 7, 8 and 9.
				if (desIndex == pageCount - 1 && rushIndex > 0) rushIndex--;
				int count = getChildCount();
				// Stops when pages run out, so a short book reloads only the pages that exist.
				for (int i = 0; i < getChildCount() && rushIndex < pageCount; i++, rushIndex++) {
					index = rushIndex % count;
					ZakerPageView zpv = ((ZakerPageView) getChildAt(index));
					
					if(null!=onPageChangeListener){
						onPageChangeListener.onRemovePage(zpv);
					}
					
					zpv.refrushChilds(rushIndex);
					int slot = desIndex % count;
				}  
				// 设置当前显示的项
				this.setDisplayedChild(desIndex % count);
				// Updated after the reload, so later turns compute neighbour slots from the new
				// page.
				curPageIndex = desIndex;
				
				canScroll = false;//初始化屏蔽滚动
				
				if(null!=onPageChangeListener){
					onPageChangeListener.onAfterPageChange(curPageIndex + 1);
				}
			}
		}
	}
  
	/**
	 * Changes only the counter: the children and the displayed child stay as they are.
	 */
	public void setCurPageIndex(int curPageIndex) {
		this.curPageIndex = curPageIndex;
	}
 
	/**
	 * Reaches only children already added by init.
	 */
	public void setLineLayoutPadding(int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			ZakerPageView child = (ZakerPageView) getChildAt(i);
			child.setLineLayoutPadding(left, top, right, bottom);
		}
	}

	/**
	 * 设置是否显示所有内容（不按页面模式显示）
	 * 
	 * @param showAllLines
	 */
	public void setShowAllLines(boolean showAllLines) {
		for (int i = 0; i < getChildCount(); i++) {
			ZakerPageView child = (ZakerPageView) getChildAt(i);
			child.setShowAllLines(showAllLines);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	public void turnPageNext() {
		if (curPageIndex == pageCount - 1) {
			startAnimation(rightBound);
		} else {
			this.setInAnimation(inFromRight);
			this.setOutAnimation(outtoLeft);
			showNext();
			// Must be set before moveDataCursor, which reads it to decide which neighbour to
			// reload.
			this.isTurnRight = true;
			this.canScroll = false;
			moveDataCursor();
		}
	}

	public void turnPagePre() {
		if (curPageIndex == 0) {
			startAnimation(leftBound);
		} else {
			this.setInAnimation(inFromLeft);
			this.setOutAnimation(outtoRight);
			showPrevious();
			this.isTurnRight = false;
			this.canScroll = false;
			moveDataCursor();
		}
	}

	public void setOnPageLayoutFinishedListener(
			ZakerPageView.OnPageLayoutFinishedListener ls) {
		for (int i = 0; i < getChildCount(); i++) {
			ZakerPageView child = (ZakerPageView) getChildAt(i);
			child.setOnPageLayoutFinishedListener(ls);
		}
	}

	/**
	 * Returning false lets any message sent to handler fall through to the Handler's own
	 * handleMessage.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		return false;
	}

}
