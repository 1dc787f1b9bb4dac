/*
 * Saves a server model of classes a and b, then builds a client model holding only class c, so the
 * two can be told apart. The simulated server loads the saved folder and answers remote queries on
 * its own, filling a 12-value pose. A remote match passed to setModel starts tracking,
 * imageQueryTrack follows the object from frame to frame, and imageStopTrack ends it.
 */
package com.weldedor.i2r.mimas;

import static com.weldedor.i2r.mimas.Images.bytes;
import static com.weldedor.i2r.mimas.Images.disk;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* The simulated server and pose tracking. */
@RunWith(RobolectricTestRunner.class)
public class Snap2TellTrackingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Snap2Tell s;
	String saved;  // classes a (label 0) and b (label 1)

	@Before
	public void saveServerModel() throws Exception {
		s = Images.library();
		s.createModel(Images.zip(tmp.newFile("model.zip"), "a/a1.png", disk(0, 0), "b/b1.png", disk(4, 0)), null);
		saved = tmp.newFolder("saved").getPath();
		s.saveModel(saved);
		s.createModel(Images.zip(tmp.newFile("client.zip"), "c/c1.png", disk(8, 0)), null);
	}

	/* An NV21 frame of the disk of that kind moved right by dx. */
	int frame(int kind, int dx) {
		// Pads the 64x64 Y plane to a full NV21 frame of 64 * 96 bytes.
		byte[] nv21 = Arrays.copyOf(bytes(disk(kind, dx)), 64 * 96);
		return s.setImage(nv21, nv21.length, 64, 64, false);
	}

	@Test
	public void simulatedServerAnswersApartFromClient() throws Exception {
		// Returns the number of classes loaded.
		assertEquals(2, s.simulateServerLoadModel(saved));
		double[] pose = new double[12];
		int b = frame(4, 2);
		assertEquals(1, s.simulateImageQueryRemote(b, 0.5, pose));
		// The values read as a 3x4 matrix row by row: identity rotation, with the x translation at
		// index 3 equal to the 2-pixel shift, within 0.3.
		assertArrayEquals(new double[] {1, 0, 0, 2, 0, 1, 0, 0, 0, 0, 1, 0}, pose, 0.3);
		// A threshold of 0.99 is above the shifted disk's score.
		assertEquals(-1, s.simulateImageQueryRemote(b, 0.99, pose));
		// The client model has no class b, and it answers c with label 0 even while the server
		// holds a and b.
		assertEquals(-1, s.imageQuerySnap(b));
		assertEquals(0, s.imageQuerySnap(frame(8, 1)));
		s.simulateServerReleaseModel();
		assertEquals(-1, s.simulateImageQueryRemote(b, 0, pose));
		// Releasing the server model leaves the client model working.
		assertEquals(0, s.imageQuerySnap(frame(8, 1)));
		assertEquals(-1, s.simulateServerLoadModel(tmp.getRoot() + "/none"));
	}

	@Test
	public void tracksAMovingObject() throws Exception {
		s.simulateServerLoadModel(saved);
		double[] pose = new double[12];
		int first = frame(4, 0);
		assertEquals(1, s.simulateImageQueryRemote(first, 0.5, pose));
		// setModel returns 0 and starts tracking the object the remote query found.
		assertEquals(0, s.setModel(first, pose));
		assertEquals("b", s.getTrackObjectKey());

		double[] now = new double[12];
		// Tracking a frame moved 4 pixels returns 0 and sets the pose translation to 4.
		assertEquals(0, s.imageQueryTrack(frame(4, 4), 0.3));
		s.getPoseMatrix(now);
		assertArrayEquals(new double[] {1, 0, 0, 4, 0, 1, 0, 0, 0, 0, 1, 0}, now, 0.3);
		assertEquals(0, s.imageQueryTrack(frame(4, -4), 0.3));
		s.getPoseMatrix(now);
		assertEquals(-4, now[3], 0.3);
		// A different object, disk kind 0, is not followed.
		assertEquals(-1, s.imageQueryTrack(frame(0, 0), 0.3));

		s.imageStopTrack();
		assertEquals("", s.getTrackObjectKey());
		assertEquals(-1, s.imageQueryTrack(frame(4, 4), 0.3));
		s.getPoseMatrix(now);
		// Once tracking stops, the pose is reset to identity with no translation, matched exactly.
		assertArrayEquals(new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0}, now, 0);
	}
}
