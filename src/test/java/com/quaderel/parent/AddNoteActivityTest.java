/*
 * Drives AddNoteActivity under Robolectric against StubServer and reads the resulting posts back
 * from the stub server. The editor is opened through WebViewAPI.Addnote or DoDiscuzPost on the
 * main screen, and then its circle popup, location popup, image picker and submit button are
 * exercised. AddNoteActivity.fid, its selected-image list and XueLingBao's post-form fields are
 * static and outlive each activity, so clean resets them before every test. The helpers depend on
 * call order: addnote or discuzPost stores the editor's controller in editor, and pick needs that
 * controller to pause and resume the editor around the picker.
 */
package com.quaderel.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenvidex.WebViewAPI;
import com.melvavel.AppTestCase;
import com.melvavel.R;
import com.melvavel.addimg.AddImageMainActivity;
import com.melvavel.common.XueLingBao;
import com.melvavel.main.MainActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Posting to a circle: AddNoteActivity from the pages' Addnote and DoDiscuzPost, its popups and the picker. */
public class AddNoteActivityTest extends AppTestCase {
	static final String PHONE = "13800000008";

	@Before
	public void clean() {
		// The selected-image list is static, so without this the images chosen in one test would
		// appear in the next test's editor grid.
		AddNoteActivity.GetSelectedImages().clear();
		AddNoteActivity.fid = 0;
		// These fields are reset to empty strings rather than null because the tests detect a
		// loaded post form with formhash.isEmpty().
		XueLingBao.formhash = XueLingBao.posttime = XueLingBao.hash = XueLingBao.uid = "";
	}

	@After
	public void noFix() {
		// The location test sets these properties to get a fix. Clearing them keeps that fix out
		// of later tests, and the same test calls this method partway through to run once without
		// a fix.
		System.clearProperty("stub.location.lat");
		System.clearProperty("stub.location.lng");
	}

	/** The main screen with a stored login and the cookie the auto-login page sets. */
	@Override
	protected MainActivity home() throws Exception {
		storeLogin(PHONE, "123456");
		return super.home();
	}

	/**
	 * This holds the controller of the most recent editor and is set by openEditor. pick pauses
	 * the editor through it while the picker is in front and resumes it afterwards.
	 */
	ActivityController<AddNoteActivity> editor;

	AddNoteActivity addnote(MainActivity main) {
		new WebViewAPI(main).Addnote();
		return openEditor();
	}

	AddNoteActivity discuzPost(MainActivity main, int fid) {
		new WebViewAPI(main).DoDiscuzPost(String.valueOf(fid));
		// The started activity is waited for here, whereas addnote takes it at once, so the editor
		// is not assumed to start within the DoDiscuzPost call.
		waitFor("the editor", () -> shadowOf(app).peekNextStartedActivity() != null);
		return openEditor();
	}

	@SuppressWarnings("unchecked")
	AddNoteActivity openEditor() {
		AddNoteActivity note = next();
		// The cast is unchecked: it holds only while the controller added last belongs to the
		// editor that next() just returned.
		editor = (ActivityController<AddNoteActivity>) controllers.get(controllers.size() - 1);
		return note;
	}

	/** The add tile opens the picker; the first n images are chosen there and handed back. */
	AddImageMainActivity pick(AddNoteActivity note, int n) {
		GridView grid = note.findViewById(R.id.gridView);
		// The add tile is always the grid's last cell. With nothing chosen it is at position 0;
		// with two images chosen it is at position 2.
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		// The editor is paused while the picker covers it and resumed only after the picker has
		// finished, so the caller's grid checks run after the resume.
		editor.pause();
		AddImageMainActivity picker = next();
		GridView images = picker.findViewById(R.id.id_gridView);
		// The first n picker cells are clicked in order. When n is more than the editor still
		// allows, the refusal comes from the picker, as the ten-image pick shows.
		for (int i = 0; i < n; i++)
			images.performItemClick(null, i, 0);
		picker.findViewById(R.id.tv_addimg_submit).performClick();
		assertTrue(picker.isFinishing());
		editor.resume();
		return picker;
	}

