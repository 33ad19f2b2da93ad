/*
 * Base class for the Robolectric tests: StartSite runs before each test, builds target/test-site
 * from stubs/site only while SiteStandIn.RunningProperty is unset, starts SiteStandIn and clears
 * the session GUID. The helpers drive CodeProjectActivity as a person would: tapping list rows,
 * clicking link spans, logging on and pressing Back. Page loads and article processing finish on
 * other threads, so every check that depends on them goes through WaitFor, which pumps the main
 * looper until the condition holds.
 */
package ecn.android.CodeProject;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ecn.android.CodeProject.Spans.LinkSpan;

import ecn.android.CodeProject.Web.GetWebPageManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.SiteStandIn;

/**
 * Starts the site stand-in once per JVM, serving the sample site with enough extra articles for a
 * second page of search results and a few extra members, and starts the app as its host does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected CodeProjectActivity Actv;
	protected ActivityController<CodeProjectActivity> Controller;

	@Before
	public void StartSite() throws Exception
	{
		if (System.getProperty(SiteStandIn.RunningProperty) == null)
		{
			Path Site = Paths.get("target/test-site");
			Path Sample = Paths.get("stubs/site");
			try (Stream<Path> Files_ = Files.walk(Sample))
			{
				for (Path From : (Iterable<Path>)Files_::iterator)
				{
					// Keeps each file's place under the sample root, e.g.
					// stubs/site/Members/Bob.html goes to target/test-site/Members/Bob.html.
					Path To = Site.resolve(Sample.relativize(From).toString());
					// Files.walk gives a directory before its contents, so each parent folder
					// exists before a file is copied into it.
					if (Files.isDirectory(From))
						Files.createDirectories(To);
					else
						Files.copy(From, To, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			// Twenty-six extra articles, 2001 to 2026; each canonical link is /Articles/<id>/, so
			// ArticleProcessor reads the id, and each title "Widget note <id>" is what the tests
			// wait for.
			for (int Id = 2001; Id <= 2026; Id++)
			{
				Path Page = Site.resolve("Articles/" + Id + "/Widget-Note.html");
				Files.createDirectories(Page.getParent());
				Files.write(Page, ("<html><head><link rel=\"canonical\" href=\"/Articles/" + Id + "/Widget-Note\">"
					+ "<meta name=\"description\" content=\"A short note.\"></head><body><h1>Widget note " + Id
					+ "</h1><div class=\"author\"><a href=\"/Members/Bob\">Bob</a></div><span id=\"ctl00_ArticleRating_VotesR\">0</span>"
					+ "<div id=\"contentdiv\"><p>Note " + Id + ".</p></div></body></html>").getBytes("UTF-8"));
			}
			String Bob = new String(Files.readAllBytes(Sample.resolve("Members/Bob.html")), "UTF-8");
			// Five extra members copied from Bob's page with every "Bob" replaced, e.g.
			// Member2003.
			for (int Id = 2001; Id <= 2005; Id++)
				Files.write(Site.resolve("Members/Member" + Id + ".html"), Bob.replace("Bob", "Member" + Id).getBytes("UTF-8"));
			// Set only after every file is written, just before SiteStandIn.Start.
			System.setProperty("standin.site", Site.toString());
		}
		SiteStandIn.Start();
		// Cleared before every test, so no session carries over from an earlier test in the same
		// JVM.
		GetWebPageManager.SessionGUID = null;
	}

	protected CodeProjectActivity Start()
	{
		// setup() takes the activity through create, start and resume, as a launch would.
		Controller = Robolectric.buildActivity(CodeProjectActivity.class).setup();
		Actv = Controller.get();
		return Actv;
	}

	protected static SharedPreferences Prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences(CodeProjectActivity.PREFS_NAME, 0);
	}

	/** Taps the list item with this title, as a person on the home tab would. */
	protected void Tap(ListView List, String Title) throws Exception
	{
		// Waits until the list has rows and the first is no longer the "Loading..." row.
		WaitFor(() -> List.getAdapter().getCount() > 0 && !"Loading...".equals(List.getAdapter().getItem(0)));
		for (int i = 0; i < List.getAdapter().getCount(); i++)
			if (Title.equals(List.getAdapter().getItem(i)))
			{
				// A fresh view from the adapter stands for the tapped row; the position also
				// serves as the id.
				List.performItemClick(List.getAdapter().getView(i, null, List), i, i);
				return;
			}
		fail("No item " + Title);
	}

	protected void WaitForArticle(String Title) throws Exception
	{
		// Compares the title, not only that info exists, so an earlier article's info does not
		// satisfy the wait.
		WaitFor(() -> Actv.CurrentArticleInfo != null && Title.equals(Actv.CurrentArticleInfo.ArticleTitle));
	}

	protected void OpenArticle() throws Exception
	{
		Start();
		Tap(Actv.LatestArticlesList, "Intro to Widgets");
		WaitForArticle("Intro to Widgets");
	}

	/** Clicks the link whose text is this, as LinkMovementMethod does on a tap. */
	protected void ClickLink(ViewGroup Layout, String Text)
	{
		for (TextView View : TextViews(Layout))
			if (View.getText() instanceof Spanned)
			{
				Spanned Str = (Spanned)View.getText();
				// Only a span whose covered text matches exactly counts, so "Bob" does not match a
				// longer link that contains it.
				for (LinkSpan Link : Str.getSpans(0, Str.length(), LinkSpan.class))
					if (Str.subSequence(Str.getSpanStart(Link), Str.getSpanEnd(Link)).toString().equals(Text))
					{
						Link.onClick(View);
						return;
					}
			}
		fail("No link " + Text);
	}

	protected static ArrayList<TextView> TextViews(View Root)
	{
		ArrayList<TextView> Views = new ArrayList<TextView>();
		// Depth first, so views come out in layout order; EditText and Button count too, being
		// TextViews.
		if (Root instanceof TextView)
			Views.add((TextView)Root);
		else if (Root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)Root).getChildCount(); i++)
				Views.addAll(TextViews(((ViewGroup)Root).getChildAt(i)));
		return Views;
	}

	/** The texts of all text views under Root, a line each. */
	protected static String Texts(View Root)
	{
		StringBuilder All = new StringBuilder();
		for (TextView View : TextViews(Root))
			All.append(View.getText()).append('\n');
		return All.toString();
	}

	/** Fills the logon dialog that menu 3 opened and presses OK. */
	protected Dialog SubmitLogon(String Email, String Password)
	{
		// Must be called after the logon dialog is showing, as it takes the most recent dialog.
		Dialog Logon = ShadowDialog.getLatestDialog();
		((EditText)Logon.findViewById(R.id.EmailEdit)).setText(Email);
		((EditText)Logon.findViewById(R.id.PasswordEdit)).setText(Password);
		Logon.findViewById(R.id.OKButton).performClick();
		return Logon;
	}

	protected void LogIn(String Email, String Password) throws Exception
	{
		shadowOf(Actv).clickMenuItem(3);
		SubmitLogon(Email, Password);
		// Returns only once the logon has completed and LoggedIn is set.
		WaitFor(() -> Actv.LoggedIn);
	}

	protected void Back()
	{
		// Only the key-down event is sent, straight to the activity's onKeyDown.
		Actv.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Runs the main looper until the condition holds, as the host would while the app waits. */
	protected static void WaitFor(Callable<Boolean> Condition) throws Exception
	{
		// Gives each condition up to 15 seconds before failing.
		long End = System.currentTimeMillis() + 15000;
		while (true)
		{
			// Runs work posted to the main thread, such as callbacks from the pool's threads,
			// before each check.
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				// A RuntimeException from the condition, e.g. a list with no adapter yet, counts
				// as not yet true.
				if (Condition.call())
					return;
			}catch (RuntimeException e) { }
			if (System.currentTimeMillis() > End)
				fail("Timed out waiting.");
			// The pause leaves worker threads time to finish their loads.
			Thread.sleep(20);
		}
	}
}
