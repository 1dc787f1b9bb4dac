/*
 * Starts each test from a model of classes a (disk kind 0) and b (disk kind 4) and checks how the
 * global and per-class thresholds, threshold tuning on folders of test images, GPS weighting and
 * the search and weighting methods change labels and scores. Settings stay on the instance between
 * queries, so later queries in a test see earlier calls to the setters.
 */
package com.weldedor.i2r.mimas;

import static com.weldedor.i2r.mimas.Images.bytes;
import static com.weldedor.i2r.mimas.Images.disk;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;

/* Thresholds, threshold tuning, GPS, and the search and weighting methods. */
@RunWith(RobolectricTestRunner.class)
public class Snap2TellTuningTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Snap2Tell s;

	@Before
	public void twoClasses() throws Exception {
		s = Images.library();
		s.createModel(Images.zip(tmp.newFile("model.zip"), "a/a1.png", disk(0, 0), "b/b1.png", disk(4, 0)), null);
	}

	int snap(Mat grey) {
		return s.setSnapImage(bytes(grey), 64, 64, true);
	}

	@Test
	public void thresholdsDecideWhatPasses() throws Exception {
		int a = snap(disk(0, 2)), b = snap(disk(4, 2));
		s.setThreshold(0.95);
		assertEquals(-1, s.imageQuerySnap(a));
		s.setThreshold(0.5);
		assertEquals(0, s.imageQuerySnap(a));
		// A class threshold applies to a alone; b still passes at the global 0.5.
		s.setThresholdClass(0.95, "a");
		assertEquals(-1, s.imageQuerySnap(a));
		assertEquals(1, s.imageQuerySnap(b));
	}

	@Test
	public void tunesThresholdOnTestImages() throws Exception {
		File dir = tmp.newFolder("test");
		for (int dx = 1; dx <= 3; dx++) {
			Images.png(dir, "a/" + dx + ".png", disk(0, dx));
			Images.png(dir, "b/" + dx + ".png", disk(4, -dx));
			// Test folders hold class/dx.png, three shifts for each class.
			Images.png(dir, "n/" + dx + ".png", disk(8, dx));  // a class the model lacks
		}
		s.setThreshold(0.99);
		int a = snap(disk(0, 3)), b = snap(disk(4, -3)), n = snap(disk(8, 1));
		assertEquals(-1, s.imageQuerySnap(a));
		s.tuneThreshold(dir.getPath(), null);
		assertEquals(0, s.imageQuerySnap(a));
		assertEquals(1, s.imageQuerySnap(b));
		// After tuning, a and b pass while n, a class the model lacks, is still rejected.
		assertEquals(-1, s.imageQuerySnap(n));
	}

	@Test
	public void gpsLowersFarClasses() throws Exception {
		File info = tmp.newFile("info.txt");
		Files.writeString(info.toPath(), "a 1.0 0.0\nb 0.0 0.0\n");  // 111.2 km apart
		s.createModel(Images.zip(tmp.newFile("gps.zip"), "a/a1.png", disk(0, 0), "b/b1.png", disk(4, 0)), info.getPath());
		int b = snap(disk(4, 0));
		// Each class is half of 111.2 km, 55.6 km, from the snap.
		s.setGpsInfo(b, true, 0.5, 0.0);  // 55.6 km from each
		// With parameter 1, method 1 gives 1 / (1 + 55.6), about 0.018, under 0.5.
		assertEquals(-1, s.imageQuerySnap(b));
		s.setGPSDistanceParameter(100);
		assertEquals(1, s.imageQuerySnap(b));
		// 100 / (100 + 55.6) is about 0.643.
		assertEquals(100 / 155.6, s.getClassScoreByIndex(b, 0), 1e-3);
		s.setGPSMethod(2);
		s.imageQuerySnap(b);
		// Method 2 gives exp(-55.6 / 100).
		assertEquals(Math.exp(-0.556), s.getClassScoreByIndex(b, 0), 1e-3);

		s.setGPSMethod(1);
		s.setGPSDistanceParameter(1);
		assertEquals(-1, s.imageQuerySnap(b));
		s.tuneGPSDistanceParameter();
		assertEquals(1, s.imageQuerySnap(b));
		// A score of 2/3 at 55.6 km fits a parameter of 111.2, since 111.2 / (111.2 + 55.6) = 2/3.
		assertEquals(2 / 3.0, s.getClassScoreByIndex(b, 0), 1e-3);
	}

	@Test
	public void searchAndWeightingMethodsChangeScores() throws Exception {
		// The new model replaces the two-class one: x holds copies of both disks, y only the
		// kind-4 disk, z only the kind-0 disk.
		s.createModel(Images.zip(tmp.newFile("m.zip"), "x/p0.png", disk(0, 0), "x/p1.png", disk(4, 0),
			"y/p1.png", disk(4, 0), "z/p0.png", disk(0, 0)), null);
		s.setThreshold(0);
		int id = snap(disk(0, 0));
		s.imageQuerySnap(id);
		// The snap is identical to p0, so the top class scores exactly 1.
		assertEquals(1.0, s.getClassScoreByIndex(id, 0), 1e-6);
		double other = s.getClassScoreByIndex(id, 2);  // y, p1 alone
		s.setImageSearchMethod(3);
		s.imageQuerySnap(id);
		assertEquals("z", s.getClassKeyByIndex(id, 0, 1));
		assertEquals("x", s.getClassKeyByIndex(id, 1, 1));
		// Method 3 averages over a class's images: z has only p0 and scores 1, while x averages
		// p0's 1 with p1's score.
		assertEquals((1 + other) / 2, s.getClassScoreByIndex(id, 1), 1e-6);

		s.setImageSearchMethod(2);
		s.setScoreWeightingMethod(1);
		s.imageQuerySnap(id);
		assertEquals(0.5, s.getClassScoreByIndex(id, 0), 1e-6);  // x and z tie at 1
		assertEquals(0.5, s.getClassScoreByIndex(id, 1), 1e-6);
		// With weighting method 1, x and z, each holding p0, drop to 0.5, while y keeps the score
		// of its p1.
		assertEquals(other, s.getClassScoreByIndex(id, 2), 1e-6);
	}
}