	static PopupWindow popup(Activity a, int rowId) {
		// The text field gets focus before the row is clicked. The returned window is simply the
		// latest popup the application shadow recorded.
		shadowOf(a).setCurrentFocus(a.findViewById(R.id.et_idea));
		a.findViewById(rowId).performClick();
		return shadowOf(a.getApplication()).getLatestPopupWindow();
	}

	static String title(Activity a) {
		return text(a, R.id.tv_htq_title);
	}

	/** The width of the row's icon, or the resource it came from. */
	static int icon(ListView list, int row) {
		Drawable d = ((ImageView) list.getChildAt(row).findViewById(R.id.img_icon)).getDrawable();
		// A drawable built from a resource reports that resource's id, while one built from a
		// downloaded image reports 0. In that case the bitmap width is returned instead: 30 for
		// the 30x30 image, and R.drawable.phone_fire for the circle without an image.
		int res = shadowOf(d).getCreatedFromResId();
		return res > 0 ? res : ((BitmapDrawable) d).getBitmap().getWidth();
	}

	@Test
	public void circleRowListsCirclesMostFavouritedFirstAndPickLoadsItsPostForm() throws Exception {
		// This makes one 200x100 photo available for pick(note, 1) near the end of the test.
		photos(200, 100);
		// Circles are added with counts 3, 9 and 5, so the expected list order of 9, 5, 3 shows
		// that the list is sorted by that count.
		StubServer.addCircle("早教圈", 3, "");
		int fid = StubServer.addCircle("亲子圈", 9, StubServer.addImage(png(30, 30, 0xFFFF0000)));
		StubServer.addCircle("学习圈", 5, StubServer.addImage(png(20, 20, 0xFF00FF00)));
		AddNoteActivity note = addnote(home());
		// Addnote opens the editor with no circle chosen, so the title starts empty.
		assertEquals("", title(note));

		PopupWindow window = popup(note, R.id.re_parents);
		assertTrue(window instanceof QZWindow && window.isShowing());
		ListView list = window.getContentView().findViewById(R.id.listview);
		waitFor("the circles", () -> list.getAdapter().getCount() == 3);
		// texts lists each row's name and then its count, one per line.
		assertEquals("亲子圈\n9\n学习圈\n5\n早教圈\n3\n", texts(list));
		// each row its own icon, phone_fire where there is none
		waitFor("the icons", () -> icon(list, 0) == 30 && icon(list, 1) == 20 && icon(list, 2) == R.drawable.phone_fire);
		list.performItemClick(null, 0, 0);
		assertFalse(window.isShowing());
		assertEquals("亲子圈", title(note));
		// Picking the row sets the static fid to the id that addCircle returned for that circle.
		assertEquals(fid, AddNoteActivity.fid);

		// the picked circle's post form is loaded, so the post goes up with its image
		waitFor("the post form", () -> !XueLingBao.formhash.isEmpty());
		type(note, R.id.et_idea, "你好");
		pick(note, 1);
		note.submit.performClick();
		waitFor("the post", () -> note.isFinishing());
		// idle runs the remaining main-thread work so that the success toast is posted before it
		// is read.
		idle();
		assertEquals("发布成功", toast());
		assertEquals(fid, StubServer.posts().get(0).fid);
		assertEquals(1, StubServer.posts().get(0).images.size());
	}

