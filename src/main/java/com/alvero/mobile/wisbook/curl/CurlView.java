/*
 * Shows a 3D page-turn in an OpenGL surface and drives it from real touches, synthesized touches
 * (doTouchDown, doTouchMove, doTouchUp) or a programmatic turn (beginCurling then doCurling). Each
 * pointer position is mapped by CurlRenderer into page coordinates, turned into a curl position,
 * direction and radius by updateCurlPos and setCurlPos, and applied to the mesh that startCurl
 * picked. On release, performActionUp decides whether the turn completes and sets an animation
 * path, which onDrawFrame advances frame by frame before handing back to the UI thread to wait for
 * a render and notify the CurlObserver. Flags read across threads sit in the volatile GLState, and
 * init must run before any other method because it creates the renderer and both meshes.
 */
package com.alvero.mobile.wisbook.curl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 书页翻转3D效果视图.
 * 
 */
public class CurlView extends GLSurfaceView implements View.OnTouchListener,
		CurlRenderer.Observer {

	/** 未翻转 **/
	public static final int CURL_TO_NONE = 0;

	/** 向左翻转 **/
	public static final int CURL_TO_LEFT = 1;

	/** 向右翻转 **/
	public static final int CURL_TO_RIGHT = 2;

	/** 左半部翻转 **/
	public static final int CURL_LEFT = 1;

	/** 右半部翻转 **/
	public static final int CURL_RIGHT = 2;

	/** 背面图 **/
	public static final int BMP_BACK = 0;

	/** 左半部 **/
	public static final int BMP_LEFT = 1;

	/** 右半部 **/
	public static final int BMP_RIGHT = 2;

	/** 显示一页 **/
	public static final int SHOW_ONE_PAGE = 1;

	/** 显示两页 **/
	public static final int SHOW_TWO_PAGES = 2;

	/**
	 * Full animation length in milliseconds; drag releases scale it by a factor between 0.4 and 1,
	 * while taps and programmatic turns keep it whole.
	 */
	private static final long DEFAULT_ANIM_TIME = 300L;

	/**
	 * 手指压页面的压力值.
	 */
	private static final float DEFAULT_PRESSURE = 0.7F;

	/**
	 * 判定单击的时间上限
	 */
	private static final int DOUBLE_TAP_TIMEOUT = 2 * ViewConfiguration.getDoubleTapTimeout();

	/** 显示的页数(只有1页及2页) */
	private int mViewMode = SHOW_ONE_PAGE;

	/** 当前翻页的状态(翻左页或者翻右页) */
	private int mCurlState = CURL_RIGHT;

	/** 动画开始时的位置 */
	private PointF mAnimationSource = new PointF();

	/** 当双击或fling时使用，动画结束位置点 */
	private PointF mAnimationTarget = new PointF();
	
	/**动画开始的时间*/
	private long mAnimationStartTime;

	/** 0 = doesn't curl, 1 = left, 2 = right */
	private int mCurlTarget = CURL_TO_NONE;
	
	/**动画完成的时间*/
	private long mAnimationTime = DEFAULT_ANIM_TIME;
	
	/**初始化标志*/
	private boolean mIsInitialized = false;
	/**是否正在显示中*/
	private boolean mIsShowing = false;
	
	/** 正在翻页时的标志 */
	private boolean mIsCurling = false;

	/**游览模式下touch状态标志*/
	private boolean mIsTouching = false;
	
	/** 游览模式下手指按下的 X 坐标 */
	private float mTouchingX = 0;
	
	/** 游览模式下手指按下的 y 坐标 */
	private float mTouchingY = 0;

	/**  游览模式下按下手指的时刻 */
	private long mTouchDownTime = 0;

	/**  游览时上次滑动页面的时间(开始滑动页面前不成立)  */
	private long mTouchMoveTime = 0;
	
	/** 判定单击的移动距离平方 */
	private int mTouchSlopSquare = 0;
	
	/** 是否使用NPOT写法纹理 */
	private boolean mIsSupportNPOT = false;
	/** 书籍页面序号 */
	private int mPageNo = 0;

	/**
	 * Last width and height passed to getCurlWidth and getCurlHeight; -1 means nothing is cached
	 * yet, so the first call always computes.
	 */
	private int mBmpW = -1;
	private int mBmpH = -1;
	/**
	 * Cached CurlMesh.getNextHighestPO2 results for mBmpW and mBmpH.
	 */
	private int mCurlW = -1;
	private int mCurlH = -1;
	
	/** 页面贴图bitmap */
	private Bitmap[] mBitmaps = null;

	/** 页面矩形 */
	private CurlMesh mPageLeft;

	/** 页面矩形(多边形) */
	private CurlMesh mPageRight;

	/** 页面矩形 */
	private CurlMesh mPageCurl;

	/** 页面渲染 */
	private CurlRenderer mRenderer;

	/**
	 * May be null; every call site checks before notifying.
	 */
	private CurlObserver mCurlObserver;
	
	/**
	 * Page-edge anchor the curl vector is measured from; ACTION_DOWN snaps it to a page edge and
	 * into the page's vertical range.
	 */
	private PointF mDragStartPos = new PointF();
	/**
	 * Current pointer in renderer coordinates, reused for every event and animation frame.
	 */
	private PointerPosition mPointerPos = new PointerPosition();
	/**
	 * Scratch values for updateCurlPos; setCurlPos rewrites the direction in place.
	 */
	private PointF mCurlPos = new PointF();
	private PointF mCurlDir = new PointF();

	/** 渲染线程与UI线程共享的动画状态 */
	private GLState mGLState = new GLState();
	
	//fling最小距离
	private int FLING_MIN_DISTANCE = 30;
	//fling最小速度(px/s)
	private int FLING_MIN_VELOCITY = 100;
	//fling判定的X/Y移动距离比例
	private final float FLING_MIN_RATE = 1.5f;

	/**
	 * Leaves the renderer and meshes null until init is called.
	 */
	public CurlView(Context context) {
		super(context);
	}

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * defStyle is not passed on.
	 */
	public CurlView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	/**
	 * 页面渲染动画
	 */
	public void onDrawFrame() {
		{
			// Does work only while an animation runs; otherwise the frame callback returns at
			// once.
			if (mGLState.mAnimate) {
				long currTime = System.currentTimeMillis();
				if (currTime >= mAnimationStartTime + mAnimationTime) {
					mGLState.mAnimate = false;
					// Keeps touches blocked after the animation ends until sendToBack clears this
					// flag.
					mIsCurling = true;
					// A turn that springs back puts the curl mesh onto its own page rect and
					// flattens it; a completed turn drops all page bitmaps instead.
					if (!mGLState.mIsCurled) {
						if(mCurlState == CURL_RIGHT) {
							mPageCurl.setRect(mRenderer.getPageRect(CURL_RIGHT));
						} else if(mCurlState == CURL_LEFT) {
							mPageCurl.setRect(mRenderer.getPageRect(CURL_LEFT));
						}
						mPageCurl.reset();
					} else {
						removeBmps();
					}
					// Clearing the rendered flag before the request lets isSynRendered in
					// finishAnimate wait for this new frame rather than an old one.
					mRenderer.setRendered(false);
								
					requestRender();
					finishAnimate();
				} else {
					
					// Maps elapsed fraction t to path fraction per: below 0.12 it stays 0.12, up
					// to 0.8 it rises at a tenth of the rate, so t=0.5 gives 0.158 and t=0.8 gives
					// 0.188, and after that it rises one-to-one, reaching 0.388 at t=1. With
					// dx=-600 and t=0.5 the pointer sits 94.8 left of the source.
					float dx = mAnimationTarget.x - mAnimationSource.x;
					float per1 = 0.12f;
					float minX = mAnimationSource.x + per1 * dx;
					float per;
					float x1;
					
					// 指针仍停在起始进度的位置时等待时间推进
					while(true)
					{
						per = (float)(System.currentTimeMillis()-mAnimationStartTime)/mAnimationTime;
						
						if(per < per1)
							per = per1;
						else if(per < 0.8)
						{
							per =  per1 + (per-per1)*0.1F;
						}
						else
						{
							per =  0.188F + (per-0.8F);
						}
						
						x1 = mAnimationSource.x + dx * per;
						
						// When the pointer already stands at the 12% point and time is still
						// inside the first 12%, sleeps in 50 ms steps on this thread instead of
						// producing an identical frame.
						if(mPointerPos.mPos.x != minX || per != per1)
							break;
						else
						{
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
							}
						}
					}
					
					mPointerPos.mPos.x = x1;
					
					// While mIsCurling is set, as after beginCurling, y stays at the source so the
					// curl line does not tilt.
					if (!mIsCurling)
					{
						mPointerPos.mPos.y = mAnimationSource.y
								+ (mAnimationTarget.y - mAnimationSource.y)
								* per;
					}
					else{
						mPointerPos.mPos.y = mAnimationSource.y;
					}
					updateCurlPos(mPointerPos);
					
				}
			}
		}
	}

	/**
	 * 处理触摸事件.
	 * 
	 * @param view
	 *            视图
	 * @param me
	 *            触摸事件
	 * @return TRUE
	 */
	public boolean onTouch(View view, MotionEvent me) {
		// Input is still consumed, returning true, while hidden or animating.
		if (!mIsShowing)
			return true;
		
		if (mGLState.mAnimate || mIsCurling)
			return true;
		
		// Converts the view coordinates in place into the space getPageRect uses.
		mPointerPos.mPos.set(me.getX(), me.getY());
		mRenderer.translate(mPointerPos.mPos);
		
		// A fixed pressure of 0.7 makes updateCurlPos use a radius of one tenth of the page width.
		mPointerPos.mPressure = DEFAULT_PRESSURE;

		//手指按下了	
		switch (me.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// Tells doTouchUp that this down has been processed.
				mGLState.mIsTouchedDown = true;
				mAnimationTime = DEFAULT_ANIM_TIME;
				mTouchingX = me.getX();
				mTouchingY = me.getY();
				mTouchDownTime = me.getDownTime();
				mCurlTarget = CURL_TO_NONE;
				mDragStartPos.set(mPointerPos.mPos);
				
				RectF rRight = mRenderer.getPageRect(CurlView.CURL_RIGHT);
				RectF rLeft = mRenderer.getPageRect(CurlView.CURL_LEFT);
				
				// In this coordinate space top is greater than bottom, so these two tests clamp y
				// into the page's height.
				if(mDragStartPos.y > rRight.top)
					mDragStartPos.y = rRight.top;
				else if(mDragStartPos.y < rRight.bottom)
					mDragStartPos.y = rRight.bottom;
				
				// Two-page mode anchors at the outer edge of the half touched; one-page mode
				// anchors at the left or right edge of the single page depending on the side of
				// its center.
				if(mViewMode == CurlView.SHOW_TWO_PAGES)
				{
					if(mDragStartPos.x < rRight.left)
						mDragStartPos.x = rLeft.left;
					else if(mDragStartPos.x >= rRight.left)
						mDragStartPos.x = rRight.right;
				}
				else{
					float center = (rRight.right+rRight.left)/2F;
					
					if(mDragStartPos.x < center)
						mDragStartPos.x = rRight.left;
					else if(mDragStartPos.x >= center)
						mDragStartPos.x = rRight.right;
				}
				
				startCurl();
				
				break;
			}
			case MotionEvent.ACTION_MOVE: {

				long time = me.getEventTime();
				// Throttles move handling to events more than 10 ms apart by event time.
				if ((time - mTouchMoveTime) > 10) {
					mTouchMoveTime = time;
					if (mIsCurling)
						mPointerPos.mPos.y = mDragStartPos.y;
					updateCurlPos(mPointerPos);
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				// Counts as a tap when squared movement is within the squared touch slop and the
				// press lasted under DOUBLE_TAP_TIMEOUT; with a slop of 16 (square 256), dx=10 and
				// dy=12 give 244, a tap.
				int dx  = (int)(me.getX() - mTouchingX);
				int dy = (int)(me.getY() - mTouchingY);
				int distance = dx * dx + dy * dy;
				if(distance <= mTouchSlopSquare && me.getEventTime() - mTouchDownTime < DOUBLE_TAP_TIMEOUT)
				{
					performActionUp(me, true);
				}else{
					
					performActionUp(me, false);
				}
				break;
			}
		}

		return true;
	}


	/**
	 * 鼠标或手指松开的处理
	 *
	 */
	private void performActionUp(MotionEvent me, boolean isSingleTaped)
	{
		// Chooses the animation target and whether the turn completes, stored in mIsCurled.
		RectF rRight = mRenderer.getPageRect(CurlView.CURL_RIGHT);
		RectF rLeft = mRenderer.getPageRect(CurlView.CURL_LEFT);
		
		if (mIsCurling)	mPointerPos.mPos.y = mDragStartPos.y;
		
		mAnimationSource.set(mPointerPos.mPos);
		mAnimationStartTime = System.currentTimeMillis();
		
		// 手指离开时在右半部，或目标为向右翻
		if (mViewMode == SHOW_ONE_PAGE
				&& mPointerPos.mPos.x > (rRight.left + rRight.right) / 2
				|| mViewMode == SHOW_TWO_PAGES && mPointerPos.mPos.x > rRight.left
				|| mCurlTarget == CURL_TO_RIGHT) {
			// Released on the right, in one-page mode past the page center and in two-page mode
			// past the right page's left edge, or programmatic target right. The right page
			// finishes only on a tap or a leftward fling that moved more than FLING_MIN_DISTANCE,
			// beat FLING_MIN_VELOCITY and rose less than lxOffset/1.5; otherwise it springs back
			// to the right edge.
			mAnimationTarget.set(mDragStartPos);
			mAnimationTarget.x = rRight.right;

			if (mCurlState == CURL_RIGHT) {
				mGLState.mIsCurled = false;
				if(isSingleTaped)
					mGLState.mIsCurled = true;
				else{
					float lxOffset = mTouchingX - me.getX();
					if(lxOffset > FLING_MIN_DISTANCE
						&& isFling(me, lxOffset) && (mPointerPos.mPos.y - mDragStartPos.y) < lxOffset/FLING_MIN_RATE)
						mGLState.mIsCurled = true;
					
				}

				if (mGLState.mIsCurled){
					mAnimationTarget.x = rLeft.left;
				}
			} else {
				// A left-page turn released on the right side always completes toward the right
				// edge.
				mGLState.mIsCurled = true;
			}
		}
		// 手指离开时在左半部
		else {
			// Released on the left: a right-page turn always completes toward the left edge, and a
			// left-page turn completes only on a tap or a rightward fling.
			mAnimationTarget.set(mDragStartPos);
			mAnimationTarget.x = rLeft.left;

			if (mCurlState == CURL_RIGHT) {
				mGLState.mIsCurled = true;
			} else {
				mGLState.mIsCurled = false;
				if(isSingleTaped)
					mGLState.mIsCurled = true;
				else{

					float lxOffset = mTouchingX - me.getX();

					if(-1F * lxOffset> FLING_MIN_DISTANCE
						&& isFling(me, lxOffset) && (mPointerPos.mPos.y - mDragStartPos.y) > lxOffset/FLING_MIN_RATE)
						mGLState.mIsCurled = true;
				}
				
				if (mGLState.mIsCurled)
					mAnimationTarget.x = rRight.right;
			}
		}
		
		// Scales the duration by distance over page width: width 400 and distance 600 give 1.5,
		// halved to 0.75, so 225 ms; distance 100 gives 0.25, raised to 0.4, so 120 ms. Correct
		// only because ACTION_DOWN reset mAnimationTime, since this multiplies the current value.
		if(!isSingleTaped)
		{
			float per = (mAnimationTarget.x-mAnimationSource.x)/rRight.width();
			
			per = Math.abs(per);
			
			if(per > 1)
			{
				per /= 2;
				
				if(per > 1)
					per = 1;
			}	
			else if(per < 0.4)	
				per = 0.4F;
			
			mAnimationTime *= per;
		}
		
		// Hands control to onDrawFrame, which advances the animation.
		mGLState.mAnimate = true;

		requestRender();
		
	}
	
	
	/**
	 * 判定手指在页面上的移动是否符合fling
	 * @param ev  触摸事件对像
	 * @param xOffset  移动的x坐标差值
	 * @return  true--符合，  false--不符合
	 */
	private boolean isFling(MotionEvent ev, float xOffset)
	{
		// Average speed in px/s since the press began; a zero or negative duration is raised to 1
		// ms to avoid dividing by zero. For example, 200 px in 250 ms gives 800 px/s.
		long time = ev.getEventTime() - ev.getDownTime();
		
		if(time <= 0)
			time = 1L;
		
		float speed = 1000f * Math.abs(xOffset)/time;
		
		return speed > (float)FLING_MIN_VELOCITY;
	}

	/**
	 * 是否正在显示页面.
	 * 
	 * @return TRUE:显示, FALSE:隐藏
	 */
	public boolean isShowing() {
		return mIsShowing;
	}
	
	/**
	 * 是否正在动画效果.
	 * 
	 * @return TRUE:正在动画, FALSE:动画结束
	 */
	public boolean isAnimating(){
		// Also true between the end of an animation and sendToBack, while mIsCurling stays set.
		return mGLState.mAnimate || mIsCurling;
	}
	
	/**
	 * Requires the context to be an Activity. On the UI thread, waits up to about 1.5 s for the
	 * frame onDrawFrame requested, then reports a cancel with mPageNo, or else calls sendToBack;
	 * after a cancel, touch stays blocked until sendToBack is called.
	 */
	private void finishAnimate()
	{
		Activity act = (Activity)getContext();
		act.runOnUiThread(new Runnable()
		{
			public void run() 
			{
				isSynRendered();
				if(! mGLState.mIsCurled && mCurlObserver != null)
					mCurlObserver.onCurlCanceled(mPageNo);
				else
					sendToBack(false);
			}		
		});	
	}
	
	/**
	 * 发送视图到底层.
	 */
	public void sendToBack(boolean isCanceled) {
		// Clears the bitmaps, waits for a frame without them, then marks the view hidden so
		// onTouch ignores input.
		removeBmps();
		doSynRender();
		mIsShowing = false;
		mIsCurling = false;
		
		if (mCurlObserver != null) {
			mCurlObserver.onCurlRendered(isCanceled);
		}
	}
	
	public boolean showOnFront() 
	{
		// Pausing and resuming the GLSurfaceView restarts its render thread before the test frame;
		// the view is raised and marked showing only if that frame is confirmed, otherwise the
		// method returns false.
		onPause();
		onResume();
		if(doSynRender())
		{
			bringToFront();
			mIsShowing = true;
		}else 
			mIsShowing = false;
			
		return mIsShowing;
	}

	/**
	 * 设置初始化完成，并等待渲染表面就绪
	 */
	public void setInitialized() {
		// Marks initialization once, then blocks the caller up to ten 100 ms steps until the
		// renderer reports its surface changed; an interrupt ends the wait silently.
		if(!mIsInitialized) 
		{
			mIsInitialized = true;
			mIsShowing = false;
		}
		
		try
		{
			int i = 0;
			
			while(i < 10 && !mRenderer.isSurfaceChanged())
			{
				Thread.sleep(100);
				i++;
			}
		}
		catch(InterruptedException e)
		{
			
		}
		
		
	}
	
	public boolean doSynRender()
	{
		// Clears the flag first so only a frame drawn after this request can count.
		mRenderer.setRendered(false);
		requestRender();
		return isSynRendered();
	}
	
	/**
	 * Polls every 100 ms, up to 15 times (about 1.5 s), and blocks the calling thread; returns
	 * false on timeout or interrupt.
	 */
	private boolean isSynRendered() {
		boolean isSuccess = false;
		
		for(int i= 0; i< 15 ; i++)
		{
			try
			{
				Thread.sleep(100);
				isSuccess = mRenderer.isRendered();
			}catch(InterruptedException e)
			{
				break;
			}
			
			if(isSuccess)
				break;
		}
		
		return isSuccess;
	}
	
	/**
	 * 是否初始化完成
	 */
	public boolean isInitialized() {
		return mIsInitialized;
	}

	/**
	 * 版本是否支持NPOT
	 */
	public void setSupportNPOT(boolean isNPOT) {
		mIsSupportNPOT = isNPOT;
	}

	/**
	 * 版本是否支持NPOT
	 */
	public boolean isSupportNPOT() {
		return mIsSupportNPOT;
	}

	/**
	 * 模拟手指按下
	 */
	public void doTouchDown(float fx, float fy, int pageNo, int target)
	{
		// Stores a synthetic press; turning right means the back shows the left page, so
		// mCurlState becomes CURL_LEFT. If the surface is not ready, the press waits in
		// mIsTouching for a later doCurling call.
		mPageNo = pageNo;
		mIsTouching = true;
		mTouchingX = fx;
		mTouchingY = fy;
		mGLState.mIsCurled = false;
		
		//CURL_LEFT = 1 背页显示左页  ， CURL_RIGHT = 2背页显示右页
		if (target == CURL_TO_RIGHT)
			mCurlState = CURL_LEFT;
		else 
			mCurlState = CURL_RIGHT;
	
		mRenderer.setCurlState(mCurlState);
		if(mRenderer.isSurfaceChanged())
		{
			doCurling();
		}
	}
	
	/**
	 * 模拟手指移动
	 * @param fx  移动到的X
	 * @param fy  移动到的Y
	 */
	public void doTouchMove(float fx, float fy) 
	{
		// Uses the down time of the last ACTION_DOWN that onTouch handled; the event goes through
		// dispatchTouchEvent to this view's OnTouchListener.
		long downTime = mTouchDownTime;
		long eventTime = SystemClock.uptimeMillis();
		 
		MotionEvent fingerMove = MotionEvent.obtain(downTime, eventTime,
				MotionEvent.ACTION_MOVE, fx, fy, 0);
		 
		dispatchTouchEvent(fingerMove);
	}
	
	/**
	 * 模拟手指松开(先等待按下处理完成)
	 */
	public void doTouchUp(float fx, float fy)
	{
		// Waits up to 15 steps of 100 ms for mIsTouchedDown so the up is not handled before the
		// down.
		long downTime = mTouchDownTime;  
		 
		int i = 0;
		
		try {
			while(i<15 && !mGLState.mIsTouchedDown)
			{
				Thread.sleep(100);
				i++;
			}
		} catch (InterruptedException e) {
		}
		
		 long eventTime = SystemClock.uptimeMillis();
		 MotionEvent fingerUp = MotionEvent.obtain(downTime, eventTime,
		 	MotionEvent.ACTION_UP, fx, fy, 0);
		 
		 dispatchTouchEvent(fingerUp);
	}
	
	/**
	 * 设置左下角或右下角翻页
	 */
	public void beginCurling(int curlTo)
	{
		// Setting mIsCurling blocks real touches in onTouch and keeps y fixed in onDrawFrame; the
		// observer hears onCurlBegin only when the surface is ready, and doCurling then runs the
		// turn.
		mCurlTarget = curlTo;
		mGLState.mIsCurled = true;
		mIsCurling = true;
		
		//CURL_LEFT = 1 背页显示左页  ， CURL_RIGHT = 2背页显示右页
		if (mCurlTarget == CURL_TO_RIGHT)
			mCurlState = CURL_LEFT;
		else 
			mCurlState = CURL_RIGHT;

		mRenderer.setCurlState(mCurlState);
		if(mRenderer.isSurfaceChanged()){
			if(mCurlObserver != null)
				mCurlObserver.onCurlBegin();
		}
	}
	
	/**
	 * 启动动画
	 */
	public void doCurling()
	{
		// Runs a programmatic turn when mCurlTarget is set, otherwise replays a press stored by
		// doTouchDown.
		if (!mIsInitialized)
			return;
		
		if(mCurlTarget != CurlView.CURL_TO_NONE)
		{
			RectF rRight = mRenderer.getPageRect(CurlView.CURL_RIGHT);
			RectF rLeft = mRenderer.getPageRect(CurlView.CURL_LEFT);
			
			mDragStartPos.y = 1.0F;
			
			// Starts at the edge opposite the target: a right turn starts at the left edge of the
			// right page in one-page mode or of the left page in two-page mode, a left turn at the
			// right page's right edge.
			if(mCurlTarget == CURL_TO_RIGHT)
			{
				if(mViewMode == SHOW_ONE_PAGE)
					mDragStartPos.x = rRight.left;
				else
					mDragStartPos.x = rLeft.left;
			}
			else
				mDragStartPos.x = rRight.right;
			
			startCurl();
			
			mPointerPos.mPos.set(mDragStartPos.x, mDragStartPos.y);
			mPointerPos.mPressure = DEFAULT_PRESSURE;
			
			mAnimationSource.set(mPointerPos.mPos);
			mAnimationStartTime = System.currentTimeMillis();
			mAnimationTarget.set(mDragStartPos);
			
			if (mCurlTarget == CURL_TO_RIGHT)
				mAnimationTarget.x = rRight.right;
			else
				mAnimationTarget.x = rLeft.left;
			
			// Clearing the target makes a later call fall to the touch branch; the duration stays
			// at its full length here.
			mCurlTarget = CURL_TO_NONE;
			mAnimationTime = DEFAULT_ANIM_TIME;
			mGLState.mAnimate = true;
			requestRender();
		}
		else if(mIsTouching)
		{
			mIsTouching = false;
			// Cleared before dispatching so doTouchUp waits until onTouch handles this down.
			mGLState.mIsTouchedDown = false;
			long downTime = SystemClock.uptimeMillis();
			long eventTime = SystemClock.uptimeMillis();
		 
			MotionEvent fingerDown = MotionEvent.obtain(downTime, eventTime,
					MotionEvent.ACTION_DOWN, mTouchingX, mTouchingY, 0);
		 
			dispatchTouchEvent(fingerDown);
		}
	}

	/**
	 * 释放3D视图bitmap
	 */
	public void removeBmps() 
	{
		// Drops the array references, clears both meshes' bitmaps and removes the curl mesh from
		// the renderer.
		if(mBitmaps != null)
		{
			mBitmaps[CurlView.BMP_BACK] = null;
			mBitmaps[CurlView.BMP_LEFT] = null;
			mBitmaps[CurlView.BMP_RIGHT] = null;
		}
		
		mPageLeft.resetBmps();
		mPageRight.resetBmps();
		mRenderer.removeCurlMesh();
	}

	/**
	 * 设置左页面图形.
	 * 
	 * @param bitmap
	 *            左页面图形
	 */
	public void setLeftBmp(Bitmap bitmap, int bmpW, int bmpH, int curlW, int curlH) 
	{
		// The array is allocated lazily with three slots indexed by BMP_BACK, BMP_LEFT and
		// BMP_RIGHT; the mesh takes the renderer's left page rect, is reset and re-textured, then
		// handed to the renderer. Requires init.
		if(mBitmaps == null)
			mBitmaps = new Bitmap[3];
		
		mBitmaps[BMP_LEFT] = bitmap;
		mPageLeft.setFrontBmp(mBitmaps[BMP_LEFT], bmpW, bmpH, curlW, curlH);
		
		mPageLeft.setRect(mRenderer.getPageRect(CURL_LEFT));
		mPageLeft.reset();
		mPageLeft.resetTexture();
		
		mRenderer.setLeftMesh(mPageLeft);
	}

	/**
	 * 设置右页面图形.
	 * 
	 * @param bitmap
	 *            右页面图形
	 */
	public void setRightBmp(Bitmap bitmap, int bmpW, int bmpH, int curlW, int curlH) 
	{
		if(mBitmaps == null)
			mBitmaps = new Bitmap[3];
		
		mBitmaps[BMP_RIGHT] = bitmap;
		mPageRight.setFrontBmp(mBitmaps[BMP_RIGHT], bmpW, bmpH, curlW, curlH);
		mPageRight.setRect(mRenderer.getPageRect(CURL_RIGHT));
		mPageRight.reset();
		mPageRight.resetTexture();
		
		mRenderer.setRightMesh(mPageRight);
	}
	

	public void setBackBmp(Bitmap bitmap, int curlState) 
	{
		if(mBitmaps == null)
			mBitmaps = new Bitmap[3];
		
		mBitmaps[BMP_BACK] = bitmap;
		
		// Only the mesh of the page being turned gets the back image; the other gets null.
		if(curlState == CURL_LEFT)
		{
			mPageLeft.setBackBmp(bitmap);
			mPageRight.setBackBmp(null);
		}
		else
		{
			mPageRight.setBackBmp(bitmap);
			mPageLeft.setBackBmp(null);
		}
	}
	
	
	public int getCurlWidth( int w)
	{
		// Recomputes only when the width differs from the cached one.
		if(mBmpW != w)
		{
			mBmpW = w;
			mCurlW = CurlMesh.getNextHighestPO2(w);
		}
		
		return mCurlW;
	}
	
	public int getCurlHeight( int h)
	{
		if(mBmpH != h)
		{
			mBmpH = h;
			mCurlH = CurlMesh.getNextHighestPO2(h);
		}
		
		return mCurlH;
	}

	/**
	 * 设置边距.
	 * 
	 * @param left 左边距
	 * @param top 上边距
	 * @param right 右边距
	 * @param bottom 下边距
	 */
	public void setMargins(float left, float top, float right, float bottom) {
		mRenderer.setMargins(left, top, right, bottom);
	}

	/**
	 * 设置翻页事件观察者.
	 * 
	 * @param observer
	 *            翻页事件观察者
	 */
	public void setCurlObserver(CurlObserver observer) {
		this.mCurlObserver = observer;
	}

	/**
	 * 设置显示的页数.
	 * 
	 * @param viewMode
	 *            显示的页数:1页或2页
	 */
	public void setViewMode(int viewMode) {
		// Values other than SHOW_ONE_PAGE and SHOW_TWO_PAGES are ignored, leaving the mode
		// unchanged.
		switch (viewMode) {
			case SHOW_ONE_PAGE: {
				this.mViewMode = viewMode;
				mRenderer.setViewMode(SHOW_ONE_PAGE);
				break;
			}
			case SHOW_TWO_PAGES: {
				this.mViewMode = viewMode;
				mRenderer.setViewMode(SHOW_TWO_PAGES);
				break;
			}
		}
	}

	/**
	 * 初始化视图.
	 */
	public void init(float scale) {
		// Asks for 8-bit RGBA with a 16-bit depth buffer and no stencil; GLSurfaceView requires
		// this before setRenderer.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);

		mRenderer = new CurlRenderer(this);
		setRenderer(mRenderer);
		setRenderMode(CurlView.RENDERMODE_WHEN_DIRTY);

		setOnTouchListener(this);

		// 背景透明
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setZOrderOnTop(true);
		
	
		mPageLeft = new CurlMesh(10);
		mPageRight = new CurlMesh(10);
		mPageLeft.setIsRightMesh(false);
		mPageRight.setIsRightMesh(true);
		
		setMargins(0f, 0f, 0f, 0f);
		
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		int touchSlop = configuration.getScaledTouchSlop();
		
		// Thresholds scale with the given factor and round to nearest: scale 2 gives 60 px and 200
		// px/s.
		mTouchSlopSquare = touchSlop * touchSlop;
		FLING_MIN_DISTANCE = (int)(30.0F * scale + 0.5f);
		FLING_MIN_VELOCITY = (int)(100.0F * scale + 0.5f);

	}

	private void setCurlPos(PointF pos, PointF dir, double radius) {
		// Does nothing until init and startCurl have run.
		if (mRenderer == null)
			return;
		if (mPageCurl == null)
			return;

		//CURL_LEFT = 1 背页显示左页  ， CURL_RIGHT = 2背页显示右页
		if (mCurlState == CurlView.CURL_RIGHT
				|| (mCurlState == CurlView.CURL_LEFT && mViewMode == SHOW_ONE_PAGE))
		{
			RectF r = mRenderer.getPageRect(CURL_RIGHT);

			// Past the right edge there is nothing to curl, so the page is drawn flat.
			if (pos.x >= r.right) {
				mPageCurl.reset();
				requestRender();
				return;
			}

			// 限制X在左边距
			if (pos.x < r.left) {
				pos.x = r.left;
			}

			// leftY is where the curl line meets the page's left edge; beyond top or bottom, dir
			// is rotated so the line passes through that corner.
			if (dir.y != 0) {
				// 限制Y在顶边
				float x = pos.x - r.left;
				float leftY = pos.y + x * dir.x / dir.y;

				if (dir.y < 0 && leftY < r.top) 
				{
					dir.x = pos.y - r.top;
					dir.y = r.left - pos.x;
				} // 限制Y在底边
				else if (dir.y > 0 && leftY > r.bottom) 
				{
					dir.x = r.bottom - pos.y;
					dir.y = pos.x - r.left;
				}
			}
		} // 双页模式下翻左页
		else if (mCurlState == CurlView.CURL_LEFT) {
			RectF r = mRenderer.getPageRect(CURL_LEFT);
		
			if (pos.x <= r.left) {
				this.mPageCurl.reset();
				requestRender();
				return;
			}

			// 限制X在右边距
			if (pos.x > r.right) {
				pos.x = r.right;
			}

			// Mirror of the right-page case, using the right edge and its corners.
			if (dir.y != 0) {
				// 限制Y在顶边
				float x = pos.x - r.right;
				float rightY = pos.y + x * dir.x / dir.y;

				if (dir.y < 0 && rightY < r.top) 
				{
					dir.x = r.top - pos.y;
					dir.y = pos.x - r.right;
				} // 限制Y在底边
				else if (dir.y > 0 && rightY > r.bottom) 
				{
					dir.x = pos.y - r.bottom;
					dir.y = r.right - pos.x;
				}
			}
		}
		
		// Normalizes the direction; a zero vector leaves the page flat.
		float dist = (float) Math.sqrt(dir.x * dir.x + dir.y * dir.y);

		if(dist!=0)
		{
			dir.x /= dist;
			dir.y /= dist;
			mPageCurl.curl(pos, dir, radius);
		}
		else 
		{
			mPageCurl.reset();
		}
		
		requestRender();
	}


	/**
	 * 选择要翻转的页面网格
	 * 
	 */
	private void startCurl() {
		// Picks the mesh to curl; other mCurlState values leave mPageCurl unchanged.
		switch (mCurlState) {
		case CurlView.CURL_RIGHT: {
			mPageCurl = mPageRight;
			break;
		}
		case CurlView.CURL_LEFT: {
			if (mViewMode == CurlView.SHOW_ONE_PAGE )
			{
				mPageLeft.setRect(mRenderer.getPageRect(CurlView.CURL_RIGHT));
			}
			else{
				mPageLeft.setRect(mRenderer.getPageRect(CurlView.CURL_LEFT));
			}
			mPageCurl = mPageLeft;
			break;
		}
		}
	}

	/**
	 * 根据指针位置计算翻页位置、方向和半径
	 * 
	 * @param pointerPos
	 */
	private void updateCurlPos(PointerPosition pointerPos) 
	{
		if (mRenderer == null)
			return;
		
		{
			RectF r = mRenderer.getPageRect(CurlView.CURL_RIGHT);

			// Radius is width/3 times (1 - pressure), floored at 0; width 300 with pressure 0.7
			// gives 30, so borderDist is about 94.2.
			double radius = (r.width()/3) * 1;

			radius *= (Math.max(1f - pointerPos.mPressure, 0));

			mCurlPos.set(pointerPos.mPos);

			if (mCurlState == CurlView.CURL_RIGHT
					|| (mCurlState == CurlView.CURL_LEFT && mViewMode == SHOW_TWO_PAGES)) 
			{
				// 图形左下角顶点与当前点的X坐标差
				mCurlDir.x = mCurlPos.x - mDragStartPos.x;
				// 图形左下角顶点与当前点的Y坐标差
				mCurlDir.y = mCurlPos.y - mDragStartPos.y;

				// Outside mIsCurling, vertical drag counts a quarter, reducing tilt.
				if (!mIsCurling)
					mCurlDir.y /= 4;
				
				// 两点之间的距离
				float dist = (float) Math.sqrt(mCurlDir.x * mCurlDir.x
						+ mCurlDir.y * mCurlDir.y);
				// 求两点之间的圆环上的曲距
				float pageWidth = r.width();
				double borderDist = radius * Math.PI;

				// 超出可翻转的范围时缩小半径
				if (dist > pageWidth * 2 - borderDist) {
					borderDist = Math.max(pageWidth * 2 - dist, 0);
					radius = borderDist / Math.PI;
				}

				// 按据点距离计得圆环上的曲距
				if (dist >= borderDist) {
					double translateDist = (dist - borderDist) / 2;
					mCurlPos.x = (float) (mCurlPos.x - mCurlDir.x
							* translateDist / dist);
					mCurlPos.y = (float) (mCurlPos.y - mCurlDir.y
							* translateDist / dist);
				} // 用据点的范围计得圆环上的曲距
				else {
					double translateDist = Math
							.sqrt((double) dist / borderDist) * Math.PI;
					translateDist = radius * Math.sin(translateDist);
					mCurlPos.x = (float) (mCurlPos.x + mCurlDir.x
							* translateDist / dist);
					mCurlPos.y = (float) (mCurlPos.y + mCurlDir.y
							* translateDist / dist);
				}
				setCurlPos(mCurlPos, mCurlDir, radius);
			} 
			else if (mCurlState == CurlView.CURL_LEFT) {
				// Reached only for the left page in one-page mode; radius is capped by the
				// distance to the page's left edge and x is pulled back by at most radius from the
				// right edge.
				float margin = r.left;

				// 半径不超过到页面左边界的距离
				radius = Math.max(
						Math.min(mCurlPos.x - margin, radius), 0);

				margin = mRenderer.getPageRect(CurlView.CURL_RIGHT).right;

				// 限制在页面区域内
				mCurlPos.x = (float) (mCurlPos.x - Math.min((margin - mCurlPos.x), radius));

				// 图形左下角顶点与当前点的X坐标差
				mCurlDir.x = mCurlPos.x + mDragStartPos.x;
				// 图形左下角顶点与当前点的Y坐标差
				mCurlDir.y = mCurlPos.y - mDragStartPos.y;

				if (!mIsCurling)
					mCurlDir.y /= 4;
				
				setCurlPos(mCurlPos, mCurlDir, radius);
			}
		}

	}

	/**
	 * Pressure is only ever set to DEFAULT_PRESSURE here.
	 */
	private class PointerPosition {
		PointF mPos;
		float mPressure;

		PointerPosition() {
			mPos = new PointF();
		}
	}
	
	
	/**
	 * Volatile so writes by the UI thread and the render thread are seen by each other; mIsCurled
	 * tells whether the finished animation completes the turn or springs back.
	 */
	private class GLState 
	{
		public volatile boolean mAnimate = false;
		public volatile boolean mIsTouchedDown = false;
		public volatile boolean mIsCurled = false;
	}

	/**
	 * 翻页事件观察者.
	 */
	public interface CurlObserver {

		/**
		 * 翻页动作被取消
		 */
		public void onCurlCanceled(int pageNo);
		
		/**
		 * 翻页动作开始.
		 * 
		 */
		public void onCurlBegin();

		/**
		 * 翻页动作执行完毕(背页和底页显示).
		 * 
		 */
		public void onCurlRendered(boolean isCanceled);
	}
}
