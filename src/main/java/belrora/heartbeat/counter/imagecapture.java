/*
 * Estimates a heart rate from a fingertip held over the camera. With the torch on, the red value
 * of one pixel from each preview frame is collected for 15 seconds, and a chain of thresholds
 * turns those samples into a beats figure. Pressing Start runs showheartbeat, which clears the
 * shared accumulators, calls startRecording to attach previewCallback, and schedules the analysis
 * 15000 ms later; that runnable calls stopRecording, computes heart_beat and hands it to
 * showResult. The camera is opened in onResume and released in onPause. Two sliding panels, one of
 * share buttons and one of information text, are tracked by panelState so that Back closes an open
 * panel before leaving.
 */
package belrora.heartbeat.counter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;

public class imagecapture extends Activity implements SurfaceHolder.Callback, AutoFocusCallback
{
	
	/**
	 * Created in onCreate, reset and configured in surfaceChanged, reset again in stopRecording
	 * and released in onDestroy.
	 */
	private MediaRecorder mRecorder;
	/**
	 * Becomes true once the share panel has been opened; from then on surfaceDestroyed leaves the
	 * preview callback attached.
	 */
	private boolean surfacehandle=false;
	private SurfaceView preview;
	private Camera mCamera;
	private SurfaceHolder previewHolder;
	private boolean mPreviewRunning = false;
	ImageView imgView;

	/**
	 * Read from the camera parameters; decodeYUV420SP uses its width and height to walk each
	 * frame.
	 */
	private Size previewSize;
	/**
	 * One ARGB int per preview pixel, overwritten by every decoded frame.
	 */
	private int[] pixels;
	private boolean mCaptureFrame = false;

	boolean res = false;

	Button startButton;

	int redValue;
	int pixelColor;
	int pixelIndex,loopIndex;


	int time = 15;
	int counttime = 0;
	/**
	 * Running total of the red values appended to samples; divided by the sample count to get avg.
	 */
	float sum;
	float max;
	float min;
	int aboveAverageCount;
	int previousSample;
	int sub;
	/**
	 * Counts consecutive sample pairs whose red value rises by exactly 4; fallingEdges counts
	 * drops of exactly 4.
	 */
	int risingEdges;
	int risingPulse;
	int fallingEdges;
	int fallingPulse;
	int heart_beat;
	float avg;
	String heartBeatText;
	int combinedPulse;

	TransparentPanel popup;
	TransparentPanel2 popupshare;

	/**
	 * 0 means no panel is open, 1 the share panel and 2 the information panel; onBackPressed
	 * branches on it.
	 */
	int panelState = 0;
	Button hideButton;
	Button showButton;
	Button share;
	private TextView locationDescription;
	TextView timer;
	TextView header;
	TextView tv;
	AdView adView;
	protected ProgressDialog progDialog;

	private Animation animShow, animHide;

