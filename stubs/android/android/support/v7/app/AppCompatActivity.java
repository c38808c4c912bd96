/*
 * Stand-in for the support library's android.support.v7.app.AppCompatActivity, which no registry
 * reached here serves. It is only a FragmentActivity of the real support-v4, so that
 * getSupportFragmentManager() finds the <fragment> of a layout; no action-bar compatibility.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
