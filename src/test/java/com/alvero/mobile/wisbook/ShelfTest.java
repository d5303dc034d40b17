/*
 * Robolectric tests that drive the shelf screen through the host.Shelf helpers and compare its
 * rows, printed one "[row] title" line each. On disk a book is a folder whose name starts with "B"
 * and a category is a folder starting with "D" under books(). Each test first writes folders there
 * and then starts the app, so the shelf reads them at start. The tests also check the category
 * editor, the long-press menu and AppUtils.mergeDirToCats.
 */
package com.alvero.mobile.wisbook;

import static com.alvero.mobile.wisbook.host.Shelf.books;
import static com.alvero.mobile.wisbook.host.Shelf.click;
import static com.alvero.mobile.wisbook.host.Shelf.dialog;
import static com.alvero.mobile.wisbook.host.Shelf.find;
import static com.alvero.mobile.wisbook.host.Shelf.menu;
import static com.alvero.mobile.wisbook.host.Shelf.ok;
import static com.alvero.mobile.wisbook.host.Shelf.pick;
import static com.alvero.mobile.wisbook.host.Shelf.room;
import static com.alvero.mobile.wisbook.host.Shelf.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.alvero.mobile.wisbook.book.BookCatsActivity;
import com.alvero.mobile.wisbook.host.App;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J2 the shelf list, J4 categories and the shelf's long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

	/** Makes a book folder (path under the books folder) holding one chapter. */
	static File book(String path, long modified) throws Exception {
		// The path may hold a category folder, as "Dnovels/Btwo"; mkdirs creates both levels at
		// once.
		File f = new File(books(), path);
		f.mkdirs();
		// The chapter's text is the path itself, so each book folder holds one non-empty file.
		Files.write(new File(f, "01.txt").toPath(), path.getBytes("UTF-8"));
		// The time is set only after the chapter is written, because adding a file to the folder
		// would update its modified time again.
		f.setLastModified(modified);
		return f;
	}

	@Test
	public void listsDefaultBooksCategoriesAndCovers() throws Exception {
		Activity room = room(App.start());
		// first start on an empty shelf: the default books come from the asset
		assertEquals("[row] 书房小记\n", rows(room));
		// File.list gives no fixed order, so the chapter names are sorted before they are
		// compared.
		String[] chapters = new File(books(), "B书房小记").list();
		Arrays.sort(chapters);
		assertEquals("[01 灯下.txt, 02 茶馆.txt]", Arrays.toString(chapters));

		long now = System.currentTimeMillis();
		File two = book("Dnovels/Btwo", now);
		// A 28 by 32 bitmap in one known colour, so any pixel read back later identifies it.
		Bitmap cover = Bitmap.createBitmap(28, 32, Bitmap.Config.ARGB_8888);
		cover.eraseColor(0xFF336699);
		// cover_file is appended to the folder path as a string, so the cover is written at that
		// path.
		try (FileOutputStream out = new FileOutputStream(two + MyApp.cover_file)) {
			cover.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A wisbook.cfg holding "PDF" is written into this book's folder; the category still
		// counts it, giving novels(2).
		Files.write(new File(book("Dnovels/Bpaper", now), "wisbook.cfg").toPath(), "PDF".getBytes());
		// "one" is one second newer than the two books in novels.
		book("Bone", now + 1000);
		// Starting again makes the shelf read the folders just written.
		room = room(App.start());
		assertEquals("[row] novels(2)\n[row] one\n[row] 书房小记\n", rows(room));
		ListView lv = room.findViewById(R.id.listview1);
		pick(lv, "novels(2)");
		// a category opens with its books under it (in folder order), the PDF book among them
		String open = rows(room);
		assertTrue(open, open.startsWith("[row] novels(2)\n") && open.endsWith("[row] one\n[row] 书房小记\n"));
		assertTrue(open, open.contains("[row] two\n") && open.contains("[row] paper\n"));
		int at = 2;
		while (!((MyListAdapter.ItemVO) lv.getItemAtPosition(at)).title_disp.equals("two")) at++;
		// getView builds the row again, so the icon can be read from a fresh row view.
		Drawable icon = ((ImageView) lv.getAdapter().getView(at, null, lv).findViewById(R.id.icon)).getDrawable();
		// Pixel (10, 10) lies inside the 28 by 32 cover and must keep 0xFF336699, which shows the
		// cover file became the row's icon.
		assertEquals(0xFF336699, ((BitmapDrawable) icon).getBitmap().getPixel(10, 10));
		// Picking an open category closes it, and the rows return to the closed list.
		pick(lv, "novels(2)");
		assertEquals("[row] novels(2)\n[row] one\n[row] 书房小记\n", rows(room));
	}

	@Test
	public void categoriesAndTheLongPressMenu() throws Exception {
		book("Bone", System.currentTimeMillis() + 1000);
		book("Dnovels/Btwo", System.currentTimeMillis());
		MyTabActivity tabs = App.start();
		Activity room = room(tabs);
		// Menu item 3 opens BookCatsActivity; its text field starts with the names of the category
		// folders found.
		menu(tabs, 3);
		BookCatsActivity cats = App.next(BookCatsActivity.class);
		EditText text = cats.findViewById(R.id.txtCats);
		assertEquals("novels", text.getText().toString());
		text.setText("novels poems (Uncategorized)");
		click(cats, R.id.btnSave);
		assertTrue(cats.isFinishing());
		assertEquals("novels poems", ((MyApp) cats.getApplication()).getPreference("bookcats"));

		ListView lv = room.findViewById(R.id.listview1);
		// The extra true makes pick a long press, which opens the book menu.
		pick(lv, "one", true);
		assertEquals("Book\n[row] Delete\n[row] Move to\n[row] Rename\n[row] Upload\n", dialog());
		pick("Move to");
		assertEquals("Move to category\n[row] novels\n[row] poems\n[row] (Uncategorized)\n", dialog());
		pick("novels");
		// With "one" moved into novels, the root shows only the closed category, now counting 2.
		assertEquals("[row] novels(2)\n", rows(room));
		pick(lv, "novels(2)");
		pick(lv, "one", true);
		pick("Move to");
		pick("(Uncategorized)");
		// back at the root; the category it left stays open
		assertEquals("[row] novels(1)\n[row] two\n[row] one\n", rows(room));

		pick(lv, "one", true);
		pick("Rename");
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("uno");
		ok();
		assertEquals("[row] novels(1)\n[row] uno\n", rows(room));
		// Renaming moves the folder to "Buno", and its chapter goes with it.
		assertTrue(new File(books(), "Buno/01.txt").exists());

		pick(lv, "uno", true);
		pick("Delete");
		ok();
		assertEquals("[row] novels(1)\n", rows(room));
		pick(lv, "novels(1)", true);
		// A category's long-press menu offers only Delete and Move to.
		assertEquals("Book\n[row] Delete\n[row] Move to\n", dialog());
		pick("Delete");
		ok();
		// Deleting the category removes its folder together with the book still inside it.
		assertFalse(new File(books(), "Dnovels").exists());
		// an empty shelf gets the default books again
		assertEquals("[row] 书房小记\n", rows(room));
	}

	@Test
	public void mergeDirToCatsAddsFilledCategoryFoldersAndDropsEmptyOnes() throws Exception {
		// bookDir is cleared so that MyApp works out the books folder again.
		App.setStatic(MyApp.class, "bookDir", null);
		book("Dnovels/Ba", 0);
		book("Bc", 0);
		new File(books(), "Dempty").mkdirs();
		// a name is matched whole: "novel" does not stand for "novels"
		assertEquals("novel novels", AppUtils.mergeDirToCats("novel"));
		// Dempty holds no book, so the merge removes its folder.
		assertFalse(new File(books(), "Dempty").exists());
		// The leading space is dropped, and "novels", already listed, is not added twice.
		assertEquals("x novels", AppUtils.mergeDirToCats(" x novels"));
	}
}
