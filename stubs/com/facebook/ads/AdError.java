// Stand-in for the Facebook Audience Network SDK's AdError (com.facebook.ads.AdError).
package com.facebook.ads;

/**
 * Carries no error code or message, unlike the SDK's AdError.
 */
public class AdError {
}
