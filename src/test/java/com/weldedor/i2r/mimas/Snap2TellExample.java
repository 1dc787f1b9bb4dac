package com.weldedor.i2r.mimas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/*
 * The library's example, run under Robolectric as its Android host and left out of the default
 * test run: builds a model from a zip of classKey/image files and an optional class-info file,
 * snaps a photo by its path, queries it and prints what matched.
 *   mvn test -Dtest=Snap2TellExample -Dsnap2tell.zip=... [-Dsnap2tell.info=...] -Dsnap2tell.photo=...
 */
@RunWith(RobolectricTestRunner.class)
public class Snap2TellExample {

	@Test
	public void recognisePhoto() {
		Snap2Tell s = new Snap2Tell();
		System.out.println("version: " + s.getVersion());
		s.createModel(System.getProperty("snap2tell.zip"), System.getProperty("snap2tell.info"));
		int id = s.setSnapImagePath(System.getProperty("snap2tell.photo"));
		System.out.println("label: " + s.imageQuerySnap(id));
		for (int i = 0; i < s.numOfClassesMatched(id); i++)
			System.out.println(s.getClassKeyByIndex(id, i, 1) + " " + s.getClassScoreByIndex(id, i));
		s.releaseSnapImage(id);
	}
}
