/*
 * Builds a two-class model from a zip before each test, snaps greyscale disks with setSnapImage,
 * and checks the label imageQuerySnap returns: the class's index (a 0, b 1), or -1 when nothing
 * passes the 0.5 threshold. The tests cover building, saving, loading, merging and editing models,
 * each way a snap can be made, and how matches are ranked. Snap ids stay valid when the model is
 * rebuilt, so one snap can be queried against several models.
 */
package com.weldedor.i2r.mimas;

import static com.weldedor.i2r.mimas.Images.bytes;
import static com.weldedor.i2r.mimas.Images.disk;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

/* The model database, snapped images and recognition. */
@RunWith(RobolectricTestRunner.class)
public class Snap2TellRecognitionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Snap2Tell s;
	String zip;  // class a (label 0) of two images, class b (label 1) of one

	@Before
	public void makeModelZip() throws Exception {
		s = Images.library();
		zip = Images.zip(tmp.newFile("model.zip"), "a/a1.png", disk(0, 0), "a/a2.png", disk(0, -2), "b/b1.png", disk(4, 0));
	}

	int snap(Mat grey) {
		return s.setSnapImage(bytes(grey), grey.cols(), grey.rows(), true);
	}

	int query(Mat grey) {
		return s.imageQuerySnap(snap(grey));
	}

	@Test
	public void buildsModels() throws Exception {
		assertTrue(s.createModel());
		// createModel with no arguments succeeds but holds no classes, so any query gives -1.
		assertEquals(-1, query(disk(0, 0)));
		assertTrue(s.createModel(zip, null));
		// disk(0, 2) has its centre at x 14, two pixels from a1 at 12, and 22 pixels from b's
		// centre at (32, 32).
		assertEquals(0, query(disk(0, 2)));
		assertEquals(1, query(disk(4, 2)));

		// class info gives b a place 1000 km from the snap
		File info = tmp.newFile("info.txt");
		// Nine degrees of latitude at about 111.2 km each puts b roughly 1000 km from a snap at
		// (0, 0).
		Files.writeString(info.toPath(), "b 9.0 0.0\n");
		int far = snap(disk(4, 2));
		s.setGpsInfo(far, true, 0, 0);
		// A model built without info gives b no place, so the GPS data on the snap leaves the
		// label at 1.
		assertEquals(1, s.imageQuerySnap(far));
		assertTrue(s.createModel(zip, info.getPath()));
		// With GPS method 1 and parameter 1, the score falls to about 1 / (1 + 1000), well under
		// 0.5.
		assertEquals(-1, s.imageQuerySnap(far));

		// A failed build returns false and leaves no usable model: the previous model no longer
		// answers.
		assertFalse(s.createModel(tmp.getRoot() + "/missing.zip", null));
		assertEquals(-1, query(disk(0, 0)));
	}

	@Test
	public void keepsModels() throws Exception {
		s.createModel(zip, null);
		int b = snap(disk(4, 2));
		s.imageQuerySnap(b);
		double score = s.getClassScoreByIndex(b, 0);
		String saved = tmp.newFolder("saved").getPath();
		s.saveModel(saved);
		s.releaseModel();
		assertEquals(-1, s.imageQuerySnap(b));
		// loadModel returns the number of classes it read; the same score within 1e-6 shows the
		// saved model scores as before.
		assertEquals(2, s.loadModel(saved));
		assertEquals(1, s.imageQuerySnap(b));
		assertEquals(score, s.getClassScoreByIndex(b, 0), 1e-6);

		s.createModel(Images.zip(tmp.newFile("more.zip"), "c/c1.png", disk(8, 0), "b/b2.png", disk(4, 2)), null);
		String more = tmp.newFolder("more").getPath();
		s.saveModel(more);
		s.loadModel(saved);
		// Merging adds c as a third class with label 2 and adds b2 to the existing class b.
		assertEquals(3, s.addModelToModel(more));
		assertEquals(2, query(disk(8, 1)));
		s.imageQuerySnap(b);
		// b2 is disk(4, 2), the very image snapped as b.
		assertEquals(1.0, s.getClassScoreByIndex(b, 0), 1e-6);  // b2 joined class b

		assertEquals(-1, s.loadModel(tmp.getRoot() + "/none"));
		assertEquals(-1, s.addModelToModel(tmp.getRoot() + "/none"));
	}

	@Test
	public void editsModels() throws Exception {
		s.createModel(zip, null);
		s.removeImageFromModel("a", "a1");
		assertEquals(0, query(disk(0, 0)));
		s.removeImageFromModel("a", "a2");
		assertEquals(-1, query(disk(0, 0)));
		// With both of a's images removed, a no longer answers and b moves from label 1 to label
		// 0.
		assertEquals(0, query(disk(4, 0)));
	}

	@Test
	public void snapsImagesEveryWay() throws Exception {
		s.createModel(zip, null);
		Mat b = disk(4, 1);
		assertEquals(1, s.imageQuerySnap(s.setSnapImagePath(Images.png(tmp.getRoot(), "b.png", b))));
		assertEquals(1, query(b));
		Mat rgb = new Mat();
		Imgproc.cvtColor(b, rgb, Imgproc.COLOR_GRAY2RGB);
		assertEquals(1, s.imageQuerySnap(s.setSnapImage(bytes(rgb), 64, 64, false)));

		// A 64x64 NV21 frame needs 64 * 96 bytes: 4096 of Y, then 2048 of chroma, padded here with
		// zeros.
		byte[] nv21 = Arrays.copyOf(bytes(b), 64 * 96);
		assertEquals(1, s.imageQuerySnap(s.setSnapImageCamera(nv21, nv21.length, 64, 64, true)));
		assertEquals(1, s.imageQuerySnap(s.setImage(nv21, nv21.length, 64, 64, false)));
		// a 128x64 NV21 frame with the image in the right half of its Y plane
		Mat wide = Mat.zeros(96, 128, CvType.CV_8UC1);
		b.copyTo(wide.submat(0, 64, 64, 128));
		byte[] frame = bytes(wide);
		// The arguments are frame width 128 and height 64, then a 64x64 crop at x 64, y 0.
		assertEquals(1, s.imageQuerySnap(s.setSnapCroppedImageCamera(frame, 128, 64, 64, 0, 64, 64)));
		assertEquals(1, s.imageQuerySnap(s.setSnapCroppedImageFromCamera2(frame, 128, 64, 64, 0, 64, 64, true)));

		int id = snap(b);
		assertEquals(0, s.releaseSnapImage(id));
		assertEquals(-1, s.releaseSnapImage(id));
		assertEquals(-1, s.imageQuerySnap(id));
		assertEquals(-1, s.setSnapImagePath(tmp.getRoot() + "/none.png"));
		assertEquals(-1, s.setSnapImageCamera(new byte[100], 100, 64, 64, true));
		// The length argument of 64 is below the 6144 bytes a 64x64 frame needs, so the call fails
		// even though the array is large enough.
		assertEquals(-1, s.setImage(nv21, 64, 64, 64, false));
		// A crop starting at x 80 reaches column 144, past the 128-pixel frame.
		assertEquals(-1, s.setSnapCroppedImageCamera(frame, 128, 64, 80, 0, 64, 64));
	}

	@Test
	public void recognisesAndRanks() throws Exception {
		s.createModel(zip, null);
		int a = snap(disk(0, 2));
		// Before any query, no classes are counted as matched.
		assertEquals(0, s.numOfClassesMatched(a));
		assertEquals(0, s.imageQuerySnap(a));
		assertEquals(1, query(disk(4, -2)));
		assertEquals(-1, query(disk(8, 0)));
		// Queries on other ids leave a's result alone: only a passed the 0.5 threshold.
		assertEquals(1, s.numOfClassesMatched(a));

		s.setThreshold(0);
		s.imageQuerySnap(a);
		assertEquals(2, s.numOfClassesMatched(a));
		// At threshold 0 both classes are listed, highest score first.
		assertEquals("a", s.getClassKeyByIndex(a, 0, 1));
		assertEquals("b", s.getClassKeyByIndex(a, 1, 1));
		assertTrue(s.getClassScoreByIndex(a, 0) > s.getClassScoreByIndex(a, 1));
		assertTrue(s.getClassScoreByIndex(a, 1) > 0);
		// An index past the list gives null for the key and -1 for the score.
		assertNull(s.getClassKeyByIndex(a, 2, 1));
		assertEquals(-1, s.getClassScoreByIndex(a, 2), 0);
	}
}
