// Stand-in for AppLovin's AppLovinSdkConfiguration: the (empty) result of initializeSdk.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
