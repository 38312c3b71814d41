// Stand-in for AndroidX Activity's ComponentActivity (only the members this app calls).
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
}
