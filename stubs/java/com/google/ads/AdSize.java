// Stand-in for the AdMob SDK's banner sizes (com.google.ads), which no registry serves.
package com.google.ads;

public enum AdSize {
	SMART_BANNER
}
