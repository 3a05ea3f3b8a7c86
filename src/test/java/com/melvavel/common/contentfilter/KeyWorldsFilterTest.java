/*
 * Checks KeyWorldsFilter, which loads keyword weights from a file, stream, reader or Builder. A
 * loaded list needs a !level= line, and a list without one throws. Each scan returns the summed
 * weight of its matches, and isAccess compares the last scan with the level. create(app) returns a
 * filter with level 0 even when a keyword file exists in the files dir.
 */
package com.melvavel.common.contentfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvavel.AppTestCase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;

import org.junit.Test;

public class KeyWorldsFilterTest extends AppTestCase {

	@Test
	public void aKeywordFileWeighsEachScanAgainstItsLevel() throws Exception {
		// Lines starting with # and blank lines carry no keyword; each other line gives a word and
		// its weight.
		File words = write(new File(app.getCacheDir(), "kw.txt"), "!level=6\n# 注释 9\n\n美女 1\n夜店 3\n");
		KeyWorldsFilter filter = KeyWorldsFilter.create(words);
		assertEquals(6, filter.getLevel());
		assertTrue("nothing scanned yet", filter.isAccess());
		// Trace: 美女 occurs twice at weight 1 and 夜店 once at weight 3, so the score is 5, below the
		// level of 6, and access stays allowed.
		assertEquals(5, filter.parase(write(new File(app.getCacheDir(), "page.txt"), "美女夜店\n美女\n")));
		assertTrue(filter.isAccess());
		// a second scan starts from 0 and reaches the level
		assertEquals(6, filter.parase(new StringReader("美女美女夜店美女")));
		// A score exactly equal to the level, 6 of 6, already denies access.
		assertFalse(filter.isAccess());
		// 夜店 twice at weight 3 gives 6.
		assertEquals(6, KeyWorldsFilter.create(new ByteArrayInputStream("!level=6\n夜店 3".getBytes("UTF-8")))
			.parase("夜店 夜店"));
		try {
			KeyWorldsFilter.create(new StringReader("美女 1\n"));
			fail("a file without !level= was taken");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void theBuilderDropsEmptyWordsAndWeightsBelowOne() {
		KeyWorldsFilter filter = KeyWorldsFilter.Bulder.newInstance().setLevel(3).addKeyworld("aa", 2)
			.addKeyworld("a", -1).addKeyworld("", 5).addKeyworld(null, 1).build();
		// non-overlapping: "aaaaa" holds "aa" twice
		assertEquals(4, filter.parase("aaaaa"));
		assertEquals(0, filter.parase((String) null));
		// Without setLevel, the same keyword scores 0.
		assertEquals(0, KeyWorldsFilter.Bulder.newInstance().addKeyworld("aa", 2).build().parase("aa"));
	}

	@Test
	public void theAppsFilterIsTheDefaultWhateverItFinds() throws Exception {
		KeyWorldsFilter none = KeyWorldsFilter.create(app);
		assertEquals(0, none.getLevel());
		write(new File(app.getFilesDir(), "keyworldFilter.dat"), "!level=1\n美女 1\n");
		KeyWorldsFilter found = KeyWorldsFilter.create(app);
		// The keyword file written under the files dir changes nothing, since the filter still has
		// level 0, scores 0 and writes no keyworld.txt to the cache.
		assertEquals(0, found.getLevel());
		assertEquals(0, found.parase("美女"));
		assertFalse(new File(app.getCacheDir(), "keyworld.txt").exists());
	}
}
