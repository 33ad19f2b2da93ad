/*
 * Fetches batches of web pages on one background thread and hands each batch's parsed documents
 * back on the UI thread. GetPageContent creates the single worker on first use and queues a
 * request. run takes requests in arrival order, loads each URL from the page cache or over HTTP,
 * and posts the list of results to the request's callback through the first URL's activity. A
 * latch wakes the worker when work is queued, and the static SessionGUID carries a session cookie
 * across all requests.
 */
package ecn.android.CodeProject.Web;

import com.fedorvlasov.lazylist.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class GetWebPageManager implements Runnable {
	
	public static String SessionGUID = null;

	public interface GetPageContentCallback
	{
		public void onGotPageContent(ArrayList<Document> result);
		public void Cancel();
	}
	
	private class GetWebPageRequest
	{
		public UrlReq requests[];
		public GetPageContentCallback callback;
	}
	
	/**
	 * Queue and CleanUp count this latch down. The worker waits on it while the queue is empty and
	 * replaces it with a fresh latch after waking.
	 */
	volatile CountDownLatch queuedSignal = new CountDownLatch(1);	

	private List<GetWebPageRequest> QueuedRequests = Collections.synchronizedList(new ArrayList<GetWebPageRequest>());
	
	/**
	 * Set by CleanUp. The loop checks it only between requests, so a batch already in progress
	 * still finishes and is delivered.
	 */
	private volatile boolean Terminating = false;
	
	@Override
	public void run() {
		try {
			while(!Terminating)
			{
				if(QueuedRequests.size() > 0) {
					final GetWebPageRequest CurrReq = QueuedRequests.remove(0);
					UrlReq[] urls = CurrReq.requests;
					int count = urls.length;
			    	// Results keep the order of the URLs, one entry each, with null standing for a
			    	// URL that failed.
			    	final ArrayList<Document> AllHTML = new ArrayList<Document>();
					for (int i = 0; i < count; i++) {			    	
						try {
					    	UrlReq urlReq = urls[i];
					    	String url = urlReq.Url;
					    	
					        Document doc;
					        
					        boolean cont = true;
							File CacheFile = null;
					        if(urlReq.AllowCache)
					        {
					        	CacheFile = urlReq.actv.GetFileCache().getPageFile(url);					
					        	// A cached copy is used unless RefreshCache is set; a missing
					        	// cache file falls through to the network.
					        	if(!urlReq.RefreshCache && CacheFile != null && CacheFile.exists())
					        	{
					        		cont = false;
					        		AllHTML.add(Jsoup.parse(CacheFile, "UTF-8"));
					        	}
					        }
					        
					        if(cont) {
						        Connection req = Jsoup.connect(url);
						        if(urlReq.PostData != null)
						        {
						        	req.method(Connection.Method.POST);
						        	req.data(urlReq.PostData);
						        	req.header("content-type", "application/x-www-form-urlencoded");
						        }
						        else {
							        req.method(Connection.Method.GET);
						        }
						        
						        // The session cookie from any earlier response is sent on every
						        // request, and a new value in a response replaces it for later
						        // ones.
						        if(SessionGUID != null)
						        	req.cookie("SessionGUID", SessionGUID); 
						
						        Connection.Response res = req.execute();
						        if(res.cookie("SessionGUID") != null)
						        	SessionGUID = res.cookie("SessionGUID");
						        doc = res.parse();
						        if(urlReq.AllowCache)
						        {
						        	// On refresh the old file is deleted first, because
						        	// createNewFile, and so the cache write, succeeds only when no
						        	// file exists.
						        	if(urlReq.RefreshCache && CacheFile != null && CacheFile.exists())
						        		CacheFile.delete(); 
						        	if(CacheFile != null && CacheFile.createNewFile()) {
										String HTMLData = doc.outerHtml();
										ByteArrayInputStream is = new ByteArrayInputStream(HTMLData.getBytes("UTF-8"));
										OutputStream os = new FileOutputStream(CacheFile);
										Utils.CopyStream(is, os);						        		
										os.close();
										is.close();
						        	}
						        }
						        AllHTML.add(doc);
					        }
					    } catch (Exception e) {
					    	// Any failure for this URL, whether in the fetch, the parse or the
					    	// cache write, adds null and moves on to the next URL.
					    	AllHTML.add(null);
					    }
					}
					// The whole batch is delivered in one callback call on the first request's
					// activity UI thread.
					CurrReq.requests[0].actv.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CurrReq.callback.onGotPageContent(AllHTML);	
						}
					});
				}
				else {
					queuedSignal.await();
					queuedSignal = new CountDownLatch(1);
				}
			}
		}
		catch(Exception e)
		{}
	}

	public void Queue(GetWebPageRequest request) {
		QueuedRequests.add(request);
		queuedSignal.countDown();
	}
	
	/**
	 * Stops the loop and drops queued requests. Counting the latch down wakes a worker that is
	 * waiting on an empty queue.
	 */
	public void CleanUp()
	{
		Terminating = true;
		QueuedRequests.clear();
		queuedSignal.countDown();
	}
	
	private static GetWebPageManager theManager = null;

	public static void Destroy()
	{
		theManager.CleanUp();
		theManager = null;
	}
	
	/**
	 * The first call creates the manager and starts its thread. Later calls reuse it until Destroy
	 * clears it, after which the next call starts a new one.
	 */
	public static void GetPageContent(GetPageContentCallback callback, UrlReq... Urls)
	{
		try {
			if(theManager == null)
			{
				theManager = new GetWebPageManager();
				new Thread(theManager).start();
			}
			
			GetWebPageRequest request = theManager.new GetWebPageRequest();
			request.requests = Urls;
			request.callback = callback;
			theManager.Queue(request);
		}
		catch(Exception e)
		{}
	}
}
