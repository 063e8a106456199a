// Stands in for the ad service's banner request class.
package com.google.ads;

public class AdRequest {
}
