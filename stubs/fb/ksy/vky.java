/*
 * Stand-in for outside analytics code under a hidden name, which is not rebuilt: it does nothing
 * and lets the app run.
 */
package fb.ksy;

import android.content.Context;

public class vky {
	public static void umeng(Context context) {
	}
}
