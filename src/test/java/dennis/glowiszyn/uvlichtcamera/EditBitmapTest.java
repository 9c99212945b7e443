/*
 * Checks the sizes produced by EditBitmap's scaling methods, on blank ARGB bitmaps and on JPEG
 * files written into a temporary folder.
 */
package dennis.glowiszyn.uvlichtcamera;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditBitmapTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	EditBitmap eb = new EditBitmap();

	static Bitmap bild(int w, int h) {
		return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	static void assertGroesse(int w, int h, Bitmap bm) {
		// Width and height are compared as one "WxH" string, so a failure shows both sides
		// together.
		assertEquals(w + "x" + h, bm.getWidth() + "x" + bm.getHeight());
	}

	@Test
	public void getResizedBitmapGibtGenauDieGroesse() {
		assertGroesse(7, 9, eb.getResizedBitmap(bild(40, 30), 7, 9));
	}

	@Test
	public void aufGrosseSetztDieLaengereSeite() {
		// With 40x30 and 20, the longer side 40 becomes 20, so the shorter side becomes 15. The
		// portrait case gives the same numbers with the sides swapped.
		assertGroesse(20, 15, eb.aufGrosse(bild(40, 30), 20));
		assertGroesse(15, 20, eb.aufGrosse(bild(30, 40), 20));
	}

	@Test
	public void minGrosseSetztDieKuerzereSeite() {
		assertGroesse(20, 15, eb.minGrosse(bild(40, 30), 15));
		assertGroesse(15, 20, eb.minGrosse(bild(30, 40), 15));
	}

	@Test
	public void generateBitmapVerkleinertUndVergroessert() throws Exception {
		// The 400x300 file comes down until its shorter side is 60, giving 80x60. The 20x10 file
		// goes up until its longer side is 100, giving 100x50.
		assertGroesse(80, 60, EditBitmap.generateBitmap(datei(400, 300), 60, 100));
		assertGroesse(100, 50, EditBitmap.generateBitmap(datei(20, 10), 60, 100));
	}

	String datei(int w, int h) throws Exception {
		return GameViewAsyncTest.foto(tmp.newFile(), w, h).getPath();
	}
}
