/*
 * Checks ZipUtils.zip and unZip on folders under the cache dir. A folder's entries are prefixed
 * with the folder's own name. The zip lands beside the folder by default or in a given folder, and
 * unZip extracts into a given folder or next to the zip. An entry whose path leaves the target is
 * refused with an IOException before anything is written. read() decodes a whole file as UTF-8.
 */
package com.melvavel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvavel.AppTestCase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ZipUtilsTest extends AppTestCase {

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void aFolderZipsUnderItsParentAndUnzipsToAFolderOrBesideTheZip() throws Exception {
		File root = new File(app.getCacheDir(), "z");
		File dir = new File(root, "docs");
		write(new File(dir, "a.txt"), "A");
		write(new File(dir, "sub/b.txt"), "B");
		File zip = ZipUtils.zip(dir);
		// By default the zip is placed in the folder's parent and named after the folder with
		// .zip.
		assertEquals(new File(root, "docs.zip"), zip);
		List<String> names = new ArrayList<String>();
		try (ZipFile zf = new ZipFile(zip)) {
			for (ZipEntry e : Collections.list(zf.entries()))
				names.add(e.getName().replaceFirst("^/", ""));
		}
		Collections.sort(names);
		assertEquals("[docs/a.txt, docs/sub/b.txt]", names.toString());

		File out = new File(root, "out");
		out.mkdirs();
		// unZip returns the files it wrote, one per entry, so two here.
		assertEquals(2, ZipUtils.unZip(zip, out.getPath()).size());
		assertEquals("B", read(new File(out, "docs/sub/b.txt")));
		XueLingBao.deleteDir(dir);
		// With no target, unZip extracts beside the zip, recreating docs under root after
		// deleteDir removed it.
		assertEquals(2, ZipUtils.unZip(zip).size());
		assertEquals("A", read(new File(dir, "a.txt")));
	}

	@Test
	public void aFolderGivenByARelativePathZipsUnderItsOwnName() throws Exception {
		File root = new File(app.getCacheDir(), "z4");
		File dir = new File(root, "docs");
		write(new File(dir, "a.txt"), "A");
		// The path is made relative to the working directory, so the entry names must come from
		// the folder's own name rather than from the whole path given.
		File relative = new File(Paths.get("").toAbsolutePath().relativize(dir.toPath()).toString());
		File zip = ZipUtils.zip(relative, root.getPath());
		try (ZipFile zf = new ZipFile(zip)) {
			assertEquals("docs/a.txt", zf.entries().nextElement().getName().replaceFirst("^/", ""));
		}
	}

	@Test
	public void aFileZipsWithoutItsLastExtensionIntoAFolderNotOntoAFile() throws Exception {
		File root = new File(app.getCacheDir(), "z2");
		File src = write(new File(root, "x.tar.gz"), "X");
		File zip = ZipUtils.zip(src, new File(root, "to").getPath());
		// Only the last extension is replaced, so x.tar.gz becomes x.tar.zip inside the to folder.
		assertEquals(new File(root, "to/x.tar.zip"), zip);
		List<File> files = ZipUtils.unZip(zip, new File(root, "back").getPath());
		assertEquals("X", read(files.get(0)));
		try {
			// A target path naming an existing file makes zip throw IOException.
			ZipUtils.zip(src, src.getPath());
			fail("zipped onto a file");
		} catch (IOException expected) {
		}
	}

	@Test
	public void anEntryOutsideTheTargetIsRefusedBeforeItIsWritten() throws Exception {
		File root = new File(app.getCacheDir(), "z3");
		File out = new File(root, "out");
		new File(root, "out2").mkdirs();
		out.mkdirs();
		File zip = new File(root, "evil.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			// The entry name climbs out of out into the sibling folder out2.
			zos.putNextEntry(new ZipEntry("../out2/x.txt"));
			zos.write("evil".getBytes("UTF-8"));
			zos.closeEntry();
		}
		try {
			ZipUtils.unZip(zip, out.getPath());
			fail("an entry outside the target was taken");
		} catch (IOException expected) {
		}
		// Neither out2 nor out gains any file, so the refusal came before writing.
		assertFalse(new File(root, "out2/x.txt").exists());
		assertTrue(out.list().length == 0);
	}
}
