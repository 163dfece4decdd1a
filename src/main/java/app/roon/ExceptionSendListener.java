/*
 * Each instance carries everything onClick needs: the activity, the report's timestamp and its
 * text. onClick first writes the timestamp to the AppData preferences with apply, which returns
 * before the value reaches disk, and only then starts the chooser.
 */
package app.roon;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.torlalor.itroxs.MainActivity;
import com.torlalor.itroxs.R;

/**
 * Exception dialog button that records which report was shown and opens a chooser to email its text.
 * The saved report is kept, unlike in CrashClearListener
 */
public final class ExceptionSendListener implements DialogInterface.OnClickListener {

	public final MainActivity activity;
	/**
	 * Stored under exception_timestamp_shown in the AppData preferences when the button is
	 * pressed.
	 */
	public final long timestamp;
	public final String text;

	public ExceptionSendListener(MainActivity activity, long timestamp, String text) {
		this.activity = activity;
		this.timestamp = timestamp;
		this.text = text;
	}

	@Override public final void onClick(DialogInterface dialog, int which) {

		MainActivity a = activity;
		long timestamp = this.timestamp;
		String crash_text = text;

		// remember the timestamp of the crash report that was shown
		a.getSharedPreferences("AppData", Context.MODE_PRIVATE)
			.edit().putLong("exception_timestamp_shown",
				timestamp).apply();

		// Plain text send lets any mail or share app take the report
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL,
			new String[]{"developer@app.example"});
		intent.putExtra(Intent.EXTRA_TEXT, crash_text);
		intent.putExtra(Intent.EXTRA_SUBJECT,
			"it'roXs! crash report");

		// createChooser makes the system show its app picker on every send rather than a
		// remembered default; the picker's title comes from R.string.send_crash_report.
		a.startActivity(Intent.createChooser(intent,
			a.getString(R.string.send_crash_report)));
	}
}
