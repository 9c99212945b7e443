/*
 * Drives the GameViewAsync activity under Robolectric. Each test writes a solid-colour JPEG under
 * UVCam on external storage and launches the activity. Drawing tests also give it a fake surface
 * holder whose every lockCanvas returns a fresh 300x400 canvas. AsyncTasks are forced to run
 * inline, the loop thread is joined and the main looper is idled, so the first frame and the red
 * conversion finish before the assertions run. Taps are sent as ACTION_UP events, and private
 * fields such as the loop thread and handler are read by reflection.
 */
package dennis.glowiszyn.uvlichtcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameViewAsyncTest {
	ActivityController<GameViewAsync> controller;
	GameViewAsync a;

	/**
	 * Canvas of the most recent frame. It is replaced on every lockCanvas, so text and rect checks
	 * see only the last frame drawn.
	 */
	Canvas letzte;

	/** Der Host: eine Flaeche von 300x400, deren lockCanvas() ueber einem Bitmap zeichnet. */
	final ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
		@Override
		public Canvas lockCanvas() {
			return letzte = new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888));
		}
	};

	String texteImLetztenBild() {
		StringBuilder t = new StringBuilder();
		// Each recorded text draw is followed by '|', so three labels read as "A|B|C|".
		for (int i = 0; i < shadowOf(letzte).getTextHistoryCount(); i++)
			t.append(shadowOf(letzte).getDrawnTextEvent(i).text).append('|');
		return t.toString();
	}

	/**
	 * Also used by EditBitmapTest to make input files. The parent folders are created first, since
	 * UVCam may not yet exist on the test storage.
	 */
	static File foto(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.rgb(200, 120, 40));
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	static File uvcam(String name) {
		return new File(Environment.getExternalStorageDirectory(), "UVCam/" + name);
	}

	/** Startet die App wie der Launcher, mit einem Foto w x h unter UVCam/image.jpg (0: keins). */
	void starte(int w, int h) throws Exception {
		if (w > 0)
			foto(uvcam("image.jpg"), w, h);
		Intent start = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("dennis.glowiszyn.uvlichtcamera");
		// Fails early if the launcher entry does not start GameViewAsync. setup() then takes the
		// activity through create, start and resume.
		assertEquals(GameViewAsync.class.getName(), start.getComponent().getClassName());
		controller = Robolectric.buildActivity(GameViewAsync.class, start).setup();
		a = controller.get();
	}

	Object feld(String name) throws Exception {
		Field f = GameViewAsync.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(a);
	}

	/** Die Flaeche entsteht: erstes Bild, Schleife, MKRed (inline) und sein onPostExecute. */
	void flaecheEntsteht() throws Exception {
		// Runs each AsyncTask's background work on the calling thread. Joining threada before
		// idle() means whatever it queued on the main looper is there to be drained.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		a.surfaceCreated(holder);
		((Thread) feld("threada")).join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void tippe(int x, int y) {
		a.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	long naechstesBildIn() {
		// Milliseconds from now until the next task on the main looper, which is the delay before
		// the loop's next frame.
		return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
	}

	@Test
	public void startVomLauncherLaedtImageJpg() throws Exception {
		starte(40, 30);
		assertSame(a.view, ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(((ShadowSurfaceView) shadowOf(a.view)).getFakeSurfaceHolder().getCallbacks().contains(a));
		assertNotNull(shadowOf(a.view).getOnTouchListener());
		// 40 is the width of the image.jpg written by starte.
		assertEquals(40, a.myBitmap.getWidth());
	}

	@Test
	public void oeffnetGegebenesFoto() throws Exception {
		foto(uvcam("image.jpg"), 40, 30);
		File f = foto(new File(RuntimeEnvironment.getApplication().getCacheDir(), "tut.jpg"), 24, 12);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GameViewAsync.class)
				.putExtra("filename", f.getPath()).putExtra("tut", "true");
		a = Robolectric.buildActivity(GameViewAsync.class, i).setup().get();
		// A width of 24 shows that the file named in the filename extra was loaded, not the
		// 40-wide image.jpg.
		assertEquals(24, a.myBitmap.getWidth());
	}

	@Test
	public void fehlendesFotoGibtToast() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // wie ein Geraet: null statt Platzhalter
		starte(0, 0);
		// No image.jpg was written, so drawing on this surface change has no photo and must show a
		// toast starting with "E: ".
		a.surfaceChanged(holder, 0, 300, 400);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("E: "));
	}

	@Test
	public void rotFilterUndSteuerleisteNachDemErstenBild() throws Exception {
		starte(40, 30);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		a.surfaceCreated(holder);
		// plswait is already true before the loop thread has run.
		assertTrue(a.plswait);
		((Thread) feld("threada")).join();
		assertTrue(texteImLetztenBild().contains("Please Wait..."));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.plswait);
		// The 40x30 photo is scaled to the 300-pixel surface width: 300*30/40 = 225 high.
		assertEquals(300, a.myBitmapUV.getWidth());
		assertEquals(225, a.myBitmapUV.getHeight());
		assertEquals(Bitmap.Config.RGB_565, a.myBitmapUV.getConfig());
		// weitere Bilder skalieren nicht erneut (myBitmap ist recycelt) und laufen ohne Fehler;
		// die Leiste liegt unter dem Bild
		Bitmap skaliert = a.myBitmapb;
		a.surfaceChanged(holder, 0, 300, 400);
		assertSame(skaliert, a.myBitmapb);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertEquals("RED On|RED Off|Save RED Picture|", texteImLetztenBild());
		// The last rect drawn starts at y 225, which is the bottom edge of the 225-high image.
		assertEquals(225, shadowOf(letzte).getLastDrawnRect().rect.top, 0);
		assertFalse(a.kwkleinerkh);
	}

	@Test
	public void makeRedFaerbtNachHelligkeit() throws Exception {
		starte(40, 30);
		int[] ein = { Color.rgb(90, 60, 30), Color.rgb(200, 120, 40), Color.rgb(200, 160, 120),
				Color.rgb(240, 200, 160), Color.rgb(160, 200, 240) };
		// Red keeps its input value in every pixel. Green and blue are scaled by one shared factor
		// per pixel: 120 and 40 are halved to 60 and 20, 160 and 120 drop to a fifth, and in the
		// darkest pixel both become 0.
		int[] aus = { Color.rgb(90, 0, 0), Color.rgb(200, 60, 20), Color.rgb(200, 32, 24),
				Color.rgb(240, 50, 40), Color.rgb(160, 66, 80) };
		Bitmap bm = Bitmap.createBitmap(ein.length, 1, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < ein.length; i++)
			bm.setPixel(i, 0, ein[i]);
		// Only the returned bitmap is checked, not the 1x1 canvas.
		Bitmap rot = a.makeRed(bm, new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		for (int i = 0; i < ein.length; i++) {
			int p = rot.getPixel(i, 0);
			// RGB_565 rundet jeden Kanal auf wenige Bits
			assertTrue("Pixel " + i, Math.abs(Color.red(p) - Color.red(aus[i])) < 8
					&& Math.abs(Color.green(p) - Color.green(aus[i])) < 8
					&& Math.abs(Color.blue(p) - Color.blue(aus[i])) < 8);
		}
	}

	@Test
	public void redOnUndOffInBeidenLayouts() throws Exception {
		starte(40, 30);
		flaecheEntsteht();
		// With a landscape photo the bar runs along the bottom: the right end (280,380) turns red
		// off and the left end (20,380) turns it on.
		tippe(280, 380);
		assertFalse(a.uvon);
		tippe(20, 380);
		assertTrue(a.uvon);

		// The first activity is torn down before a second one starts with a 20x40 portrait photo.
		controller.pause().stop().destroy();
		starte(20, 40);
		flaecheEntsteht();
		assertTrue(a.kwkleinerkh);
		// With a portrait photo the controls lie along the right edge: the bottom (280,380) turns
		// red off and the top (280,20) turns it on.
		tippe(280, 380);
		assertFalse(a.uvon);
		tippe(280, 20);
		assertTrue(a.uvon);
	}

	@Test
	public void saveRedPictureSchreibtJpeg() throws Exception {
		starte(40, 30);
		flaecheEntsteht();
		// The middle of the bottom bar is Save RED Picture.
		tippe(150, 380);
		// The name pattern leaves out image.jpg, so only saved pictures are counted.
		File[] bilder = uvcam("").listFiles((d, n) -> n.matches("Img_\\d+\\.jpg"));
		assertEquals(1, bilder.length);
		// The saved JPEG is 225 high, the same height as the scaled red image.
		assertEquals(225, BitmapFactory.decodeFile(bilder[0].getPath()).getHeight());
		assertEquals("Picture Saved", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(bilder[0].toString()));
	}

	@Test
	public void bildSchleifePauseResumeStop() throws Exception {
		starte(40, 30);
		flaecheEntsteht();
		Handler handler = (Handler) feld("handler");
		Thread schleife = (Thread) feld("threada");
		// While the activity is running, frames are at most 33 ms apart.
		assertTrue(naechstesBildIn() <= 33);
		controller.pause();
		shadowOf(Looper.getMainLooper()).runToNextTask();
		// After pause, the loop schedules its next run 10000 ms ahead rather than stopping.
		assertEquals(10000, naechstesBildIn());
		controller.resume();
		shadowOf(Looper.getMainLooper()).runToNextTask();
		assertTrue(naechstesBildIn() <= 33);
		controller.pause().stop();
		// Stopping removes the loop from the handler and sets isRemove.
		assertFalse(handler.hasCallbacks(schleife));
		assertTrue(a.isRemove);
		// zurueck und wieder weg: auch die zweite Schleife wird entfernt
		controller.restart().resume();
		flaecheEntsteht();
		controller.pause().stop();
		assertFalse(handler.hasCallbacks((Thread) feld("threada")));
	}

	@Test
	public void optionsMenueWirdGeladen() throws Exception {
		starte(40, 30);
		assertTrue(a.onCreateOptionsMenu(new RoboMenu(a)));
	}
}
