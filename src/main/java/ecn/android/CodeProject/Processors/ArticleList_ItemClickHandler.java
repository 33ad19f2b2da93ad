/*
 * Shows the member's articles, blogs or tips in a picker dialog and opens the chosen link. onClick
 * needs AccountPage and TheArgs set first. It derives the articles page URL, fetches it through
 * GetWebPageManager, runs ArticleListProcessor over it and caches all three lists in ArticlesList,
 * so later clicks for any type skip the fetch. DisplayList splits the cached entries into parallel
 * title and URL lists for the dialog.
 */
package ecn.android.CodeProject.Processors;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import ecn.android.CodeProject.CodeProjectActivity;
import ecn.android.CodeProject.Web.GetWebPageManager;
import ecn.android.CodeProject.Web.UrlReq;

import java.util.ArrayList;

import org.jsoup.nodes.Document;

public class ArticleList_ItemClickHandler
{
	public Document AccountPage;
	public AccountProcessor.ProcessArgs TheArgs;
	ArrayList<ArrayList<String>> ArticlesList;
	ArrayList<String> ArticlesTextsList; 
	ArrayList<String> ArticlesUrlsList; 

	public ArticleList_ItemClickHandler()
	{
		ArticlesList=null;
		ArticlesUrlsList=ArticlesTextsList=null;
		AccountPage=null;
		TheArgs=null;
	}
	
	public void onClick(View arg0, final int ListType)
	{
		// Every "Members" in the base URI becomes "Articles", e.g. a base ending "/Members/42"
		// gives "/Articles/42".
		String ArticlesList_Url = AccountPage.baseUri().replace("Members", "Articles");
		TheArgs.Actv().ShowLoadingDialog();
		// get articles
		if (ArticlesList == null)
		{
			GetWebPageManager.GetPageContentCallback CB=new GetWebPageManager.GetPageContentCallback()
			{
				// Cancel unregisters the callback and sets a flag, so a page that still arrives is
				// ignored and only the loading dialog is hidden.
				public void Cancel()
				{ 
					TheArgs.Actv().GetPageContentCallbacks.remove(this); 
					Cancelled=true;
				}
				
				private boolean Cancelled=false;
				
				public void onGotPageContent(ArrayList<Document> result)
				{
					// Unregistering first means a finished request is no longer reachable through
					// the activity's callback list.
					TheArgs.Actv().GetPageContentCallbacks.remove(this);
					if(Cancelled || result.size()<=0)
					{
						TheArgs.Actv().HideLoadingDialog();
						return;
					}
					
					final Document Page = result.get(0);
					if (Page != null)
					{
						try
						{
							ArticleListProcessor.ProcessList(new ArticleListProcessor.ArticleListProcessorCallback()
							{
								public void onProcessComplete(ArrayList<ArrayList<String>> result)
								{
									ArticlesList = result;
									TheArgs.Actv().HideLoadingDialog();
									// ListType is captured from the click that started the fetch,
									// so the first display uses that type.
									DisplayList(ListType);
								}
							}
							, TheArgs.Actv().threadManager,
							new ArticleListProcessor.ProcessArgs()
							{
								public Document list()
								{
									return Page;
								}

								public void addToView(final ViewGroup Parent, final View Child)
								{
									TheArgs.Actv().ThisContext.runOnUiThread(
									new Runnable()
									{
										public void run()
										{
											Parent.addView(Child);
										}
									}
									);
								}

								public CodeProjectActivity Actv()
								{
									return TheArgs.Actv();
								}
							});
						}
						catch (Exception e)
						{}
					}
					else
						TheArgs.Actv().HideLoadingDialog();
				}
			};
		
			// Registering before the request starts lets the activity cancel it while it is in
			// flight.
			TheArgs.Actv().GetPageContentCallbacks.add(CB);
			GetWebPageManager.GetPageContent(CB, new UrlReq(ArticlesList_Url, TheArgs.Actv()) );
		}
		else
		{
			TheArgs.Actv().HideLoadingDialog();
			DisplayList(ListType);
		}
	}

	private void DisplayList(int ListType)
	{
		ArticlesTextsList=new ArrayList<String>();
		ArticlesUrlsList=new ArrayList<String>();
		
		ArrayList<String> Strs=ArticlesList.get(ListType);
		for(String AnArticle:Strs)
		{
			// Index 1 is the text after the first "¬" up to any next one, and index 0 is the URL;
			// both lists share positions, so item n in the dialog maps to URL n.
			ArticlesTextsList.add(AnArticle.split("¬")[1].replace("[Technical Blog]", "").replace("[Tip/Trick]", "") );
			ArticlesUrlsList.add(AnArticle.split("¬")[0] );
		}
		
		AlertDialog.Builder  builder = new AlertDialog.Builder(TheArgs.Actv().ThisContext);
		switch(ListType)
		{
		case ArticleListProcessor.ProcessArgs.ARTICLES:
			builder.setTitle("Articles");
			break;
		case ArticleListProcessor.ProcessArgs.BLOGS:
			builder.setTitle("Blogs");
			break;
		case ArticleListProcessor.ProcessArgs.TIPS:
			builder.setTitle("Tip/Tricks");
			break;
		}
		builder.setItems(ArticlesTextsList.toArray(new CharSequence[]{}), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				dialog.dismiss();
				TheArgs.Actv().HandleLinkClick(ArticlesUrlsList.get(item));
			}
		});
		AlertDialog alert = builder.create();
		alert.show();		
	}
}
