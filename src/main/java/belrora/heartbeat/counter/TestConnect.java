package belrora.heartbeat.counter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Shares the heart rate that imagecapture hands over as the string extra "hb" on Facebook. The
 * other destinations extend this class and only name their own Intent.
 */
public class TestConnect extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("Share","onCreate()");
		super.onCreate(savedInstanceState);
		String heartBeatString = getIntent().getStringExtra("hb");
		Intent share = destination();
		share.putExtra(Intent.EXTRA_TEXT, "My heart rate is " + heartBeatString + " beats per minute.");
		startActivity(share);
		finish();
	}

	/* The Facebook app takes the message as shared text */
	Intent destination()
	{
		return new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.facebook.katana");
	}
}
