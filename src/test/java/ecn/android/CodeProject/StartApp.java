/*
 * Starts the app once against the site served on this machine and records what it shows, for
 * reading rather than checking: it asserts nothing. Once the first home list leaves its loading
 * state, it selects each top tab in turn to read its tag, returns to the first, prints every
 * list's items and then draws the window into a PNG.
 */
package ecn.android.CodeProject;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.SiteStandIn;

/**
 * The README's start: the site stand-in up with the sample site, the app started as its host does,
 * the home lists loaded; prints the tabs and the lists and draws the screen to target/start.png.
 * Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void Start() throws Exception
	{
		// Returns at once if the servers already run in this JVM.
		SiteStandIn.Start();
		CodeProjectActivity Actv = Robolectric.buildActivity(CodeProjectActivity.class).setup().get();
		ListView[] Lists = { Actv.LatestBestPicksList, Actv.LatestArticlesList, Actv.LatestTipTricksList, Actv.LatestTechBlogsList };
		// Waits only until the first list's first item is no longer the loading text; the other
		// lists are not waited for.
		AppTest.WaitFor(() -> !"Loading...".equals(Lists[0].getAdapter().getItem(0)));
		StringBuilder Tabs = new StringBuilder("Tabs:");
		for (int i = 0; i < Actv.tabHost.getTabWidget().getChildCount(); i++)
		{
			// A tab's tag is read through the current tab, so each tab is selected in turn.
			Actv.tabHost.setCurrentTab(i);
			Tabs.append(' ').append(Actv.tabHost.getCurrentTabTag());
		}
		Actv.tabHost.setCurrentTab(0);
		System.out.println(Tabs);
		String[] Names = { "Best Picks", "Articles", "Tip/Tricks", "Tech Blogs" };
		for (int i = 0; i < Lists.length; i++)
		{
			System.out.println(Names[i] + ":");
			for (int Item = 0; Item < Lists[i].getAdapter().getCount(); Item++)
				System.out.println("  " + Lists[i].getAdapter().getItem(Item));
		}
		AppTest.WaitFor(() -> true);
		View Screen = Actv.getWindow().getDecorView();
		// NATIVE graphics mode makes draw paint real pixels. The bitmap is sized to the laid-out
		// window.
		Bitmap Picture = Bitmap.createBitmap(Screen.getWidth(), Screen.getHeight(), Bitmap.Config.ARGB_8888);
		Screen.draw(new Canvas(Picture));
		// The target folder must already exist, since FileOutputStream does not create it.
		try (FileOutputStream Out = new FileOutputStream("target/start.png"))
		{
			// PNG is lossless, so the quality value of 100 is ignored.
			Picture.compress(Bitmap.CompressFormat.PNG, 100, Out);
		}
		System.out.println("Screen: target/start.png");
	}
}
