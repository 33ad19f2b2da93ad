package ecn.android.CodeProject;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Lets the real TabHost.TabSpec code run, with RealTabHostShadow.
 */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {
}
