package com.alvero.mobile.wisbook.curl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLUtils;

/**
 * A page drawn as a grid of triangles that can bend round a cylinder (the curl).
 * The UI thread sets it up while the GL thread draws it, so every member locks the mesh.
 */
public class CurlMesh {

	/** Shade of the back face when it shows the front's texture */
	private static final float BACK_SHADE = 0.6F;

	/** Grid cells along each side */
	private final int mCells;

	/** Page rectangle in GL coordinates (top > bottom) */
	private final RectF mRect = new RectF();

	/** Whether this is the right page (the spine on its left) */
	private boolean mIsRightMesh = false;

	/** x, y, z of each grid point, row by row from the top edge, left to right */
	final FloatBuffer mVertices;

	private final FloatBuffer mTexCoords;

	/** Two triangles a cell, counter-clockwise seen from the front */
	private final ShortBuffer mIndices;

	private Bitmap mFrontBmp = null;
	private Bitmap mBackBmp = null;

	/** Bitmaps not yet uploaded as textures */
	private boolean mFrontChanged = false;
	private boolean mBackChanged = false;

	/** Texture names of front and back, 0 while none */
	private final int[] mTextureIds = new int[2];

	/**
	 * @param maxCurlSplits splits of the cylinder's half-turn at the usual radius (a tenth of
	 *            the page width, so a half-turn spans about a third of the page)
	 */
	public CurlMesh(int maxCurlSplits) {
		mCells = maxCurlSplits * 4;
		int points = (mCells + 1) * (mCells + 1);
		mVertices = ByteBuffer.allocateDirect(points * 12).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mTexCoords = ByteBuffer.allocateDirect(points * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mIndices = ByteBuffer.allocateDirect(mCells * mCells * 12).order(ByteOrder.nativeOrder()).asShortBuffer();
		for (int j = 0; j < mCells; j++) {
			for (int i = 0; i < mCells; i++) {
				short a = (short) (j * (mCells + 1) + i);
				short b = (short) (a + mCells + 1);
				mIndices.put(a).put(b).put((short) (a + 1));
				mIndices.put((short) (a + 1)).put(b).put((short) (b + 1));
			}
		}
		mIndices.position(0);
		setTexCoords(1F, 1F);
	}

	/**
	 * The smallest power of two not below n (textures need power-of-two sides).
	 */
	public static int getNextHighestPO2(int n) {
		int po2 = 1;
		while (po2 < n)
			po2 <<= 1;
		return po2;
	}

	public synchronized void setIsRightMesh(boolean isRightMesh) {
		mIsRightMesh = isRightMesh;
	}

	public synchronized void setRect(RectF r) {
		mRect.set(r);
	}

	/**
	 * Lays the page flat on its rect.
	 */
	public synchronized void reset() {
		bend(null, null, 0);
	}

	/**
	 * Bends the page round a cylinder of the given radius lying on the page along the line
	 * through pos at right angles to dir (a unit vector). The part behind the line, away from
	 * dir, rolls up over the cylinder and, past half a turn, lies flat on top of the page
	 * at height 2 * radius, reaching forward along dir.
	 */
	public synchronized void curl(PointF pos, PointF dir, double radius) {
		bend(pos, dir, radius);
	}

	private void bend(PointF pos, PointF dir, double radius) {
		double halfTurn = Math.PI * radius;
		mVertices.position(0);
		for (int j = 0; j <= mCells; j++) {
			for (int i = 0; i <= mCells; i++) {
				float x = mRect.left + (mRect.right - mRect.left) * i / mCells;
				float y = mRect.top + (mRect.bottom - mRect.top) * j / mCells;
				// d: signed distance from the curl line; along, z: where the point ends up
				double d = pos == null ? 0 : (x - pos.x) * dir.x + (y - pos.y) * dir.y;
				double along = d, z = 0;
				if (d < 0) {
					if (-d < halfTurn) {
						along = -radius * Math.sin(-d / radius);
						z = radius * (1 - Math.cos(-d / radius));
					} else {
						along = -d - halfTurn;
						z = 2 * radius;
					}
				}
				if (pos != null) {
					x += (along - d) * dir.x;
					y += (along - d) * dir.y;
				}
				mVertices.put(x).put(y).put((float) z);
			}
		}
		mVertices.position(0);
	}

	/**
	 * Both bitmaps are uploaded again at the next draw (also after a new GL context, where
	 * binding the old names makes them anew).
	 */
	public synchronized void resetTexture() {
		mFrontChanged = mBackChanged = true;
	}

	public synchronized void resetBmps() {
		mFrontBmp = null;
		mBackBmp = null;
	}

	/**
	 * The page lies in the top-left bmpW x bmpH of a curlW x curlH bitmap.
	 */
	public synchronized void setFrontBmp(Bitmap bmp, int bmpW, int bmpH, int curlW, int curlH) {
		mFrontBmp = bmp;
		mFrontChanged = true;
		setTexCoords((float) bmpW / curlW, (float) bmpH / curlH);
	}

	/**
	 * The back face, laid out like the front; null shows the front's texture dimmed.
	 */
	public synchronized void setBackBmp(Bitmap bmp) {
		mBackBmp = bmp;
		mBackChanged = true;
	}

	private void setTexCoords(float s, float t) {
		mTexCoords.position(0);
		for (int j = 0; j <= mCells; j++) {
			for (int i = 0; i <= mCells; i++) {
				mTexCoords.put(s * i / mCells).put(t * j / mCells);
			}
		}
		mTexCoords.position(0);
	}

	/**
	 * Draws the mesh on the GL thread: front faces with the front texture, back faces (the part
	 * folded over) with the back one. Vertex and texture coordinate arrays must be enabled.
	 */
	synchronized void draw(GL10 gl) {
		if (mFrontBmp == null)
			return;
		if (mFrontChanged) {
			loadTexture(gl, 0, mFrontBmp);
			mFrontChanged = false;
		}
		if (mBackChanged && mBackBmp != null) {
			loadTexture(gl, 1, mBackBmp);
			mBackChanged = false;
		}
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoords);

		gl.glCullFace(GL10.GL_BACK);
		gl.glColor4f(1F, 1F, 1F, 1F);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureIds[0]);
		gl.glDrawElements(GL10.GL_TRIANGLES, mIndices.capacity(), GL10.GL_UNSIGNED_SHORT, mIndices);

		gl.glCullFace(GL10.GL_FRONT);
		if (mBackBmp == null) {
			gl.glColor4f(BACK_SHADE, BACK_SHADE, BACK_SHADE, 1F);
		} else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureIds[1]);
		}
		gl.glDrawElements(GL10.GL_TRIANGLES, mIndices.capacity(), GL10.GL_UNSIGNED_SHORT, mIndices);
	}

	private void loadTexture(GL10 gl, int face, Bitmap bmp) {
		if (mTextureIds[face] == 0)
			gl.glGenTextures(1, mTextureIds, face);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureIds[face]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		// The UI thread may have recycled it since; the texture then keeps its old picture.
		if (!bmp.isRecycled())
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
	}
}
