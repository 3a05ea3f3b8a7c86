/*
 * Drives the single-image picker opened by the WebView bridge calls for a child photo and a parent
 * photo. Each test opens the picker through a bridge method, then calls upload() to choose a photo
 * and submit it. The test then checks the resulting toast, whether the picker closes and which
 * bytes the server now holds. The parent test runs three uploads in a fixed order: first with no
 * login cookie, then after cookieLoaded() with the first file emptied, then with its bytes
 * restored. Each step relies on the state the step before it left.
 */
package com.melvavel.addimgsingle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.fenvidex.WebViewAPI;
import com.melvavel.AppTestCase;
import com.melvavel.R;
import com.melvavel.main.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

import stubserver.StubServer;

/** Photo upload from the pages' UploadChildPhoto and UploadParentPhoto. */
public class AddImageSingleMainActivityTest extends AppTestCase {
	static final String PHONE = "13800000018";

	/** Chooses one image, and a second that the single picker refuses, then submits. */
	AddImageSingleMainActivity upload() {
		AddImageSingleMainActivity picker = next();
		GridView images = picker.findViewById(R.id.id_gridView);
		// The first grid item is the one kept, and the later byte comparisons treat it as
		// files[0]. Clicking a second item is refused, which the toast on the next line confirms.
		images.performItemClick(null, 0, 0);
		images.performItemClick(null, 1, 0);
		assertEquals("最多只能选择1张图片", toast());
		picker.findViewById(R.id.tv_addimg_submit).performClick();
		// The wait ends on any toast starting with the upload prefix, success or failure, so each
		// caller asserts which of the two it got.
		waitFor("the upload", () -> toast().startsWith("上传"));
		return picker;
	}

	@Test
	public void childPhotoBecomesTheChildsPhotoid() throws Exception {
		File[] files = photos(60, 60, 80, 80);
		String key = storeLogin(PHONE, "123456");
		MainActivity main = launch();
		String kid = kids(key).getJSONObject(0).getString("kidsId");
		new WebViewAPI(main).UploadChildPhoto(kid);
		AddImageSingleMainActivity picker = upload();
		assertEquals("上传成功", toast());
		assertTrue(picker.isFinishing());
		// The kid record is fetched again because its photoid is known only after the upload; the
		// bytes served under that id must equal the chosen file.
		String photoid = kids(key).getJSONObject(0).getString("photoid");
		try (InputStream in = new URL("http://app.example/XueServer/kids/" + photoid).openStream()) {
			assertArrayEquals(Files.readAllBytes(files[0].toPath()), in.readAllBytes());
		}
	}

	@Test
	public void parentPhotoGoesUpWithTheLoginCookieAndAFailureKeepsTheScreen() throws Exception {
		File[] files = photos(60, 60, 80, 80);
		storeLogin(PHONE, "123456");
		MainActivity main = launch();
		// no login cookie yet: the server refuses
		new WebViewAPI(main).UploadParentPhoto();
		AddImageSingleMainActivity picker = upload();
		assertEquals("上传失败", toast());
		assertFalse(picker.isFinishing());
		assertEquals(null, StubServer.parentPhoto(PHONE));

		cookieLoaded();
		// an empty image: the server answers error 6
		byte[] image = Files.readAllBytes(files[0].toPath());
		// Emptying the file in place keeps the same item at index 0 in the picker while its
		// content becomes zero bytes.
		Files.write(files[0].toPath(), new byte[0]);
		new WebViewAPI(main).UploadParentPhoto();
		picker = upload();
		assertEquals("上传失败", toast());
		assertFalse(picker.isFinishing());

		// Restoring the saved bytes lets the third upload succeed and be compared against the
		// original image.
		Files.write(files[0].toPath(), image);
		new WebViewAPI(main).UploadParentPhoto();
		picker = upload();
		assertEquals("上传成功", toast());
		assertTrue(picker.isFinishing());
		assertArrayEquals(Files.readAllBytes(files[0].toPath()), StubServer.parentPhoto(PHONE));
	}
}
