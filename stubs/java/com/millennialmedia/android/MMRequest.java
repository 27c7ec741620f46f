// Stand-in for the Millennial Media SDK's ad request (com.millennialmedia.android), which no registry serves.
package com.millennialmedia.android;

import java.util.Map;

public class MMRequest {

	public void setMetaValues(Map<String, String> metaValues) {
	}
}
