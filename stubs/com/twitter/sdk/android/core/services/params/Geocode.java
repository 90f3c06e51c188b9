/*
 * Stand-in for Twitter Kit's Geocode search parameter. The app always passes null, so it has no
 * members.
 */
package com.twitter.sdk.android.core.services.params;

public class Geocode {
}
