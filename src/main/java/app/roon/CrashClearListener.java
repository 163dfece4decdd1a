/*
 * Dialog button handler that deletes the saved crash entry from the "AppData" preferences and then
 * offers the crash text to any app that can send plain text, with a fixed recipient and subject.
 * The entry is removed before the chooser opens, so it is gone even if the user cancels sending.
 */
package app.roon;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.torlalor.itroxs.MainActivity;
import com.torlalor.itroxs.R;

public final class CrashClearListener implements DialogInterface.OnClickListener {

	public final MainActivity activity;
	public final String text;

	public CrashClearListener(MainActivity activity, String text) {
		this.activity = activity;
		this.text = text;
	}

	@Override public final void onClick(DialogInterface dialog, int which) {

		MainActivity a = activity;
		String crash_text = text;

		// get rid of saved exception
		a.getSharedPreferences("AppData", Context.MODE_PRIVATE)
			.edit().remove("app_crash")
			.apply();

		// ACTION_SEND with type text/plain lets the user pick any sending app; the chooser title
		// comes from a string resource.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL,
			new String[]{"developer@app.example"});
		intent.putExtra(Intent.EXTRA_TEXT, crash_text);
		intent.putExtra(Intent.EXTRA_SUBJECT,
			"it'roXs! crash report");

		a.startActivity(Intent.createChooser(intent,
			a.getString(R.string.send_crash_report)));
	}
}
