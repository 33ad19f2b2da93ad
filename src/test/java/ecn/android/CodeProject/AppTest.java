package ecn.android.CodeProject;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ecn.android.CodeProject.Web.GetWebPageManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SiteStandIn;

/**
 * Starts the site stand-in once per JVM, serving the sample site with enough extra articles for a
 * second page of search results, and starts the app as its host does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected CodeProjectActivity Actv;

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
					Path To = Site.resolve(Sample.relativize(From).toString());
					if (Files.isDirectory(From))
						Files.createDirectories(To);
					else
						Files.copy(From, To, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			for (int Id = 2001; Id <= 2026; Id++)
			{
				Path Page = Site.resolve("Articles/" + Id + "/Widget-Note.html");
				Files.createDirectories(Page.getParent());
				Files.write(Page, ("<html><head><link rel=\"canonical\" href=\"/Articles/" + Id + "/Widget-Note\">"
					+ "<meta name=\"description\" content=\"A short note.\"></head><body><h1>Widget note " + Id
					+ "</h1><div class=\"author\"><a href=\"/Members/Bob\">Bob</a></div><span id=\"ctl00_ArticleRating_VotesR\">0</span>"
					+ "<div id=\"contentdiv\"><p>Note " + Id + ".</p></div></body></html>").getBytes("UTF-8"));
			}
			System.setProperty("standin.site", Site.toString());
		}
		SiteStandIn.Start();
		GetWebPageManager.SessionGUID = null;
	}

	protected CodeProjectActivity Start()
	{
		Actv = Robolectric.buildActivity(CodeProjectActivity.class).setup().get();
		return Actv;
	}

	/** Runs the main looper until the condition holds, as the host would while the app waits. */
	protected static void WaitFor(Callable<Boolean> Condition) throws Exception
	{
		long End = System.currentTimeMillis() + 15000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				if (Condition.call())
					return;
			}catch (RuntimeException e) { }
			if (System.currentTimeMillis() > End)
				fail("Timed out waiting.");
			Thread.sleep(20);
		}
	}
}
