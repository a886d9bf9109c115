package belrora.heartbeat.counter;

import android.content.Intent;

/**
 * Shares the heart rate on Twitter.
 */
public class TestConnect_twiiter extends TestConnect
{
	/* The Twitter app takes the message as shared text */
	@Override
	Intent destination()
	{
		return new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.twitter.android");
	}
}
