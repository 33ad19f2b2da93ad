/*
 * Requires each subclass to supply a FileCache; the class itself holds no state.
 */
package ecn.android.CodeProject;

import android.app.Activity;

import com.fedorvlasov.lazylist.FileCache;

/**
 * An activity whose page requests may be cached; GetWebPageManager asks it for its FileCache.
 */
public abstract class CacheCapableActivity extends Activity
{
	public abstract FileCache GetFileCache();
}
