/*
 * Launches the app as its launcher would and captures the screen Splash opens.
 * StandInServer.Start() runs before Splash, so its proxy settings cover every request the app
 * makes. StandInServer.Stop() runs last, which also forgets the server's accounts and games.
 */
package com.ElsaVia;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.time.Duration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * Starts the app as its launcher does, with the stand-in game server up: Splash, then the screen
 * it opens. Prints that screen's texts and draws it to target/start.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void Start() throws Exception
	{
		StandInServer.Start();
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Robolectric's main looper is paused, so Splash's delayed work runs only when its clock
		// is moved on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(splash).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>)Class.forName(next.getComponent().getClassName());
		// visible() attaches the window so the decor view gets laid out; otherwise its width and
		// height stay 0 and createBitmap below throws.
		Activity activity = Robolectric.buildActivity(screen, next).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		System.out.println("The app is showing " + screen.getSimpleName() + ":");
		PrintTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StandInServer.Stop();
	}

	/**
	 * Walks the views depth first in layout order. Buttons count as TextViews, so their labels
	 * print too. An INVISIBLE or GONE view hides its whole subtree, even children marked visible.
	 */
	private static void PrintTexts(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println("  " + ((TextView)view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				PrintTexts(((ViewGroup)view).getChildAt(i));
	}
}
