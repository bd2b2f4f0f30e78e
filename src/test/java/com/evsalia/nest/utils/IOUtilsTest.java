/*
 * Checks IOUtils under Robolectric on real files in a temporary folder. Large JPEGs are scaled to
 * fit inside 1024 by 768 with their aspect kept, smaller ones are left byte for byte, and deleting
 * a directory removes its nested files and folders.
 */
package com.evsalia.nest.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IOUtilsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Resizes a JPEG of that size, and answers the size it ends at, and whether it was rewritten. */
	private String resized(int width, int height) throws Exception {
		File f = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		byte[] before = Files.readAllBytes(f.toPath());
		IOUtils.resizeImageFile(f);
		Bitmap b = BitmapFactory.decodeFile(f.getPath());
		// " untouched" is added only when the file's bytes equal those written before the resize.
		return b.getWidth() + "x" + b.getHeight() + (Arrays.equals(before, Files.readAllBytes(f.toPath())) ? " untouched" : "");
	}

	@Test
	public void resizeImageFileFitsLargePicturesInside1024x768() throws Exception {
		// 3000x1000 is bound by width: 1024/3000 of 1000 is 341.3, cut to 341. 1000x2000 is bound
		// by height: 768/2000 of 1000 gives 384.
		assertEquals("1024x341", resized(3000, 1000));
		assertEquals("384x768", resized(1000, 2000));
		// 800x600 already fits, so the file is not rewritten.
		assertEquals("800x600 untouched", resized(800, 600));
	}

	@Test
	public void deleteDirectoryRemovesNestedFilesAndFolders() throws Exception {
		File dir = tmp.newFolder("a");
		new File(dir, "b/c").mkdirs();
		new File(dir, "b/c/file.txt").createNewFile();
		new File(dir, "top.txt").createNewFile();
		// True, with the nested b/c folders and both files gone along with a.
		assertTrue(IOUtils.deleteDirectory(dir));
		assertFalse(dir.exists());
	}
}
