package belrora.heartbeat.counter;

import android.content.Intent;
import android.net.Uri;

/**
 * Shares the heart rate by email.
 */
public class email extends TestConnect
{
	/* Any email app takes a mailto: address with a subject and the message as its text */
	@Override
	Intent destination()
	{
		return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_SUBJECT, "My heart rate");
	}
}
