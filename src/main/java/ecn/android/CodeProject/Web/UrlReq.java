/*
 * Each constructor chains to a shorter one and sets one more field, so unset options keep their
 * defaults: cache not allowed, no refresh and no post data. The Map constructor is the only one
 * that sets PostData, and it leaves both cache flags false. The activity passed in is the one
 * whose FileCache and callbacks the request uses.
 */
package ecn.android.CodeProject.Web;

import ecn.android.CodeProject.CacheCapableActivity;

import java.util.Map;

/**
 * One page request for GetWebPageManager: the URL, whether the page cache may answer it or must be
 * refreshed, the form data of a POST, and the activity that receives the result.
 */
public class UrlReq
{
	public String Url;
	public boolean AllowCache = false;
	public boolean RefreshCache = false;
	public Map<String, String> PostData = null;
	public CacheCapableActivity actv;

	public UrlReq(String url, CacheCapableActivity anActv)
	{
		Url = url;
		actv = anActv;
	}
	public UrlReq(String url, boolean allowCache, CacheCapableActivity anActv)
	{
		this(url, anActv);
		AllowCache = allowCache;
	}
	public UrlReq(String url, boolean allowCache, boolean refreshCache, CacheCapableActivity anActv)
	{
		this(url, allowCache, anActv);
		RefreshCache = refreshCache;
	}
	public UrlReq(String url, Map<String, String> postData, CacheCapableActivity anActv)
	{
		this(url, anActv);
		PostData = postData;
	}
}
