/*
 * Shows a photo in a portrait full-screen SurfaceView, lets the user switch between a red-filtered
 * and a plain version, and saves the filtered one as a JPEG. onCreate decodes the source image
 * twice. surfaceCreated then starts a loop that redraws about every 33 ms by reposting a Runnable
 * through a Handler. On the first frame drawMyStuff fits the image to the surface and starts the
 * MKRed task, which builds the filtered bitmap off the UI thread and clears the wait message when
 * done. Touches are matched against the layout drawMyStuff last chose, through the shared
 * kwkleinerkh, cw and ch fields.
 */
package dennis.glowiszyn.uvlichtcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class GameViewAsync extends Activity implements SurfaceHolder.Callback{
	private Handler handler = new Handler();
	private long beforeTime;
	private long sleepTime;
	/**
	 * Target frame interval in milliseconds for the redraw loop, roughly 30 frames per second.
	 */
	private long delay = 33;
	/**
	 * Set on pause or surface loss; it stretches the next repost delay to ten seconds rather than
	 * ending the loop.
	 */
	boolean gamestop = false;
	/**
	 * Makes surfaceDestroyed and onStop remove queued callbacks only once per started loop;
	 * surfaceCreated resets it.
	 */
	boolean isRemove =false;
	SurfaceHolder holder;
	/**
	 * myBitmap is the full decode that gets scaled and recycled, and myBitmapa and myBitmapb are
	 * its fitted copies. myBitmapUV is drawn while uvon is true: first as a second raw decode,
	 * later as the red-filtered result.
	 */
	Bitmap myBitmap, myBitmapa, myBitmapb, myBitmapUV;
	/**
	 * cw and ch keep the last canvas size so toucher can locate the control zones; x and y hold
	 * the last touch position.
	 */
	int x, y,xa=0,xb=0,zahler=0,effect=1, intensive = 0, cw = 0, ch = 0;
	String dir;
	/**
	 * kwkleinerkh records whether the controls were drawn on the right (true) or along the bottom
	 * (false). plswait keeps the wait text until the filter task ends, and first makes the setup
	 * in drawMyStuff run once.
	 */
	boolean kwkleinerkh = false, forword = true,plswait=true,uvon=true,first=true;
	 private Thread threada;
	 Boolean tut;
	 SurfaceView view;
	 Context c;
	 File sdDir;
	 EditBitmap eb;
	
	 @Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	  this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	  setContentView(R.layout.activity_main);
	  c=this;
	  
		 System.gc();
			try{
				Intent intenter = getIntent();
				dir = intenter.getStringExtra("filename");
				// The extra arrives as a string. Boolean.parseBoolean yields true only for "true"
				// in any case, so any other value or a missing extra selects the fixed
				// UVCam/image.jpg path.
				tut = Boolean.parseBoolean(intenter.getStringExtra("tut"));
				boolean ok= false;
				if(tut){
					ok=true;
					File dif = new File(dir); 
					// The same file is decoded twice so that myBitmap can be recycled after
					// scaling while myBitmapUV stays drawable.
					myBitmap = BitmapFactory.decodeFile(dif.getAbsolutePath());
					myBitmapUV = BitmapFactory.decodeFile(dif.getAbsolutePath());
					
				}
				
				 if(!tut){
					ok=true;
					File root = new File(Environment.getExternalStorageDirectory() + File.separator + "UVCam" + File.separator);
				    root.mkdirs();
				    sdDir = new File(root, "image.jpg");
				    
					myBitmap = BitmapFactory.decodeFile(sdDir.getAbsolutePath());
					myBitmapUV = BitmapFactory.decodeFile(sdDir.getAbsolutePath());
					
				}
				if(!ok)
					finish();
				
				
				eb = new EditBitmap();
			    // Replaces the layout with a plain SurfaceView; registering this activity as its
			    // callback is what starts drawing once the surface exists.
			    view=new SurfaceView(this);
				 setContentView(view);
				 view.getHolder().addCallback(this);
			
			}catch(Exception e){
				Toast.makeText(c, "E: "+e, Toast.LENGTH_LONG).show();
			}	
		 view.setOnTouchListener(new View.OnTouchListener() {
		     @Override
		     public boolean  onTouch(View v, MotionEvent event) {
		         // Coordinates are stored on every event, but only ACTION_UP acts, so toucher sees
		         // where the finger was lifted.
		         x  = (int) event.getX();
		          y   = (int)event.getY();
		         int eventaction  = event.getAction();
		         switch (eventaction) {

		         case MotionEvent.ACTION_UP:
		        	 toucher();
		        	
		             break;
	
		         }

		         // tell the system that we handled the event and no further processing is required
		         return true;
		     }
		 }); 
		 
		 
			 
		  
	 }
	 
	 
	 
	 
		public void init() {
		    	
		}
	 
		/**
		 * Called by the loop Runnable on each tick, using the holder stored by the latest surface
		 * callback.
		 */
		public void updateGame() {
		    
		    tryDrawing(holder);
		  
		}
		  
		private void tryDrawing(SurfaceHolder holder) {
		    // lockCanvas returns null while the surface is unavailable; the frame is then skipped
		    // and nothing is posted.
		    Canvas canvas = holder.lockCanvas();
		    if (canvas != null) {
		      drawMyStuff(canvas);
		      holder.unlockCanvasAndPost(canvas);
		    }
		  }

		  
		  
		private void drawMyStuff(Canvas canvas) {

			  try{
				  Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
					  paint.setColor(Color.WHITE);
					  cw = canvas.getWidth();
					  ch= canvas.getHeight();
					  // kw and kh give image pixels per canvas pixel on each axis, and the larger
					  // one decides the fit. Example: a 2000x1500 image on a 720x1280 canvas gives
					  // kw 2.78 and kh 1.17, so the image is fitted to 720 wide and 1500/2.78 =
					  // 540 high. That leaves a black control bar below it.
					  double kw = ((double) myBitmap.getWidth()/canvas.getWidth());
					  double kh= ((double) myBitmap.getHeight()/ canvas.getHeight());
					  
					  // Builds the fitted copies and starts MKRed, which filters myBitmapa and
					  // reads the size of the canvas passed to it.
					  if(first)
					  {
						  
							if(kw>kh)
							{
								myBitmapa = eb.getResizedBitmap(myBitmap,  canvas.getWidth(), (int) (myBitmap.getHeight()/kw));
								myBitmapb = eb.getResizedBitmap(myBitmap,  canvas.getWidth(), (int) (myBitmap.getHeight()/kw));
								
							}
							else
							{
								myBitmapa = eb.getResizedBitmap(myBitmap, (int) (myBitmap.getWidth()/kh), canvas.getHeight());
								myBitmapb = eb.getResizedBitmap(myBitmap, (int) (myBitmap.getWidth()/kh),  canvas.getHeight());
								
							}	
							MKRed mkthered = new MKRed();
							mkthered.execute(canvas);
							// Cleared right after the launch so the task starts only once per
							// activity instance.
							first=false;
					  }
					    try{
					    	 canvas.drawRGB(0, 0, 0);
					    	  
							   if(effect==1 && myBitmap.getWidth()>0)
								{
									// myBitmap is recycled after the first frame, so later frames keep its scaled copies.
									if(!myBitmap.isRecycled())
									if(kw>kh)
									{
										myBitmapa = eb.getResizedBitmap(myBitmap,  canvas.getWidth(), (int) (myBitmap.getHeight()/kw));
										myBitmapb = eb.getResizedBitmap(myBitmap,  canvas.getWidth(), (int) (myBitmap.getHeight()/kw));
									}
									else
									{
										myBitmapa = eb.getResizedBitmap(myBitmap, (int) (myBitmap.getWidth()/kh), canvas.getHeight());
										myBitmapb = eb.getResizedBitmap(myBitmap, (int) (myBitmap.getWidth()/kh),  canvas.getHeight());
									}	
									myBitmap.recycle();
									paint.setARGB(255, 0, 0, 0);
									// Until MKRed assigns its result, myBitmapUV is the unscaled
									// second decode from onCreate, drawn from the top-left corner.
									if(uvon)
										canvas.drawBitmap(myBitmapUV, 0, 0, paint);
									else
										canvas.drawBitmap(myBitmapb, 0, 0, paint);
									
									
									
									paint.setColor(Color.BLACK);
									// The same kw/kh test places the controls and sets
									// kwkleinerkh, so toucher checks the matching zones.
									if(kw>kh)
									{
										kwkleinerkh = false;
										// Blacks out everything below the fitted image to form the
										// bottom control bar.
										canvas.drawRect(0, myBitmapb.getHeight() , canvas.getWidth(), canvas.getHeight(), paint);
										paint.setARGB(255, 255, 255, 255);
										paint.setTextSize(25);
										
										canvas.drawText("RED On", 10, canvas.getHeight()-20, paint); 
										canvas.drawText("RED Off", canvas.getWidth()-100, canvas.getHeight()-20, paint);
										canvas.drawText("Save RED Picture", (canvas.getWidth()/2)-100, canvas.getHeight()-40, paint);
									}
									else
									{
										kwkleinerkh = true;
										// Blacks out the area to the right of the fitted image;
										// the labels sit at the top, middle and bottom of that
										// strip.
										canvas.drawRect(myBitmapb.getWidth(), 0,canvas.getWidth() , canvas.getHeight(), paint);
										paint.setARGB(255, 255, 255, 255);
										paint.setTextSize(25);
										canvas.drawText("RED On", canvas.getWidth()-150, 50, paint);
										canvas.drawText("RED Off", canvas.getWidth()-150, canvas.getHeight()-50, paint);
										canvas.drawText("Save RED Picture", canvas.getWidth()-150, (canvas.getHeight()/2), paint);
									}
								}
							   
						   if(plswait){
							    paint.setTextSize(50);
								paint.setColor(Color.WHITE);
								canvas.drawText("Please Wait...", cw/5, ch/2, paint);
								paint.setColor(Color.BLACK); 
								// The black copy lands 2 pixels right and down over the white
								// text, giving an offset outline.
								canvas.drawText("Please Wait...", (cw/5+2), (ch/2+2), paint);
						   }

						}catch(Exception e)
					    {
					    	Toast.makeText(c, "E: "+e, Toast.LENGTH_LONG).show();
					    }
				  
	   }catch(Exception e){
		   Toast.makeText(c, "E: "+e, Toast.LENGTH_LONG).show();
	   }
	   
}
	
	/**
	 * Builds an RGB_565 copy that keeps red and cuts green and blue by an amount chosen from the
	 * average brightness h. Later tests overwrite earlier ones, so each pixel ends as follows:
	 * below 100 red only; 100 to 149 halves green and blue; 150 to 170 divides them by 5; above
	 * 170 divides them by 4 when red and green both exceed blue, otherwise by 3.
	 */
	public Bitmap makeRed(Bitmap bmp, Canvas canvas)
	{
	
		double x = bmp.getWidth()/canvas.getWidth();
		double y = bmp.getHeight()/canvas.getHeight();
		
		// Generate a new bitmap
		Bitmap.Config config = Bitmap.Config.RGB_565;
		Bitmap bm2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), config);
		 
	  try
	  {

		  // Reads and writes one pixel at a time, so the cost grows with every pixel of the fitted
		  // image; that is why it runs inside MKRed.
		  for (int yk = 0; yk < bmp.getHeight(); yk++)
			  for (int xk = 0; xk < bmp.getWidth(); xk ++) {
				  // Get the color
				  int pixel = bmp.getPixel(xk, yk);

				  // Get the rgb values
				  int r = Color.red(pixel);
				  int g = Color.green(pixel);
				  int b = Color.blue(pixel);
				  
				  // Average brightness of the pixel
				  int h = (r + g + b) / 3;
				 
				  
					// Example: r=200, g=180, b=100 gives h=160. Only this test matches, so the
					// pixel becomes (200, 36, 20).
					if (h < 220)
						bm2.setPixel(xk, yk, Color.rgb(r, g/5, b/5));
					
					// Every h of 171 or more lands here, including 220 and above, which the
					// previous test skips; so each pixel is written by at least one branch.
					if (h > 170){
						if(r>b && g > b)	
						{
							bm2.setPixel(xk, yk, Color.rgb(r, g/4, b/4)); 
						}
						else
							//Set the new color
							bm2.setPixel(xk, yk, Color.rgb(r, g/3, b/3));  
					}
					
					if (h < 150)
						bm2.setPixel(xk, yk, Color.rgb(r, g/2, b/2));
					
					
					if (h < 100)
						bm2.setPixel(xk, yk, Color.rgb(r, 0, 0));
					
					if (h < 50)
						bm2.setPixel(xk, yk, Color.rgb(r, 0, 0));
					
					if (h < 30)
						bm2.setPixel(xk, yk, Color.rgb(r, 0, 0));
				 
			  }
		  
		  
		  return bm2;
	  }catch(Exception e){
		  Toast.makeText(c, "E: "+e, Toast.LENGTH_LONG).show();
	  }
	  
		return bm2;
	}
	
	
	/**
	 * Maps the lift point to the three controls drawn by drawMyStuff, and points exactly on a zone
	 * boundary match none. Example for the right strip on a 720x1280 canvas: x above 520 with y
	 * below 426 turns the filter on, y above 852 turns it off, and y in between saves.
	 */
	public void toucher() 
    {
		if( kwkleinerkh)
		{
			
			if(x>cw-200 && y < ch/3)
			{
				uvon=true;
			}
			if(x>cw-200 && y > ch/3*2)
			{
				uvon =false;
			}
			if(x>cw-200 && y>ch/3 && y<ch/3*2 )
			{
				savePic();
			}
		}
		else
		{
			
			// In the bottom layout, the lower half is split across the width into thirds for on,
			// save and off.
			if(x<cw/3 && y >ch/2)
			{
				uvon=true;
			}
			if(x>cw/3*2 && y > ch/2)
			{
				uvon =false;
			}
			if(x>cw/3 && x<cw/3*2 && y>ch/2 )
			{
				savePic();
			}
		}
    } 
	
	
	public void savePic()
	{
		Calendar now = Calendar.getInstance();
		 // Math.round gives 0 to 1000000, so a later save can reuse a name and overwrite an
		 // earlier picture.
		 int randomZahl = (int)Math.round(Math.random() * 1000000);
		 File f = new File(Environment.getExternalStorageDirectory()  + File.separator +"UVCam"+ File.separator + "Img_"+randomZahl+".jpg" );
		 try {
			    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			    // Encodes whatever myBitmapUV holds at JPEG quality 100 into memory before any
			    // file is touched; before MKRed finishes, this is the unfiltered decode.
			    myBitmapUV.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
			    
			    File fdir = new File(Environment.getExternalStorageDirectory()  +"/UVCam/");
			    
			    if (f.isDirectory()) 
			    {
			        f.createNewFile();
			    }
			    else
			    {
			    	fdir.mkdirs();
			        f.createNewFile();
			       
			    }
			    
			  
			    // The finally block closes the stream even when the write throws, and the outer
			    // catch then reports the failure.
			    FileOutputStream fo = new FileOutputStream(f);
			    try {
			    	fo.write(bytes.toByteArray());
			    } finally {
			    	fo.close();
			    }
			    Toast.makeText(getApplicationContext(), "Picture Saved", Toast.LENGTH_LONG).show();  
			} catch (Exception ex)
			{
				Toast.makeText(getApplicationContext(), "Save Fail: "+ex, Toast.LENGTH_LONG).show();  
			}
			// Asks the media scanner to index the file so gallery apps can list it; this runs
			// whether or not the save succeeded.
			MakeSureFileWasCreatedThenMakeAvabile(f);
	}
	

	 @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  // Inflate the menu; this adds items to the action bar if it is present.
	  getMenuInflater().inflate(R.menu.main, menu);
	  return true;
	 }

	
	

	@Override
	public void surfaceChanged(SurfaceHolder hold, int format, int width, int height) {
	// Keeps the newest holder for the loop and redraws once right away at the new size.
	holder =hold;
          tryDrawing(holder);

	}




	@Override
	public void surfaceCreated(SurfaceHolder hold) {
	holder =hold;
	tryDrawing(holder);
	isRemove=false;
	// The first run happens on this new thread; later runs are reposted through handler, which was
	// created on the UI thread. That makes the Thread object the Runnable that surfaceDestroyed
	// and onStop cancel.
	threada=new Thread(){
		public void run() {
			  //save the start time
			beforeTime = System.nanoTime(); 
			updateGame();
			        //calculate the time to sleep
			sleepTime = delay - ((System.nanoTime() - beforeTime) / 1000000L);
			if(gamestop)
				sleepTime=10000;
			        //call after the time is elapsed
			handler.postDelayed(this, sleepTime);
		}
	};
	threada.start();
	}
	private void MakeSureFileWasCreatedThenMakeAvabile(File file){
	    MediaScannerConnection.scanFile(this,
	            new String[] { file.toString() }, null,
	            null);
	}
	
	/**
	 * Runs makeRed off the UI thread, then clears plswait on the UI thread so the next frame drops
	 * the wait text.
	 */
	private class MKRed extends AsyncTask<Canvas, String, String> {

		  @Override
		  protected String doInBackground(Canvas... c) {
		    // Replaces the raw second decode with the filtered copy of the fitted image, and the
		    // loop draws it on its next frame.
		    myBitmapUV = makeRed(myBitmapa, c[0]);
		    return null;
		  }
		 
		  protected void onProgressUpdate(String progress) {
		  }

		  @Override
		  protected void onPostExecute(String x) {
		    plswait=false;
		  }
		}

	  @Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if(!isRemove)
			{
				// Setting gamestop with the removal means onStop after a lost surface skips a
				// second removal via isRemove.
				gamestop = true;
			handler.removeCallbacks(threada);
			isRemove=true;
			}
		}
	
	  @Override
		protected void onStop() {
		    super.onStop();
		    if(!isRemove)
			{
		    	gamestop = true;
			handler.removeCallbacks(threada);
			isRemove=true;
			}
		}
	  
	  @Override
		protected void onPause() {
		    super.onPause();
		    // Removes no callbacks; it only stretches the next repost delay to ten seconds, and
		    // onResume restores the normal interval.
		    gamestop = true;
		}
	  
	  @Override
		protected void onResume() {
		    super.onResume();
		    gamestop = false;
		}
	
}
