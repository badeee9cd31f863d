// Stand-in for AdMob (not served here): an empty banner that loads nothing.
package com.google.android.gms.ads;

public class AdRequest {
}
