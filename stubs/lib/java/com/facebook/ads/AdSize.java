// Stand-in for the ad service SDK's AdSize, a plain replacement written for this project.
// No ad ever fills: loads never answer and no listener is ever called.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50
}
