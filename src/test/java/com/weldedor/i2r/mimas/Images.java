package com.weldedor.i2r.mimas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/*
 * Test helpers: a Snap2Tell with the library's default settings, and made images, a white disk on
 * black whose place tells the class (kind) apart, moved right by dx pixels.
 */
final class Images {

	static Snap2Tell library() throws ExSnap2TellException {
		System.clearProperty("snap2tell.unsupported");
		Snap2Tell s = new Snap2Tell();
		s.setThreshold(0.5);
		s.setGPSDistanceParameter(1);
		s.setGPSMethod(1);
		s.setImageSearchMethod(2);
		s.setScoreWeightingMethod(2);
		return s;
	}

	static Mat disk(int kind, int dx) {
		Mat m = Mat.zeros(64, 64, CvType.CV_8UC1);
		Imgproc.circle(m, new Point(12 + 20 * (kind % 3) + dx, 12 + 20 * (kind / 3)), 9, new Scalar(255), -1);
		return m;
	}

	static byte[] bytes(Mat m) {
		byte[] b = new byte[(int) (m.total() * m.channels())];
		m.get(0, 0, b);
		return b;
	}

	static String png(File dir, String name, Mat m) {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Imgcodecs.imwrite(f.getPath(), m);
		return f.getPath();
	}

	/* A zip of entries "classKey/image.png", each followed by its image. */
	static String zip(File file, Object... entries) throws IOException {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				MatOfByte png = new MatOfByte();
				Imgcodecs.imencode(".png", (Mat) entries[i + 1], png);
				z.putNextEntry(new ZipEntry((String) entries[i]));
				z.write(png.toArray());
			}
		}
		return file.getPath();
	}
}
