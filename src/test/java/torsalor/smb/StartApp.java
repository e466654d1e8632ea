package torsalor.smb;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app on Robolectric's phone, SD card in, and writes what its main screen shows to
 * target/main-screen.png. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// Without a mounted state the app sees no SD card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final SmbActivity activity = Robolectric.buildActivity(SmbActivity.class).setup().get();
		// This lets layout posted during setup finish before drawing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		final View screen = activity.getWindow().getDecorView();
		// The qualifiers give 360 x 640 dp at hdpi's 1.5, so the screen is 540 x 960 pixels.
		final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// This fails if target/ does not exist under the working folder.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen written to target/main-screen.png");
	}
}
