/*
 * Extracts lists of linked entries from parsed pages on a worker thread and hands them back on the
 * UI thread. ProcessList wraps the task in a subclass whose onComplete posts the results to the UI
 * thread through the first argument's activity, then submits the task to the thread manager. run
 * walks each ProcessArgs document, builds one list per type (articles, blogs, tips) and calls
 * onComplete once per document.
 */
package ecn.android.CodeProject.Processors;

import android.view.View;
import android.view.ViewGroup;

import ecn.android.CodeProject.CodeProjectActivity;
import ecn.android.CodeProject.ThreadManagement.ThreadManager;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ArticleListProcessor implements Runnable
{
	// interfaces
	public interface ArticleListProcessorCallback
	{
		public void onProcessComplete(ArrayList<ArrayList<String>> results);
	}

	public interface ProcessArgs
	{
		Document list();

		void addToView(ViewGroup Parent, View Child);

		CodeProjectActivity Actv();

		int ARTICLES = 0;
		int BLOGS = 1;
		int TIPS = 2;
		/**
		 * Loops run from ARTICLES to MAX_TYPE inclusive, so these constants double as indices into
		 * the three result lists.
		 */
		int MAX_TYPE=TIPS;
	}

	public ProcessArgs[] AllArgs;

	// methods
	public static void ProcessList(final ArticleListProcessorCallback callback, ThreadManager threadManager, ProcessArgs... args)
	{
		try
		{
			ArticleListProcessor Task = new ArticleListProcessor(args)
			{
				public void onComplete(final ArrayList<ArrayList<String>> results)
				{
					AllArgs[0].Actv().runOnUiThread(new Runnable()
					{
						public void run()
						{
							callback.onProcessComplete(results);
						}
					});
				}
			};
			threadManager.submit(Task);
		}
		catch (Exception e)
		{}
	}

	public ArticleListProcessor(ProcessArgs[] args)
	{
		AllArgs = args;
	}

	public void run()
	{
		ArrayList<ArrayList<String>> Articles = new ArrayList<ArrayList<String>>();
		int count = AllArgs.length;
		for (int i = 0; i < count; i++)
		{
			try
			{
				Articles=new ArrayList<ArrayList<String>>();
				
				for(int Type=ProcessArgs.ARTICLES; Type<=ProcessArgs.MAX_TYPE; Type++)
				{
					// Pre-filling one empty list per type lets set() below work by index, and
					// leaves a type empty when its parse fails.
					Articles.add(new ArrayList<String>());
				}
					
				for(int Type=ProcessArgs.ARTICLES; Type<=ProcessArgs.MAX_TYPE; Type++)
				{
					try
					{
						ArrayList<String> result=new ArrayList<String>();
						ProcessArgs args = AllArgs[i];
						Element RootElem=null;	
						switch(Type)
						{
						case ProcessArgs.ARTICLES:
							RootElem = args.list().getElementById("articles");
							break;
						case ProcessArgs.BLOGS:
							RootElem = args.list().getElementById("blogs");
							break;
						case ProcessArgs.TIPS:
							RootElem = args.list().getElementById("tips");
							break;
						default:
							RootElem = args.list().getElementById("articles");
							break;
						}
						// A missing id gives a null root here; the exception is caught below and
						// that type keeps its empty list.
						List<Element> ArticleElems = RootElem.getElementsByClass("article-row");
						for(Element AnArticleElem : ArticleElems)
						{
							// A row without an anchor throws, which abandons the remaining rows of
							// this type.
							Element Link = AnArticleElem.getElementsByTag("a").get(0);
							// entries are stored as "url¬title"
							result.add(Link.attr("href") + "\u00ac" + Link.text());
						}
						
						Articles.set(Type, result);
					}
					catch (Exception e)
					{}
				}
				
				onComplete(Articles);
			}
			catch (Exception e)
			{}
		}
	}

	public void onComplete(ArrayList<ArrayList<String>> results)
	{}
}
