/*
 * Stand-in for androidx.appcompat's AppCompatActivity (see ../shared/NOTES.md: appcompat is served
 * only as an AAR whose resources Debian's framework-res cannot link). The screens call only
 * Activity's own members, so the framework Activity with the app's action-bar theme does the work.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
