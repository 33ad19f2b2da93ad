/*
 * Checks the opening screen: five top tabs whose icons come from the expected drawables in order,
 * a home tab that is itself a tab host with four titled sub-tabs, and the exit menu item finishing
 * the activity.
 */
package ecn.android.CodeProject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTest
{
	@Test
	public void OpensWithFiveTabsAndHomeSubTabsThenExits()
	{
		Start();
		TabWidget Tabs = Actv.tabHost.getTabWidget();
		int[] Icons = { R.drawable.home_icon, R.drawable.articles_icon, R.drawable.forums_icon, R.drawable.search_icon, R.drawable.account_icon };
		assertEquals(5, Tabs.getChildCount());
		for (int i = 0; i < 5; i++)
			assertEquals(Icons[i], shadowOf(((ImageView)Tabs.getChildAt(i)).getDrawable()).getCreatedFromResId());
		TabWidget HomeTabs = ((TabHost)Actv.tabHost.getCurrentView()).getTabWidget();
		String[] Titles = { "Best Picks", "Articles", "Tip/Tricks", "Tech Blogs" };
		assertEquals(4, HomeTabs.getChildCount());
		for (int i = 0; i < 4; i++)
			assertEquals(Titles[i], ((TextView)HomeTabs.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
		// Menu item 4 exits the app.
		shadowOf(Actv).clickMenuItem(4);
		assertTrue(Actv.isFinishing());
	}
}
