package torsalor.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class MainScreenTest extends AppTestCase {

	@Test
	public void startShowsTheMainScreen() {
		start();
		final SmbLayout layout = activity.layout;
		assertEquals("SMB", layout.title.getText().toString());
		for (int field : new int[] {R.string.ip, R.string.username, R.string.password, R.string.domain}) {
			assertNotNull(text(layout, string(field)));
		}
		assertEquals(4, countEdits(layout.header));
		assertNotNull(find(layout.content, ListView.class));
		for (String button : new String[] {"Help", "WiFi", "Download", "File", "OK"}) {
			assertNotNull(text(layout.footer, button));
		}
	}

	private static int countEdits(android.view.View v) {
		if (v instanceof EditText) return 1;
		int n = 0;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) n += countEdits(((android.view.ViewGroup) v).getChildAt(i));
		}
		return n;
	}

	@Test
	public void startWithoutSdCardShowsErrorAndOkFinishes() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		final SmbActivity a = Robolectric.buildActivity(SmbActivity.class).setup().get();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.error_sdcard_notfound), org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
		assertFalse(a.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertTrue(a.isFinishing());
	}
}
