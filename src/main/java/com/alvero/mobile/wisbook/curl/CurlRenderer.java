package com.alvero.mobile.wisbook.curl;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

/**
 * Draws the left and right page meshes (GLES 1.x). GL coordinates: y from -1 (bottom) to 1
 * (top), x from -w/h to w/h, the view's centre at 0.
 */
public class CurlRenderer implements GLSurfaceView.Renderer {

	/**
	 * Told by the renderer on the GL thread.
	 */
	public interface Observer {

		/** Called before each frame is drawn. */
		public void onDrawFrame();

		/** Whether textures whose sides are not powers of two are supported. */
		public void setSupportNPOT(boolean isNPOT);
	}

	private final Observer mObserver;

	/** Meshes drawn, by CurlView.CURL_LEFT and CURL_RIGHT (index 0 unused) */
	private final CurlMesh[] mMeshes = new CurlMesh[3];

	/** Every mesh given so far, whose textures are lost with the GL context */
	private final CurlMesh[] mKnownMeshes = new CurlMesh[3];

	/** The page being turned, drawn last, over the other */
	private int mCurlState = CurlView.CURL_RIGHT;

	private int mViewMode = CurlView.SHOW_ONE_PAGE;

	/** Margins as parts of the view's width and height */
	private final RectF mMargins = new RectF();

	private final RectF mViewRect = new RectF();
	private final RectF mLeftRect = new RectF();
	private final RectF mRightRect = new RectF();

	private int mViewWidth = 0;
	private int mViewHeight = 0;

	private volatile boolean mIsRendered = false;
	private volatile boolean mIsSurfaceChanged = false;

	public CurlRenderer(Observer observer) {
		mObserver = observer;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0F, 0F, 0F, 0F);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		// Equal depths let the page being turned cover the flat one under it.
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		String ext = gl.glGetString(GL10.GL_EXTENSIONS);
		mObserver.setSupportNPOT(ext != null && (ext.contains("GL_OES_texture_npot")
				|| ext.contains("GL_ARB_texture_non_power_of_two")));

		synchronized (this) {
			for (CurlMesh mesh : mKnownMeshes) {
				if (mesh != null)
					mesh.resetTexture();
			}
		}
	}

	public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
		mViewWidth = width;
		mViewHeight = height;
		float ratio = (float) width / height;
		mViewRect.set(-ratio, 1F, ratio, -1F);
		updatePageRects();

		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(-ratio, ratio, -1F, 1F, -10F, 10F);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		mIsSurfaceChanged = true;
	}

	public void onDrawFrame(GL10 gl) {
		mObserver.onDrawFrame();
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		synchronized (this) {
			CurlMesh under = mMeshes[3 - mCurlState];
			if (under != null)
				under.draw(gl);
			if (mMeshes[mCurlState] != null)
				mMeshes[mCurlState].draw(gl);
		}
		mIsRendered = true;
	}

	/**
	 * The rect of a page (CurlView.CURL_LEFT or CURL_RIGHT) in GL coordinates; in one-page
	 * mode both are the whole area within the margins.
	 */
	public synchronized RectF getPageRect(int page) {
		return page == CurlView.CURL_LEFT ? mLeftRect : mRightRect;
	}

	/**
	 * Turns a point in view pixels into GL coordinates, in place.
	 */
	public synchronized void translate(PointF pt) {
		pt.x = mViewRect.left + mViewRect.width() * pt.x / mViewWidth;
		pt.y = mViewRect.top - (mViewRect.top - mViewRect.bottom) * pt.y / mViewHeight;
	}

	/**
	 * Margins as parts (0 to 1) of the view's width and height.
	 */
	public synchronized void setMargins(float left, float top, float right, float bottom) {
		mMargins.set(left, top, right, bottom);
		updatePageRects();
	}

	/**
	 * CurlView.SHOW_ONE_PAGE or SHOW_TWO_PAGES.
	 */
	public synchronized void setViewMode(int viewMode) {
		mViewMode = viewMode;
		updatePageRects();
	}

	private void updatePageRects() {
		float w = mViewRect.width();
		float h = mViewRect.top - mViewRect.bottom;
		mRightRect.set(mViewRect.left + mMargins.left * w, mViewRect.top - mMargins.top * h,
				mViewRect.right - mMargins.right * w, mViewRect.bottom + mMargins.bottom * h);
		mLeftRect.set(mRightRect);
		if (mViewMode == CurlView.SHOW_TWO_PAGES) {
			float spine = mRightRect.centerX();
			mLeftRect.right = spine;
			mRightRect.left = spine;
		}
	}

	public synchronized void setLeftMesh(CurlMesh mesh) {
		mMeshes[CurlView.CURL_LEFT] = mKnownMeshes[CurlView.CURL_LEFT] = mesh;
	}

	public synchronized void setRightMesh(CurlMesh mesh) {
		mMeshes[CurlView.CURL_RIGHT] = mKnownMeshes[CurlView.CURL_RIGHT] = mesh;
	}

	/**
	 * Stops drawing both meshes.
	 */
	public synchronized void removeCurlMesh() {
		mMeshes[CurlView.CURL_LEFT] = null;
		mMeshes[CurlView.CURL_RIGHT] = null;
	}

	/**
	 * CurlView.CURL_LEFT or CURL_RIGHT: the page being turned.
	 */
	public synchronized void setCurlState(int curlState) {
		mCurlState = curlState;
	}

	public void setRendered(boolean isRendered) {
		mIsRendered = isRendered;
	}

	/**
	 * Whether a frame was drawn since the last setRendered(false).
	 */
	public boolean isRendered() {
		return mIsRendered;
	}

	/**
	 * Whether the surface has got its size.
	 */
	public boolean isSurfaceChanged() {
		return mIsSurfaceChanged;
	}
}
