/*
 * Launches the app with no stored account and checks that the first activity finishes at once and
 * hands over to the account screen with the login fragment. The screen's texts are printed and a
 * PNG of it is written. Native graphics mode makes drawing produce real pixels.
 */
package com.melvavel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.melvavel.AppTestCase;
import com.melvavel.R;
import com.melvavel.login.AccountActivity;
import com.melvavel.login.LoginFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The start: README's start command runs this test, which prints what the screen shows. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestCase {

	@Test
	public void launcherWithNoAccountOpensTheLoginScreen() throws Exception {
		Activity main = launch();
		assertTrue(main.isFinishing());
		AccountActivity account = next();
		assertEquals(LoginFragment.class,
			account.getSupportFragmentManager().findFragmentById(R.id.account_fragment).getClass());
		View screen = account.getWindow().getDecorView();
		String shown = texts(screen);
		System.out.println("== The screen shows:\n" + shown);
		assertTrue(shown, shown.contains("忘记密码"));
		screenshot(screen, new File("target/start-screen.png"));
	}

	static void screenshot(View screen, File file) throws Exception {
		// Clamps each side to at least 1 pixel, because createBitmap rejects a width or height of
		// 0, which a view that has not been laid out reports.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
			Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Creates the target directory if it is absent, so the file stream can open.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Screenshot: " + file.getAbsolutePath());
	}
}
