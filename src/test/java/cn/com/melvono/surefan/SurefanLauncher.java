/*
 * Starts the app under Robolectric and reports what its main screen shows. It launches the
 * launcher activity through AppHost, prints the class and the running services, walks the decor
 * view to print every visible non-empty text, then draws the decor into a bitmap and writes it as
 * a PNG. Native graphics mode is needed so that the drawing renders real pixels.
 */
package cn.com.melvono.surefan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: Robolectric is the host. It launches the launcher activity as a launcher does,
 * starts the services the app asks for, prints the main screen's visible texts and saves a
 * picture of it as target/surefan-main.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurefanLauncher {

	@Test
	public void start() throws Exception {
		Activity main = AppHost.launch().get();
		System.out.println("Started " + main.getClass().getName() + ", services " + AppHost.runServices());
		print(main.getWindow().getDecorView());
		View decor = main.getWindow().getDecorView();
		// The decor already has its laid-out size after launch; createBitmap refuses a zero width
		// or height.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, which for the build is the project
		// folder.
		File png = new File("target/surefan-main.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved to " + png.getAbsolutePath());
		AppHost.shutdown();
	}

	/**
	 * Depth-first walk that stops at any view that is not shown, so the texts of hidden subtrees
	 * never print.
	 */
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
