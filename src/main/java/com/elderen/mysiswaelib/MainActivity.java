/*
 * An activity that inherits all its behavior from SplashScreenActivity unchanged.
 */
package com.elderen.mysiswaelib;

import com.bramelia.android.SplashScreenActivity;

public class MainActivity extends SplashScreenActivity {


}
