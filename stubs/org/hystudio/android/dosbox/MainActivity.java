// Stand-in for the emulator's screen (an engine, not rebuilt here): a plain activity.
package org.hystudio.android.dosbox;

import android.app.Activity;

/**
 * Empty here, unlike the emulator screen it imitates.
 */
public class MainActivity extends Activity {
}
