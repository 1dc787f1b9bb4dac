/*
 * Checks the library version, conversion of NV21 camera frames to RGB, BGR and a cropped Bitmap,
 * the camera details reported before and after a camera snap, and the per-feature gate. The gate
 * reads the comma-separated ids in the system property "snap2tell.unsupported" on each call;
 * Images.library clears that property before it builds its instance.
 */
package com.weldedor.i2r.mimas;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* Loading, frame conversion, camera info and the feature gate. Runs in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class Snap2TellTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/* A 16x8 NV21 frame of grey level 100, reddish (V = 200) in its left half, grey in its right. */
	static byte[] frame() {
		// A 16x8 NV21 frame holds 128 Y bytes and then 64 bytes of interleaved V and U; 128 is
		// neutral chroma.
		byte[] nv21 = new byte[16 * 12];
		java.util.Arrays.fill(nv21, (byte) 128);
		java.util.Arrays.fill(nv21, 0, 16 * 8, (byte) 100);
		// Each chroma row of 16 bytes covers two image rows. The even offsets 0 to 6 are the V
		// bytes for pixel columns 0 to 7, which makes up the left half.
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 8; col += 2)
				nv21[16 * 8 + row * 16 + col] = (byte) 200;
		return nv21;
	}

	@Test
	public void loadsLibrariesAndReportsVersion() throws Exception {
		assertTrue(new Snap2Tell().getVersion().contains("4.6.0"));
	}

	@Test
	public void convertsCameraFrames() throws Exception {
		Snap2Tell s = Images.library();
		byte[] rgb = new byte[16 * 8 * 3];
		s.convertYUV420toRGB(frame(), 16, 8, rgb);
		// BT.601 video range: Y 100 gives grey 98, V 200 adds red
		assertArrayEquals(new byte[] {(byte) 213, 39, 98}, java.util.Arrays.copyOf(rgb, 3));
		assertArrayEquals(new byte[] {98, 98, 98}, java.util.Arrays.copyOfRange(rgb, 3 * 8, 3 * 9));

		byte[] bgr = new byte[20];
		// Only 6 bytes, the first two pixels, are written, so bytes 6 and 7 stay 0.
		s.convertYUV420toColorSpace(frame(), 16, 8, bgr, 6, Snap2Tell.CV_CONVERSION_CODE.CV_YUV2BGR_NV21.getCode());
		assertArrayEquals(new byte[] {rgb[2], rgb[1], rgb[0], rgb[5], rgb[4], rgb[3], 0, 0}, java.util.Arrays.copyOf(bgr, 8));

		// A 4x3 crop at x 6, y 2: bitmap column 1 is frame column 7, in the reddish half, and
		// column 2 is frame column 8, in the grey half.
		Bitmap b = s.cropImageFromCameraToBitmap(frame(), 16, 8, 6, 2, 4, 3);
		assertEquals(4, b.getWidth());
		assertEquals(3, b.getHeight());
		assertEquals(Color.rgb(213, 39, 98), b.getPixel(1, 1));
		assertEquals(Color.rgb(98, 98, 98), b.getPixel(2, 1));
	}

	@Test
	public void reportsCameraInfo() throws Exception {
		Snap2Tell s = Images.library();
		assertEquals(0, s.getImageFrameBuffer());
		// With no frame yet, the defaults fit a 640x480 image with a focal length equal to the
		// width and the centre at half the size.
		assertArrayEquals(new double[] {640, 640, 320, 240}, s.getCameraIntrinsicParams(), 0);
		assertTrue(s.setSnapImageCamera(frame(), 16 * 12, 16, 8, true) > 0);
		assertNotEquals(0, s.getImageFrameBuffer());
		// The same pattern holds after a 16x8 frame: focal 16, centre (8, 4).
		assertArrayEquals(new double[] {16, 16, 8, 4}, s.getCameraIntrinsicParams(), 0);
	}

	/**
	 * Lets the lambdas below throw the checked ExSnap2TellException.
	 */
	interface Gated {
		void run(Snap2Tell s) throws ExSnap2TellException;
	}

	@Test
	public void gatesEachFeatureById() throws Exception {
		Snap2Tell s = Images.library();
		s.createModel(Images.zip(tmp.newFile("model.zip"), "a/a1.png", Images.disk(0, 0)), null);
		// Entry id - 1 calls the feature with that id.
		Gated[] byId = {
			x -> x.setThresholdClass(0.5, "a"),
			x -> x.tuneThreshold("/nonexistent", null),
			x -> x.setGPSDistanceParameter(1),
			x -> x.tuneGPSDistanceParameter(),
			x -> x.setGPSMethod(1),
			x -> x.setImageSearchMethod(2),
			x -> x.setScoreWeightingMethod(2),
			x -> assertEquals("", x.getTrackObjectKey()),
			x -> assertEquals(-1, x.setModel(-1, new double[12])),
		};
		for (int id = 1; id <= byId.length; id++) {
			// Listing the id makes its call throw. Clearing the property afterwards lets the same
			// call, on the same instance, run without throwing.
			System.setProperty("snap2tell.unsupported", "0," + id);
			try {
				byId[id - 1].run(s);
				fail("feature " + id + " ran while unsupported");
			} catch (ExSnap2TellException expected) {
			}
			System.clearProperty("snap2tell.unsupported");
			byId[id - 1].run(s);
		}
	}
}