	@Test
	public void theCircleListChangesOnlyOnTheMainThread() throws Exception {
		StubServer.addCircle("亲子圈", 9, "");
		AddNoteActivity note = addnote(home());
		ListView list = popup(note, R.id.re_parents).getContentView().findViewById(R.id.listview);
		Thread.sleep(2000);	//后台线程已读完列表，主线程还没有运行
		// The count is still 0 because the main looper has not run yet. waitFor then lets it run,
		// and the single circle appears.
		assertEquals(0, list.getAdapter().getCount());
		waitFor("the circles", () -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void locationRowListsTheFixAsAnAddress() throws Exception {
		// The fix is shown with four decimals, so 39.9 and 116.4 appear as 39.9000 and 116.4000 in
		// the address.
		System.setProperty("stub.location.lat", "39.9");
		System.setProperty("stub.location.lng", "116.4");
		AddNoteActivity note = addnote(home());
		PopupWindow window = popup(note, R.id.tv_location);
		assertTrue(window instanceof LocationWindow);
		ListView list = window.getContentView().findViewById(R.id.listview);
		assertEquals(1, list.getHeaderViewsCount());	//正在定位...
		idle();
		((LocationWindow) window).mthread.join();
		// the address waits for the main thread, which shows it
		assertEquals(2, list.getAdapter().getCount());
		// Right after the thread ends, the count of 2 is the header plus the no-location entry.
		// Once the main thread runs, the header is removed and the two items are that entry and
		// the address.
		waitFor("the address", () -> list.getHeaderViewsCount() == 0 && list.getAdapter().getCount() == 2);
		assertEquals("不显示位置", list.getAdapter().getItem(0));
		assertEquals("北纬39.9000度,东经116.4000度附近", list.getAdapter().getItem(1));
		// With the header gone, position 1 is the address.
		list.performItemClick(null, 1, 0);
		assertFalse(window.isShowing());
		TextView location = note.findViewById(R.id.tv_location);
		assertEquals("北纬39.9000度,东经116.4000度附近", location.getText().toString());

		// no fix: "不显示位置" stays below the header
		noFix();
		window = popup(note, R.id.tv_location);
		ListView list2 = window.getContentView().findViewById(R.id.listview);
		idle();
		assertEquals(1, list2.getHeaderViewsCount());
		// Without a fix the header stays in place, so the no-location entry moves to adapter
		// position 1. Clicking it resets the row to its prompt text.
		assertEquals("不显示位置", list2.getAdapter().getItem(1));
		list2.performItemClick(null, 1, 0);
		assertEquals("点击添加地理位置", location.getText().toString());
	}

	@Test
	public void addTileOpensThePickerOfUpToNineImagesAndTilesClear() throws Exception {
		// These are ten 40x30 photos given as width/height pairs, one more than the editor can
		// hold.
		File[] files = photos(40, 30, 40, 30, 40, 30, 40, 30, 40, 30, 40, 30, 40, 30, 40, 30, 40, 30, 40, 30);
		AddNoteActivity note = addnote(home());
		GridView grid = note.findViewById(R.id.gridView);
		// With nothing chosen, the grid holds only the add tile and submit is not clickable.
		assertEquals(1, grid.getAdapter().getCount());
		assertFalse(note.submit.isClickable());

		AddImageMainActivity picker = pick(note, 2);
		assertEquals("Camera\n10张\n", texts(picker.findViewById(R.id.id_bottom_ly)));
		GridView images = picker.findViewById(R.id.id_gridView);
		assertEquals(10, images.getAdapter().getCount());
		// Two chosen images plus the add tile make 3 cells, and the first chosen path sits at
		// position 0.
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals(files[0].getAbsolutePath(), grid.getAdapter().getItem(0));
		assertTrue(note.submit.isClickable());

		pick(note, 10);
		// Two images were already held, so this pick is refused beyond seven more and the list
		// stops at 9. At nine images the grid shows no add tile: 9 cells for 9 images.
		assertEquals("最多只能选择7张图片", toast());
		List<String> chosen = AddNoteActivity.GetSelectedImages();
		assertEquals(9, chosen.size());
		assertFalse(chosen.contains("0"));
		assertEquals(9, grid.getAdapter().getCount());

		View tile = grid.getAdapter().getView(4, null, grid);
		// Deselecting the fifth tile removes files[2]'s path, but the list keeps its size of 9
		// with the string "0" in its last slot.
		tile.findViewById(R.id.id_item_select).performClick();
		assertEquals(9, chosen.size());
		assertEquals("0", chosen.get(8));
		assertFalse(chosen.contains(files[2].getAbsolutePath()));
	}

	@Test
	public void submitChecksTheCircleAndTheContentAndReportsARefusal() throws Exception {
		int fid = StubServer.addCircle("亲子圈", 9, "");
		AddNoteActivity note = addnote(home());
		// With fid still 0, the circle check fails first. fid is then set directly, and the empty
		// content triggers the second message.
		note.submit.performClick();
		assertEquals("请选择一个圈子", toast());
		AddNoteActivity.fid = fid;
		note.submit.performClick();
		assertEquals("请输入内容或者上传图片", toast());

		// a circle set without its post form: the server refuses the post
		type(note, R.id.et_idea, "你好");
		note.submit.performClick();
		waitToast("发布失败");
		assertFalse(note.isFinishing());
		assertTrue(StubServer.posts().isEmpty());
	}

	@Test
	public void anUploadThatCannotReachTheServerFailsThePost() throws Exception {
		photos(40, 30);
		AddNoteActivity note = discuzPost(home(), StubServer.addCircle("亲子圈", 9, ""));
		pick(note, 1);
		// The server is stopped only after the editor and the picker are set up, so the failure
		// falls on the upload that submit starts.
		StubServer.stop();
		note.submit.performClick();
		waitToast("发布失败");
		assertFalse(note.mProgressDialog_uploadimg.isShowing());
	}

	@Test
	public void discuzPostUploadsTheImagesAndPostsToTheCircle() throws Exception {
		photos(1200, 900, 200, 100);
		int fid = StubServer.addCircle("亲子圈", 9, "");
		AddNoteActivity note = discuzPost(home(), fid);
		assertEquals("亲子圈", title(note));
		assertEquals(fid, AddNoteActivity.fid);
		// Spaces and an ampersand in the message check that the text reaches the server unchanged.
		type(note, R.id.et_idea, "周末 去公园 & 野餐");
		pick(note, 2);

		note.submit.performClick();
		waitFor("the post", () -> note.isFinishing());
		idle();
		assertEquals("发布成功", toast());
		assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
		List<StubServer.Post> posts = StubServer.posts();
		assertEquals(1, posts.size());
		assertEquals(fid, posts.get(0).fid);
		assertEquals("周末 去公园 & 野餐", posts.get(0).message);
		assertEquals(2, posts.get(0).images.size());
		int sizes = 0;
		for (byte[] image : posts.get(0).images) {
			BufferedImage bm = ImageIO.read(new ByteArrayInputStream(image));
			// Each image's size is folded into width*10000+height so both dimensions can be
			// checked with one sum. For example, 500x375 contributes 5000375 and 200x100
			// contributes 2000100.
			sizes += bm.getWidth() * 10000 + bm.getHeight();
		}
		// 1200x900 is scaled to 500x375; 200x100 goes unscaled
		assertEquals(500 * 10000 + 375 + 200 * 10000 + 100, sizes);
	}

	@Test
	public void editorStateSurvivesARecreation() throws Exception {
		photos(40, 30, 40, 30);
		int fid = StubServer.addCircle("亲子圈", 9, "");
		AddNoteActivity note = discuzPost(home(), fid);
		type(note, R.id.et_idea, "草稿");
		pick(note, 2);
		String formhash = XueLingBao.formhash;
		assertFalse(formhash.isEmpty());

		// the process is gone, and its statics with it
		Bundle saved = new Bundle();
		// This runs the teardown a killed activity goes through and keeps the state it saves in
		// saved.
		editor.pause().saveInstanceState(saved).stop().destroy();
		AddNoteActivity.fid = 0;
		XueLingBao.formhash = XueLingBao.posttime = XueLingBao.hash = XueLingBao.uid = "";
		Intent intent = new Intent(app, AddNoteActivity.class);
		// setup(saved) passes the bundle to onCreate and onRestoreInstanceState, so the title,
		// text, fid, formhash and the grid's two images plus the add tile must all come back from
		// the bundle alone.
		AddNoteActivity again = Robolectric.buildActivity(AddNoteActivity.class, intent).setup(saved).get();
		assertEquals("亲子圈", title(again));
		assertEquals("草稿", text(again, R.id.et_idea));
		assertEquals(fid, AddNoteActivity.fid);
		assertEquals(formhash, XueLingBao.formhash);
		assertEquals(3, ((GridView) again.findViewById(R.id.gridView)).getAdapter().getCount());
	}
}
