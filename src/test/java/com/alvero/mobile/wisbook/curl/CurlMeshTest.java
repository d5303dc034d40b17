/*
 * Checks CurlMesh geometry by reading its vertex buffer as x, y, z triples. A reset mesh lies flat
 * at z = 0 across its rect. After curl the vertices behind the curl line are wrapped round a
 * cylinder of radius r, and past half a turn they lie folded back at height 2r. The last test
 * checks the power-of-two rounding helper.
 */
package com.alvero.mobile.wisbook.curl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.graphics.PointF;
import android.graphics.RectF;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CurlMeshTest {

	private static final float EPS = 1e-4F;

	private static float[] points(CurlMesh mesh) {
		// Duplicating the buffer leaves the mesh's own buffer position alone while the copy is
		// rewound and read up to its limit.
		FloatBuffer b = mesh.mVertices.duplicate();
		b.position(0);
		float[] p = new float[b.remaining()];
		b.get(p);
		return p;
	}

	@Test
	public void flatMeshSpansItsRect() {
		CurlMesh mesh = new CurlMesh(10);
		// The rect's top is 1 and its bottom is -1, so y grows upward.
		mesh.setRect(new RectF(-0.8F, 1F, 0.8F, -1F));
		mesh.reset();
		float[] p = points(mesh);
		float minX = 9, maxX = -9, minY = 9, maxY = -9;
		for (int k = 0; k < p.length; k += 3) {
			minX = Math.min(minX, p[k]);
			maxX = Math.max(maxX, p[k]);
			minY = Math.min(minY, p[k + 1]);
			maxY = Math.max(maxY, p[k + 1]);
			assertEquals(0F, p[k + 2], 0F);
		}
		assertEquals(-0.8F, minX, EPS);
		assertEquals(0.8F, maxX, EPS);
		assertEquals(-1F, minY, EPS);
		assertEquals(1F, maxY, EPS);
	}

	@Test
	public void curlFoldsThePartBehindTheLineBackOverTheCylinder() {
		CurlMesh mesh = new CurlMesh(10);
		mesh.setRect(new RectF(-1F, 1F, 1F, -1F));
		mesh.reset();
		float[] flat = points(mesh);
		// A page turned leftwards from its right edge: the line at x = 0.2, dir pointing left.
		double r = 0.1;
		// The line runs parallel to the y axis, so each vertex's y must stay unchanged.
		mesh.curl(new PointF(0.2F, 0F), new PointF(-1F, 0F), r);
		float[] p = points(mesh);
		int onCylinder = 0, onBack = 0;
		for (int k = 0; k < p.length; k += 3) {
			// For example, with r = 0.1, half a turn takes π·0.1 ≈ 0.314. A vertex at flat x = 1.0
			// has behind = 0.8, so it lands at x = 0.2 − 0.486 = −0.286 with z = 0.2.
			double behind = flat[k] - 0.2;
			assertEquals(flat[k + 1], p[k + 1], EPS);
			if (behind <= 0) {
				assertEquals(flat[k], p[k], EPS);
				assertEquals(0F, p[k + 2], 0F);
			} else if (behind < Math.PI * r) {
				// on the cylinder: radius r round the axis above the line
				double dx = p[k] - 0.2, dz = p[k + 2] - r;
				assertEquals(r, Math.sqrt(dx * dx + dz * dz), EPS);
				assertTrue(p[k] >= 0.2F - EPS && p[k] <= 0.2F + r + EPS);
				onCylinder++;
			} else {
				// past half a turn: flat on top at 2r, folded back beyond the line
				assertEquals(2 * r, p[k + 2], EPS);
				assertEquals(0.2 - (behind - Math.PI * r), p[k], EPS);
				onBack++;
			}
		}
		// Requires at least one vertex both on the cylinder and on the folded-back part, so
		// neither branch passes without being checked.
		assertTrue(onCylinder > 0 && onBack > 0);
	}

	@Test
	public void nextHighestPowerOfTwo() {
		// Powers of two map to themselves, and other values round up, so 513 becomes 1024 and 1080
		// becomes 2048.
		assertEquals(1, CurlMesh.getNextHighestPO2(1));
		assertEquals(512, CurlMesh.getNextHighestPO2(512));
		assertEquals(1024, CurlMesh.getNextHighestPO2(513));
		assertEquals(2048, CurlMesh.getNextHighestPO2(1080));
	}
}
