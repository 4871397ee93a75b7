/*
 * Launches the app with native graphics, so views draw real pixels, and waits until more than six
 * texts are visible. It then prints them, writes a PNG of the window and checks the three tab
 * labels.
 */
package com.miveto.momo;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.miveto.momo.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher runs its boot against the stub server. It saves a screenshot to
 * target/start.png and prints the texts on screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends ServerTestBase {

	@Test
	public void firstStartReachesTheMainTabs() throws Exception {
		final MainActivity activity = startApp();
		// More than six texts means the screen shows content beyond the three tab labels.
		waitFor(() -> texts(activity.getWindow().getDecorView()).size() > 6);
		View root = activity.getWindow().getDecorView();
		List<String> texts = texts(root);
		System.out.println("On screen: " + texts);
		screenshot(root, new File("target/start.png"));
		assertEquals(true, texts.contains("极速") && texts.contains("消息") && texts.contains("我的"));
	}

	private static void screenshot(View root, File file) throws Exception {
		// The bitmap takes the laid-out size of the window; Bitmap.createBitmap throws if either
		// side is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream throws if the target directory does not exist.
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
