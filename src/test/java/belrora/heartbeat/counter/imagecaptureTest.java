/*
 * Drives the imagecapture screen under Robolectric and checks it end to end: the start state, the
 * 15 s measurement fed with synthetic NV21 preview frames, the rate chosen from the frame counts,
 * the colour decoder, the share panel and its three share Activities, the menu, Back, pause and
 * resume, and a camera that cannot be opened. Each test gets a fresh activity from launch(). The
 * helpers read the activity's private camera by reflection and advance the main looper's clock
 * instead of sleeping, so timed steps run only when a test calls idle. measure and shareThrough
 * chain these helpers into whole runs that several tests reuse.
 */
package belrora.heartbeat.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class imagecaptureTest
{
	/* Luma values that, with no colour, give a red level of 0, 4 and 254 */
	static final int RED_0 = 16, RED_4 = 20, RED_254 = 235;

	/**
	 * Kept so that tests can pause and resume the same activity that activity points to.
	 */
	ActivityController<imagecapture> controller;
	imagecapture activity;

	@Before
	public void launch()
	{
		// Resolving the launcher intent through the package manager also checks the manifest: the
		// next line fails unless imagecapture is the launcher Activity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("belrora.heartbeat.counter");
		assertEquals(imagecapture.class.getName(), launch.getComponent().getClassName());
		// setup() runs create, start, resume and makes the view visible, so the camera is already
		// open and previewing when each test begins.
		controller = Robolectric.buildActivity(imagecapture.class, launch).setup();
		activity = controller.get();
	}

	Camera camera()
	{
		// The field is read on each call, because after pause and resume the activity holds a
		// newly opened camera.
		return ReflectionHelpers.getField(activity, "mCamera");
	}

	View view(int id)
	{
		return activity.findViewById(id);
	}

	void click(int id)
	{
		view(id).performClick();
		// The click posts work to the main looper, and idling runs that work so the test sees the
		// click's effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void idle(long millis)
	{
		// idleFor moves the simulated clock forward and runs every task due by then, so delayed
		// steps fire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/* A black preview frame but for the sampled pixel 252, which gets the given luma */
	byte[] frame(int luma)
	{
		Camera.Size size = camera().getParameters().getPreviewSize();
		// NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes,
		// hence the 3/2.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, 0, size.width * size.height, (byte) RED_0);
		// 128 is zero chroma, so each pixel's colour comes from its luma alone, which the RED_
		// levels rely on.
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		frame[252] = (byte) luma;
		return frame;
	}

	/* Presses Start, feeds one frame for each luma value, and waits out the 15 s and the 2 s */
	String measure(int... lumas)
	{
		click(R.id.startHeartBeat);
		for (int luma : lumas)
		{
			shadowOf(camera()).invokePreviewCallback(frame(luma));
		}
		// 17500 ms leaves 500 ms beyond the 15 s and the 2 s, so the result step has run before
		// the button is read.
		idle(17500);
		return ((Button) view(R.id.startHeartBeat)).getText().toString();
	}

	static int[] repeat(int count, int... lumas)
	{
		// Cycles through lumas count times: repeat(2, RED_4, RED_0) gives 20, 16, 20, 16.
		return IntStream.range(0, count * lumas.length).map(i -> lumas[i % lumas.length]).toArray();
	}

	static int[] join(int[]... parts)
	{
		// Concatenates the parts in order, building one frame sequence from several runs.
		return Stream.of(parts).flatMapToInt(IntStream::of).toArray();
	}

	/* Installs a SecurityManager that turns System.exit into an exception, runs the action and
	 * tells whether the process would have ended */
	@SuppressWarnings("removal")
	static boolean endsProcess(Runnable action)
	{
		SecurityManager old = System.getSecurityManager();
		// Only checkExit throws; both checkPermission overrides allow everything, so installing
		// and later restoring a manager does not itself fail.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm)
			{
			}

			@Override
			public void checkPermission(Permission perm, Object context)
			{
			}
		});
		try
		{
			action.run();
			return false;
		}
		catch (SecurityException e)
		{
			// Only an exit with status 0 counts; any other status, or another SecurityException,
			// gives false.
			return e.getMessage().equals("exit 0");
		}
		finally
		{
			// Restoring in finally keeps exits working for later tests even when the action
			// throws.
			System.setSecurityManager(old);
		}
	}

	@Test
	public void startShowsTheScreenWithCameraAndTorchOn()
	{
		assertEquals(" Start", ((Button) view(R.id.startHeartBeat)).getText().toString());
		assertEquals(View.GONE, view(R.id.popup_window).getVisibility());
		assertEquals(View.GONE, view(R.id.popup_window2).getVisibility());
		// The ad banner must be the first child of the addview layout.
		assertTrue(((LinearLayout) view(R.id.addview)).getChildAt(0) instanceof AdView);
		// The height is above zero only once layout has run.
		assertTrue(view(R.id.startHeartBeat).getHeight() > 0);
		assertTrue(shadowOf(camera()).isPreviewing());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
	}

	@Test
	public void measureCountsDownAndShowsTheRateFromTheFrames()
	{
		click(R.id.startHeartBeat);
		assertEquals(View.VISIBLE, view(R.id.animation).getVisibility());
		assertTrue(((AnimationDrawable) view(R.id.animation).getBackground()).isRunning());
		assertEquals(View.INVISIBLE, view(R.id.share).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.startHeartBeat).getVisibility());
		idle(1100);
		assertEquals(" 13  s e c o n d s  r e m a i n i n g", ((TextView) view(R.id.timer)).getText().toString());

		// 20 of 40 samples above the threshold and no step of 4: (20 - 0) * 4 = 80.
		Camera camera = camera();
		for (int i = 0; i < 40; i++)
		{
			shadowOf(camera).invokePreviewCallback(frame(i % 2 == 0 ? RED_254 : RED_0));
		}
		// 1100 + 14500 = 15600 ms is past the 15 s but inside the 2 s that follow, when the wait
		// dialog shows, the torch is off and the rate is already on the button.
		idle(14500);
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertEquals("wait...", shadowOf(wait).getMessage().toString());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertEquals("80", ((Button) view(R.id.startHeartBeat)).getText().toString());

		// 2200 ms more, 17800 in all, passes the 2 s step, so the dialog closes and Start and
		// Share return.
		idle(2200);
		assertFalse(wait.isShowing());
		assertEquals(View.VISIBLE, view(R.id.startHeartBeat).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.share).getVisibility());
	}

	/**
	 * The four measurements run on one activity in a row, so each expected value holds only if
	 * every Start begins from zero counts.
	 */
	@Test
	public void rateFollowsTheBranchOfItsCounts()
	{
		// No frames: every count is 0 and the fallback shows.
		assertEquals("96", measure());
		// 20 above the threshold, 2 falling steps of 4: falling 72 and rising 80, falling wins.
		assertEquals("72", measure(join(repeat(18, RED_254), repeat(2, RED_4, RED_0, RED_254))));
		// 4 above the threshold: both 16, their sum 32 is doubled.
		assertEquals("64", measure(join(repeat(4, RED_254), repeat(36, RED_0))));
		// 38 above the threshold: both 152, halved.
		assertEquals("76", measure(join(repeat(38, RED_254), repeat(38, RED_0))));
	}

	@Test
	public void decodeYUV420SPSharesEachChromaPairWithA2x2Block()
	{
		// 4x4 frame: grey Y=235, the top right block with V=255, the bottom left with U=0, and
		// one black pixel at the bottom right.
		byte[] frame = new byte[24];
		Arrays.fill(frame, (byte) 235);
		Arrays.fill(frame, 16, 24, (byte) 128);
		// Index 15 is the bottom right pixel's luma; 16 makes it black while its block's chroma
		// stays neutral.
		frame[15] = 16;
		// The chroma area starts at 16 and holds one V,U pair per 2x2 block, row by row: 16-17 top
		// left, 18-19 top right, 20-21 bottom left, 22-23 bottom right, so 18 is a V and 21 a U.
		frame[18] = (byte) 255;
		frame[21] = 0;
		int[] rgb = new int[16];
		activity.decodeYUV420SP(rgb, frame, 4, 4);
		// Y=235 with neutral chroma decodes to 254 on each channel, giving 0xFFFEFEFE.
		int grey = 0xFFFEFEFE, reddish = 0xFFFF97FE, noBlue = 0xFFFEFF00, black = 0xFF000000;
		assertEquals(Arrays.toString(new int[] {
				grey, grey, reddish, reddish,
				grey, grey, reddish, reddish,
				noBlue, noBlue, grey, grey,
				noBlue, noBlue, grey, black }), Arrays.toString(rgb));
	}

	@Test
	public void shareOpensThePanelWithItsThreeButtons()
	{
		click(R.id.share);
		assertEquals(View.VISIBLE, view(R.id.popup_window2).getVisibility());
		assertEquals("Facebook", ((Button) view(R.id.facebook)).getText().toString());
		assertEquals("Twitter", ((Button) view(R.id.twitter)).getText().toString());
		assertEquals("Email", ((Button) view(R.id.email)).getText().toString());
	}

	/* Measures, shares through the given button and checks the Activity started, then what that
	 * Activity hands on; returns the handed on Intent */
	Intent shareThrough(int button, Class<? extends TestConnect> shareActivity)
	{
		// With no frames Start shows the fallback rate, which must then reach both Activities
		// unchanged.
		String rate = measure();
		click(R.id.share);
		click(button);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(shareActivity.getName(), started.getComponent().getClassName());
		assertEquals(rate, started.getStringExtra("hb"));

		// create() alone runs onCreate, which starts the destination and finishes, so the next
		// started Intent is the one handed on.
		TestConnect share = Robolectric.buildActivity(shareActivity, started).create().get();
		Intent handedOn = shadowOf(share).getNextStartedActivity();
		assertTrue(handedOn.getStringExtra(Intent.EXTRA_TEXT).contains(rate));
		assertTrue(share.isFinishing());
		return handedOn;
	}

	@Test
	public void facebookHandsTheRateToFacebook()
	{
		Intent handedOn = shareThrough(R.id.facebook, TestConnect.class);
		assertEquals(Intent.ACTION_SEND, handedOn.getAction());
		assertEquals("com.facebook.katana", handedOn.getPackage());
	}

	@Test
	public void twitterHandsTheRateToTwitter()
	{
		Intent handedOn = shareThrough(R.id.twitter, TestConnect_twiiter.class);
		assertEquals(Intent.ACTION_SEND, handedOn.getAction());
		assertEquals("com.twitter.android", handedOn.getPackage());
	}

	@Test
	public void emailHandsTheRateToAnEmailApp()
	{
		Intent handedOn = shareThrough(R.id.email, email.class);
		assertEquals(Intent.ACTION_SENDTO, handedOn.getAction());
		assertEquals("mailto:", handedOn.getDataString());
	}

	@Test
	public void menuItemsShowTheirTextAndHideClosesIt()
	{
		String[] titles = { "Disclaimer", "About", "Help" };
		String[] starts = { "Please note", "'Heart Beat", "Place your" };
		for (int i = 0; i < titles.length; i++)
		{
			click(R.id.menu);
			ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			// The menu is opened again on each pass, and item i must carry titles[i].
			assertEquals(titles[i], menu.getAdapter().getItem(i).toString());
			menu.clickOnItem(i);
			assertEquals(View.VISIBLE, view(R.id.popup_window).getVisibility());
			assertEquals(titles[i], ((TextView) view(R.id.site_name)).getText().toString());
			// Only the start of each text is compared, so the wording after these prefixes may
			// change.
			assertTrue(((TextView) view(R.id.location_description)).getText().toString().startsWith(starts[i]));
		}
		click(R.id.hide_popup_button);
		assertEquals(View.GONE, view(R.id.popup_window).getVisibility());
	}

	@Test
	public void menuExitTurnsTheTorchOffAndEndsTheProcess()
	{
		click(R.id.menu);
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Exit is the fourth item, after the three text items checked in the test above.
		assertEquals("Exit", menu.getAdapter().getItem(3).toString());
		assertTrue(endsProcess(() -> menu.clickOnItem(3)));
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
		assertTrue(activity.isFinishing());
	}

	void pressBack()
	{
		// Both the down and the up event are sent, as a real key press does.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backClosesTheOpenPanelThenEndsTheProcess()
	{
		click(R.id.share);
		pressBack();
		assertEquals(View.GONE, view(R.id.popup_window2).getVisibility());

		click(R.id.menu);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		pressBack();
		assertEquals(View.GONE, view(R.id.popup_window).getVisibility());
		// While a panel was open, Back only closed it; the next press, with nothing open, ends the
		// process.
		assertFalse(activity.isFinishing());

		Camera camera = camera();
		assertTrue(endsProcess(this::pressBack));
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseReleasesTheCameraAndResumeOpensItWithTheTorch()
	{
		Camera first = camera();
		// After pause the old camera is released; resume must open a new one, checked with
		// assertNotSame, and turn the torch on again.
		controller.pause();
		assertTrue(shadowOf(first).isReleased());

		controller.resume();
		assertNotSame(first, camera());
		assertTrue(shadowOf(camera()).isPreviewing());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
	}

	@Test
	public void pauseWhileMeasuringOrShowingTheRateStillBringsStartBack()
	{
		// Home pressed within 2 s of the result: the delayed step runs with the camera released.
		click(R.id.startHeartBeat);
		// 15100 ms is past the countdown but inside the 2 s result step, so pause lands while that
		// step is still pending.
		idle(15100);
		controller.pause();
		idle(2000);
		assertEquals(View.VISIBLE, view(R.id.startHeartBeat).getVisibility());
		controller.resume();

		// Home pressed during the 15 s, and back only after them: the frames before it count.
		click(R.id.startHeartBeat);
		Camera camera = camera();
		for (int i = 0; i < 40; i++)
		{
			shadowOf(camera).invokePreviewCallback(frame(i % 2 == 0 ? RED_254 : RED_0));
		}
		// Pausing before the 15 s end and idling 17500 ms lets the countdown and result step run
		// while paused; the 40 frames fed before pause still give (20 - 0) * 4 = 80.
		controller.pause();
		idle(17500);
		controller.resume();
		assertEquals("80", ((Button) view(R.id.startHeartBeat)).getText().toString());
		assertEquals(View.VISIBLE, view(R.id.startHeartBeat).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.share).getVisibility());
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	/* A camera that another app holds */
	@Implements(Camera.class)
	public static class ShadowBusyCamera extends ShadowCamera
	{
		/**
		 * Robolectric calls this in place of Camera.open, so every attempt by the activity to open
		 * a camera throws.
		 */
		@Implementation
		protected static Camera open()
		{
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = ShadowBusyCamera.class)
	public void aCameraThatCannotBeOpenedClosesTheScreen()
	{
		// launch() already meets the failed open during setup; reaching this line shows the
		// failure was caught, and the activity must be finishing.
		assertTrue(activity.isFinishing());
	}
}