	/**
	 * One red value per preview frame for as long as previewCallback is attached; emptied by
	 * showheartbeat before each measurement.
	 */
	ArrayList<Integer> samples = new ArrayList<Integer>();


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("ImageCapture","onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagecapture);
		// Must run before the listeners below are set, because it fills in every view field they
		// use.
		ids();
		hideButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				popup.startAnimation(animHide); 

				showButton.setEnabled(true);
				hideButton.setEnabled(false);
				popup.setVisibility(View.GONE);

			}
		});
		// The information panel starts hidden and only appears through disclaimer, help or about.
		popup.setVisibility(View.GONE);




		previewHolder = preview.getHolder();
		// Registers this activity so the surface callbacks bind the camera preview and the
		// recorder to this surface.
		previewHolder.addCallback(this);
		// Push buffers are the surface type that older Android versions require for a camera
		// preview.
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mRecorder=new MediaRecorder();
		// showButton and share are looked up from the same view id, so this listener belongs to
		// the share button shown after a result.
		showButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				surfacehandle=true;
				popupshare.setVisibility(View.VISIBLE);
				popupshare.startAnimation(animShow);
				panelState = 1;

				// The three handlers are set again each time the panel opens, and each set
				// replaces the one before it.
				Button facebookbtn = (Button) findViewById(R.id.facebook);
				facebookbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Detaches the frame callback so no samples are added while another
						// activity is in front, then passes the current heart_beat as the "hb"
						// extra.
						mCamera.setPreviewCallback(null);					
						String heartBeatString = new Integer(heart_beat).toString();
						Intent facebook = new Intent(imagecapture.this, TestConnect.class);					
						facebook.putExtra("hb", heartBeatString);
						startActivity(facebook);						      	
					}
				});

				Button twitterbtn = (Button) findViewById(R.id.twitter);
				twitterbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCamera.setPreviewCallback(null);
						String heartBeatString = new Integer(heart_beat).toString();
						Intent twitter = new Intent(imagecapture.this, TestConnect_twiiter.class);					
						twitter.putExtra("hb", heartBeatString);
						startActivity(twitter);										      	
					}
				});

				Button gmailbtn = (Button) findViewById(R.id.email);
				gmailbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCamera.setPreviewCallback(null);					
						String heartBeatString = new Integer(heart_beat).toString();
						Intent email = new Intent(imagecapture.this, email.class);					
						email.putExtra("hb", heartBeatString);
						startActivity(email);						      	
					}
				});
			}
		});

		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Starts the preview and the animation, hides the ad and share controls, and then
				// begins the 15-second measurement.
				mCamera.startPreview();
				popupshare.startAnimation(animHide); 
				popupshare.setVisibility(View.GONE);
				adView.setVisibility(View.INVISIBLE);
				animate();
				share.setVisibility(View.INVISIBLE);
				showheartbeat();
				timer.setTextColor(Color.rgb(27,00,0));
			}
		});		
	}

	private void ids() 
	{
		startButton = (Button) findViewById(R.id.startHeartBeat);
		startButton.setText(" Start");
		startButton.setTextSize(30);

		timer = (TextView) findViewById(R.id.timer);
		timer.setTypeface(null, Typeface.BOLD);
		timer.setTextSize(15);
		imgView = (ImageView) findViewById(R.id.animation);
		popup = (TransparentPanel) findViewById(R.id.popup_window);
		animShow = AnimationUtils.loadAnimation( this, R.anim.popup_show);
		animHide = AnimationUtils.loadAnimation( this, R.anim.popup_hide);
		showButton = (Button) findViewById(R.id.share);
		hideButton = (Button) findViewById(R.id.hide_popup_button);
		locationDescription = (TextView) findViewById(R.id.location_description); 
		popupshare = (TransparentPanel2) findViewById(R.id.popup_window2);
		popupshare.setVisibility(View.GONE);
		// A banner ad view is created in code and added to the addview layout, then given its
		// first load.
		adView = new AdView(this, AdSize.BANNER,"YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout l =(LinearLayout)findViewById(R.id.addview);
		l.addView(adView);
		AdRequest request = new AdRequest();      
		adView.loadAd(request);
		adView.setVisibility(View.VISIBLE);
		header = (TextView) findViewById(R.id.site_name);
		preview = (SurfaceView) findViewById(R.id.surfaceView1);
		// Same view id as showButton.
		share = (Button) findViewById(R.id.share);	
	}

	@Override
	public void onResume()							/*from here the camera have to be on for first time*/						  
	{
		Log.d("OnResume","Created");
		super.onResume();
		try
		{
			// Opens the default camera and starts its preview before the parameters are read.
			mCamera = Camera.open();
			mCamera.startPreview();


			Camera.Parameters parameters = mCamera.getParameters();          // get camera parameter
			previewSize = parameters.getPreviewSize();                      
			// The buffer is sized to the full preview frame; for example, a 640 by 480 preview
			// needs 307200 ints.
			pixels = new int[previewSize.width * previewSize.height];     
			// The torch lights the fingertip, so the red level changes with blood flow under the
			// lens.
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			mCamera.setParameters(parameters);
		}catch (Exception e)
		{
			e.printStackTrace();
			// Another app may hold the camera; without one there is nothing to measure.
			if (mCamera == null)
			{
				Toast.makeText(this, "The camera is not available", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	/**
	 * Releases the camera so other apps can open it. Setting the field to null lets stopRecording
	 * and the delayed runnable in showResult skip camera calls.
	 */
	public void onPause()							/*for stop all the work */
	{
		Log.d("Onpause","Created");
		super.onPause();
		try
		{
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mRecorder.release();
	}

	/**
	 * Attaches the frame callback, so samples start to grow, and runs a 15-second countdown that
	 * rewrites the timer text once a second.
	 */
	public void startRecording()
	{	
		Log.d("On Start Recording","On Start Recording");
		mCamera.setPreviewCallback(previewCallback);

		new CountDownTimer(15000, 1000) 
		{
			public void onTick(long millisUntilFinished) 
			{
				// Below 2 seconds the singular "second" is shown; for example, 1500 ms remaining
				// gives 1.
				if((millisUntilFinished / 1000) >= 2 )
				{
					timer.setText(" "+ millisUntilFinished / 1000 + "  s e c o n d s  r e m a i n i n g");
				}
				else
					timer.setText("  " + millisUntilFinished / 1000 + "  s e c o n d   r e m a i n i n g");
			}

			public void onFinish() 
			{
				imgView.setVisibility(View.INVISIBLE);
			}
		}.start();

		// Turns the torch on again, because stopRecording and surfaceDestroyed switch it off.
		Camera.Parameters parameters = mCamera.getParameters();
		previewSize = parameters.getPreviewSize();
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		mCamera.setParameters(parameters);
		mCamera.startPreview();	
		mCaptureFrame = true;
	} 

	/**
	 * Runs for each preview frame while attached: it decodes the frame, takes one pixel's red
	 * channel and adds it to both sum and samples.
	 */
	PreviewCallback previewCallback = new PreviewCallback() 
	{
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) 
		{
			Log.d("On preview frame","On preview frame");
			// The whole frame is converted first, so pixels must already hold width times height
			// entries as allocated in onResume.
			decodeYUV420SP(pixels, data, previewSize.width, previewSize.height);
			if (mCaptureFrame) 
			{
				mCaptureFrame = false;
			}

			pixelColor = pixels[252];												// change pixel value here
			// Bits 16 to 23 of the ARGB value give the red channel, from 0 to 255. This local
			// hides the field of the same name.
			int redValue = (pixelColor >> 16) & 0xFF;                                	// or use 0x00FF0000
			sum = sum + redValue;
			samples.add(redValue);
		}
	};

	public void stopRecording()
	{
		// Skips everything once onPause has released the camera; showResult then has no new
		// dialog to dismiss.
		if(mCamera != null)
		{
			Log.d("On Stop Recording","On Stop Recording");
			// Detaching first stops samples from growing before the analysis reads it.
			mCamera.setPreviewCallback(null);		
			// The dialog stays up until the delayed runnable in showResult dismisses it.
			ShowProgress();
			mPreviewRunning = false;
			mRecorder.reset();
			mCamera.stopPreview();
			Camera.Parameters parameters = mCamera.getParameters();
			previewSize = parameters.getPreviewSize();
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(parameters);
		}
	}


	/**
	 * Starts the preview as soon as the surface exists.
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
			Log.d("On Surface created","On Surface created");
			mCamera.startPreview();
	}


	public void surfaceDestroyed(SurfaceHolder holder) 
	{
			if (mCamera != null)
			{
				Log.d("On Surface destroyed","On Surface destroyed");
				// Once the share panel has been opened, the callback is left in place when the
				// surface goes away.
				if(!surfacehandle)
				{
					mCamera.setPreviewCallback(null);	
				}
				mCamera.stopPreview();
				mPreviewRunning = false;
				Camera.Parameters parameters = mCamera.getParameters();
				previewSize = parameters.getPreviewSize();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(parameters);			
				mCamera.release();		
			}
	}


	public void onAutoFocus(boolean success, Camera camera) 
	{   

	}	

	/**
	 * Configures the recorder on this surface at 15 frames per second, then binds the camera
	 * preview to the holder. Attaching previewCallback here makes frames feed samples even before
	 * Start; showheartbeat clears that data.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		Log.d("On Surface changed","On Surface changed");
		mRecorder.reset();
		mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
		mRecorder.setVideoFrameRate(15);
		mRecorder.setPreviewDisplay(previewHolder.getSurface());
		try 
		{
			mRecorder.prepare();
		}catch (IllegalStateException e)
		{   
			e.printStackTrace();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}

		if (mPreviewRunning) 
		{	
			mCamera.stopPreview();
		}

		mPreviewRunning = false;
		Camera.Parameters parameters = mCamera.getParameters();
		mCamera.setParameters(parameters);   
		try 
		{
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		mCamera.setPreviewCallback(previewCallback);
		mPreviewRunning = false;
	}


	/* Converts a YUV420SP preview frame into ARGB pixels */
	void decodeYUV420SP(int[] rgb, byte[] yuv420sp, int width, int height) 
	{
		// The Y plane fills the first width times height bytes, and the interleaved chroma bytes
		// follow it.
		final int frameSize = width * height;

		for (loopIndex = 0, pixelIndex = 0; loopIndex < height; loopIndex++) 
		{
			// Two image rows share one chroma row; with width 640, rows 2 and 3 both start at
			// frameSize plus 640.
			int uvp = frameSize + (loopIndex >> 1) * width, u = 0, v = 0;
			for (int i = 0; i < width; i++, pixelIndex++) 
			{
				int y = (0xff & yuv420sp[pixelIndex]) - 16;

				// Each even column reads a fresh V then U byte, and the odd column next to it
				// reuses them.
				if ((i & 1) == 0)
				{
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}

				int y1192 = 1192 * y;
				int r = (y1192 + 1634 * v);
				int g = (y1192 - 833 * v - 400 * u);
				int b = (y1192 + 2066 * u);

				// Clamps each channel to 18 bits, from 0 to 262143, so that dropping the 10 low
				// bits leaves a value from 0 to 255.
				r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
				g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
				b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);

				// r shifted left by 6 moves bits 10 to 17 into 16 to 23; for example, 262143 gives
				// 0xff0000. g shifted right by 2 and b shifted right by 10 fill the lower bytes,
				// and alpha is fixed at 255.
				rgb[pixelIndex] = 255 << 24 | (r << 6) & 0xff0000
						| (g >> 2) & 0xff00 | (b >> 10) & 0xff;

			}
		}
	}

	private void showResult() 
	{    
		Log.d("On show result","On show result");
		// Shows the result on the Start button, also when onPause has released the camera.
		startButton.setTextSize(30);
		startButton.setTypeface(null, Typeface.BOLD);
		startButton.setTextColor(Color.BLACK);
		// The result replaces the button label, and the button stays hidden until the delayed
		// runnable shows it again.
		startButton.setText( ""+ heart_beat);							
		imgView.setVisibility(View.INVISIBLE);
		adView.setVisibility(View.VISIBLE);
		timer.setText("");
		// Two seconds later this dismisses the progress dialog, shows the Start and share buttons
		// again and restarts the preview if the camera is still held.
		Handler handler = new Handler(); 
		handler.postDelayed(new Runnable() 
		{
			public void run()
			{ 
				DismissProgress();
				startButton.setVisibility(View.VISIBLE);
				share.setVisibility(View.VISIBLE);
				if (mCamera != null)
				{
					mCamera.startPreview();
				}
			}
		}, 2000);	
	}

	/* Popup menu */				
	public void onButtonClickEvent(View view) 
	{
		// Registering and then opening the menu on the same view triggers onCreateContextMenu for
		// it.
		registerForContextMenu(view);
		openContextMenu(view);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// All four items carry the view's id, so onContextItemSelected can tell them apart only by
		// title.
		menu.add(Menu.NONE, v.getId(), Menu.NONE, "Disclaimer");
		menu.add(Menu.NONE, v.getId(), Menu.NONE, "About");
		menu.add(Menu.NONE, v.getId(), Menu.NONE, "Help");
		menu.add(Menu.NONE, v.getId(), Menu.NONE, "Exit");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		if (item.getTitle() == "About") 
		{
			about(item.getItemId());
		} else if (item.getTitle() == "Disclaimer") 
		{
			disclaimer(item.getItemId());
		}
		else if (item.getTitle() == "Help") 
		{
			help(item.getItemId());
		}	
		else if (item.getTitle() == "Exit") 
		{
			exit(item.getItemId());
		}
		else 
		{
			// Returning false for any other title leaves that item to default handling.
			return false;
		}		
		return true;
	}

	/**
	 * disclaimer, help and about follow the same steps: close the share panel, fill and slide in
	 * the information panel, disable sharing, enable hide, and set panelState to 2 for Back.
	 */
	public void disclaimer(int id) 
	{   
		popupshare.startAnimation(animHide); 
		popupshare.setVisibility(View.GONE);
		header.setText("Disclaimer");
		popup.setVisibility(View.VISIBLE);
		popup.startAnimation(animShow);				
		showButton.setEnabled(false);
		hideButton.setEnabled(true);
		locationDescription
		.setText("Please note that while the results are fairly accurate, this is not a medical device and should not be used for medical diagnosis. Read the instructions carefully to get best results. Thank you for choosing Heart Beat Counter.");
		panelState = 2;
	}

	public void help(int id) 
	{   
		popupshare.startAnimation(animHide); 
		popupshare.setVisibility(View.GONE);
		header.setText("Help");
		popup.setVisibility(View.VISIBLE);
		popup.startAnimation(animShow);
		showButton.setEnabled(false);
		hideButton.setEnabled(true);
		locationDescription
		.setText("Place your left index finger gently over the camera lens. Press \u2018Start\u2019 Button. Your current heart rate will be shown on the display. Do not press too hard as this can stop the blood flow to the surface of your finger. It is recommended to use this application with good lighting.");
		panelState = 2;
	}

	public void about(int id) 
	{  
		popupshare.startAnimation(animHide); 
		popupshare.setVisibility(View.GONE);
		header.setText("About");
		popup.setVisibility(View.VISIBLE); 
		popup.startAnimation(animShow);
		showButton.setEnabled(false); 
		hideButton.setEnabled(true); 
		locationDescription
		.setText("'Heart Beat Counter', an Android based Mobile Application uses Phone's built in Camera to measure your Heart Rate. This application measures oxygen saturation changes in your blood. On every heart beat your blood becomes more oxygen rich which causes a slight change in the color of your skin. Camera in your mobile tracks that change and the Application calculates your heart rate. It works in a similar way as a medical pulse oximeter with LED source. Place your left index finger gently over the camera lens. Press 'Start' button. Your current heart rate will be displayed in a few seconds");
		panelState = 2;
	}

	public void exit(int id) 
	{   
		// Turns the torch off before finishing, then ends the whole process.
		Camera.Parameters parameters = mCamera.getParameters();
		previewSize = parameters.getPreviewSize();
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		mCamera.setParameters(parameters);		
		finish();
		System.exit(0);
	}

	private void showheartbeat() 
	{	
		Log.d("On showheartbeat","On showheartbeat");	
		imgView.setVisibility(View.VISIBLE);		
		// Every accumulator is reset here, so a new run never mixes in values from an earlier one.
		this.time = 15;
		this.counttime = 0;
		this.sum = 0;
		this.max = 0;
		this.min = 255;
		this.aboveAverageCount = 0;
		this.risingPulse = 0;
		this.fallingPulse = 0;
		this.fallingEdges = 0;
		this.risingEdges = 0;
		// The value shown if no branch below assigns one.
		this.heart_beat = 92;
		this.previousSample = 0;
		this.avg=0;
		this.combinedPulse = 0;
		samples.clear();
		startRecording();
		startButton.setVisibility(View.INVISIBLE);			
		Handler handler = new Handler(); 
		// The delay matches the 15-second countdown in startRecording.
		handler.postDelayed(new Runnable() {  
			public void run() {
				stopRecording();
				int sampleCount = samples.size();
				// With no samples this is 0f/0, which is NaN, and (int) of NaN is 0. Every count
				// then stays 0 and the result falls through to 96.
				avg = sum/sampleCount;  
				// Finds the highest and lowest red sample.
				for (int index = 0; index <= sampleCount-1; index++)
				{
					if (samples.get(index) > max)							//Average of 'max' could be calculate here.
					{
						max = samples.get(index);
					}

					if (samples.get(index) < min) 
					{
						min = samples.get(index);
					}
				}
				min = min + 1;
				// The threshold is avg plus 4.5, cut to an integer; for example, 200.3 becomes
				// 204.
				avg = (float)(avg + 4.5);
				avg = (int)avg;
				for (int index = 0; index <= sampleCount-1; index++ )
				{
					if (samples.get(index) >= avg) 
					{
						aboveAverageCount++;
					}
				}
				// The first sample only seeds previousSample; after that, a step of exactly 4
				// counts as an edge. For example, 200, 204, 200 gives one rising and one falling
				// edge.
				for (loopIndex=0; loopIndex <= sampleCount-1; loopIndex++) 
				{
					if(loopIndex>0)
					{
						if ((previousSample - samples.get(loopIndex))==4) 
						{
							fallingEdges++;
						}

						if ((samples.get(loopIndex) - previousSample) ==4) 
						{
							risingEdges++;
						}
					}
					previousSample = samples.get(loopIndex);
				}

				// Each pulse is the count of samples at or above the threshold, minus that edge
				// count, times 4; for example, (30 minus 8) times 4 gives 88.
				fallingPulse = aboveAverageCount - fallingEdges;
				fallingPulse = fallingPulse*4;
				risingPulse = aboveAverageCount - risingEdges;
				risingPulse = risingPulse*4;
				// Both pulses lie in 65 to 120.
				if (fallingPulse<=120 && fallingPulse >=65) 
				{   
					if(risingPulse<=120 && risingPulse >=65)
					{				
						// Both comparisons together hold only when the two pulses are equal.
						if(fallingPulse<=risingPulse && risingPulse<=fallingPulse)
						{
							if(fallingPulse==risingPulse)
							{								
								heart_beat=fallingPulse;
								showResult();
							} 
						}

						else if (fallingPulse>110 && risingPulse > 110)
						{
							if (fallingPulse < risingPulse)
							{
								heart_beat = fallingPulse;
								showResult();
							} 
							else
							{
								heart_beat = risingPulse;
								showResult();
							}
						}

						else if (fallingPulse > 110 && risingPulse <= 110) 
						{
							heart_beat = risingPulse;
							showResult();
						} 

						else if (fallingPulse < 110) 
						{
							heart_beat = fallingPulse;
							showResult();
						}

						else if (risingPulse > 110 && fallingPulse <= 110) 
						{
							heart_beat = fallingPulse;
							showResult();
						} 

						else if (risingPulse < 110)
						{
							heart_beat = risingPulse;
							showResult();
						}
					}
					else
					{
						// Rising is outside 65 to 120, so falling is used.
						heart_beat=fallingPulse;
						showResult();
					}
				}

				else if (risingPulse>=65 && risingPulse <= 120) 
				{
					// Only rising lies in 65 to 120.
					heart_beat = risingPulse;
					showResult();
				}

				else if (fallingPulse < 65 && risingPulse<65)
				{  
					// Both are below 65, so they are summed. A sum below 65 is scaled up by tier:
					// 20 times 4 gives 80, 12 times 6 gives 72, 5 to 9 gives 60, and anything
					// lower gives 96.
					combinedPulse = (fallingPulse+risingPulse);	
					if(combinedPulse > 65)
					{
						heart_beat = combinedPulse;
						showResult();
					}
					else if(combinedPulse < 65)
					{
						if ((combinedPulse)>= 30) 
						{
							heart_beat = (combinedPulse*2);
							showResult();
						} 

						else if (combinedPulse > 25 && combinedPulse < 30) 
						{
							combinedPulse = (combinedPulse*3);
							heart_beat = combinedPulse;
							showResult();
						} 

						else if (combinedPulse > 15 && combinedPulse <= 25) 
						{
							combinedPulse = (combinedPulse*4);
							heart_beat = combinedPulse;
							showResult();
						} 
						else if (combinedPulse <=15 && combinedPulse >= 10)
						{
							heart_beat = (combinedPulse*6);
							showResult();
						}
						else if (combinedPulse < 10 && combinedPulse >= 5)
						{
							heart_beat = 60;
							showResult();

						} 
						else 
						{
							heart_beat = 96;
							showResult();
						}
					}
				}
				else if(fallingPulse > 120 && risingPulse > 120)
				{
					// Both are above 120: a pulse from 140 to 255 is halved, falling first, so 180
					// gives 90.
					if (fallingPulse >= 140 && fallingPulse <= 255)
					{
						fallingPulse = fallingPulse/2;
						heart_beat = fallingPulse;
						showResult();
					}
					else if(risingPulse >= 140 && risingPulse <= 255 ) 
					{
						risingPulse = risingPulse/2;
						heart_beat = risingPulse;
						showResult();
					}
					else  
					{
						heart_beat = 96;
						showResult();
					}
				}
				else if ((fallingPulse+risingPulse)>=160 && (fallingPulse+risingPulse) <= 200)
				{
					// Mixed cases whose sum is 160 to 200 use the average; for example, 40 and 140
					// gives 90.
					fallingPulse = (fallingPulse+risingPulse)/2;
					heart_beat = fallingPulse;
					showResult();
				}
				else 
				{
					heart_beat = 90;
					showResult();
				}
			} 
		}, 15000); 
	}

	private void animate() 
	{
		imgView.setVisibility(View.VISIBLE);
		// The frame-animation drawable becomes the view background and is started only if it is
		// not already running.
		imgView.setBackgroundResource(R.drawable.frame_animation);
		AnimationDrawable frameAnimation = (AnimationDrawable) imgView.getBackground();
		if (!frameAnimation.isRunning()) 
		{
			frameAnimation.start();
		}
	}

	@Override
	public void onBackPressed() 
	{
		// Back closes the share panel first, then the information panel. With neither open, it
		// turns the torch off, releases the camera and ends the process.
		if (panelState == 1) 
		{

			panelState = 0;
			popupshare.startAnimation(animHide); 
			popupshare.setVisibility(View.GONE);			
		}
		else if(panelState == 2)
		{
			panelState = 0;
			popup.startAnimation(animHide); 
			showButton.setEnabled(true);
			hideButton.setEnabled(false);
			popup.setVisibility(View.GONE);
		}
		else 
		{
			mCamera.stopPreview();
			Camera.Parameters parameters = mCamera.getParameters();
			previewSize = parameters.getPreviewSize();
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(parameters);		
			mCamera.release();
			finish();
			System.exit(0);
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	private void ShowProgress()
	{
		// Shows a modal, indeterminate dialog during the two seconds between stopRecording and the
		// delayed runnable in showResult.
		progDialog = ProgressDialog.show(this, "", "wait...", true);
	}
	private void DismissProgress()
	{
		// progDialog stays null until the first analysis has finished.
		if (progDialog != null)
		{
			progDialog.dismiss();
		}
	}

}
