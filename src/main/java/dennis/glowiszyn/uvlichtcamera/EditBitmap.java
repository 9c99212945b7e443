package dennis.glowiszyn.uvlichtcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Stateless helper for scaling bitmaps. Every method returns a new bitmap and leaves aspect
 * handling to the caller.
 */
public class EditBitmap {
	/**
	 * Skaliert die Groesse eines Bitmaps
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
	    int width = bm.getWidth();
	    int height = bm.getHeight();

	    // The scale factors are the target size divided by the source size. For example, 1000 px
	    // scaled to 500 px gives 0.5. A source side of 0 makes the factor infinite.
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;

	    // Erstelle eine Matrix nach der das Bitmap skaliert werden soll
	    Matrix matrix = new Matrix();
	    matrix.postScale(scaleWidth, scaleHeight);

	    // Erstelle ein neues Bitmap
	    Bitmap resizedBitmap = Bitmap.createBitmap(
	                       bm, 0, 0, width, height, matrix, false);
	    return resizedBitmap;
	}


	/**
	 * Skaliert ein Bitmap so, dass die laengere Seite X Pixel hat
	 */
		public Bitmap aufGrosse(Bitmap bm, int x) {
		    int width = bm.getWidth();
		    int height = bm.getHeight();
		    
		    // For landscape or square images, the width becomes x and the height keeps the ratio.
		    // For example, 4000x3000 with x=800 gives 800x600. The cast truncates.
		    if(width>=height) {
		    	height = (int) ((float)height/width*x);
		    	width = x;
		    }
		    else {
		    	width = (int) ((float)width/height*x);
		    	height = x;
		    }
		    
		    return getResizedBitmap(bm, width, height);
		}

		
		/**
		 * Skaliert ein Bitmap so, dass die kuerzere Seite X Pixel hat
		 */
			public Bitmap minGrosse(Bitmap bm, int x) {
			    int width = bm.getWidth();
			    int height = bm.getHeight();
			    
			    // This is the opposite case: the shorter side becomes x. For example, 4000x3000
			    // with x=600 gives 800x600.
			    if(width<height) {
			    	height = (int) ((float)height/width*x);
			    	width = x;
			    }
			    else {
			    	width = (int) ((float)width/height*x);
			    	height = x;
			    }
			    
			    return getResizedBitmap(bm, width, height);
			}


	    /**
	     * Generiert ein Bitmap der Groesse max_height x max_width aus einer Bilddatei
	     * Nur diese Funktion verwenden!
	     * 
	     * @param path
	     *          Pfad zu der Bilddatei
	     * @param max_height
	     *          Maximale Hoehe
	     * @param max_width
	     *          Maximale Breite
	     * @return Bitmap
	     */
	    public static Bitmap generateBitmap(String path, double max_height, double max_width) {
	          // Zunaechst wird das generierte Bitmap nur mit bounds ausgelesen, um
	      // spaeter wieder eine Skallierung zu erreichen
	      BitmapFactory.Options options = new BitmapFactory.Options();
	      // This first decode only fills outWidth and outHeight. No pixel memory is allocated.
	      options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path,options);

	      // Hoehe und Breite
	      final int REQUIRED_SIZE;
	    if (max_width > max_height) {
	      REQUIRED_SIZE = (int) max_width;
	    } else {
	      REQUIRED_SIZE = (int) max_height;
	    }

	      // Nun Skallierung bestimmen
	      int width_tmp = options.outWidth;
	      int height_tmp = options.outHeight;
	      int scale = 1;
	      // Both sides are halved while both halves stay at or above REQUIRED_SIZE. scale grows by
	      // 1 per halving. For example, 4000x3000 with 800 halves once, giving scale 2. The
	      // decoder rounds inSampleSize down to a power of two, so 3 decodes like 2.
	      while (true) {
	        if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
	              break;
	          }
	        width_tmp /= 2;
	        height_tmp /= 2;
	        scale++;
	      }

	      // Neues Bitmap erzeugen und zurueckgeben
	      BitmapFactory.Options options2 = new BitmapFactory.Options();
	      options2.inSampleSize = scale;
	      Bitmap originalBmp = BitmapFactory.decodeFile(path, options2);

	      // Nun auf Maximalgroesse skallieren
	      int origHeight = originalBmp.getHeight();
	      int origWidth = originalBmp.getWidth();

	      // The smaller ratio is used so the result fits both limits with the aspect ratio kept.
	      // For example, 2000x1500 with max_height 800 and max_width 600 gives 0.3, so 600x450.
	      // Images smaller than the limits are enlarged.
	      double tmpScaleHeight = max_height / origHeight;
	      double tmpScaleWidth = max_width / origWidth;

	      double scaleFac = 1d;
	      if(tmpScaleHeight < tmpScaleWidth
	        ) {
	        scaleFac = tmpScaleHeight;
	      } else {
	        scaleFac = tmpScaleWidth;
	      }

	      int scaledW = (int) (origWidth * scaleFac);
	      int scaledH = (int) (origHeight * scaleFac);

	      Bitmap tmpBmp = Bitmap.createScaledBitmap(originalBmp, scaledW,
	          scaledH, true);
	      // Only the scaled copy is returned, so the decoded original is released here.
	      originalBmp.recycle();
	      return tmpBmp;
	  }
	    
	    
}
