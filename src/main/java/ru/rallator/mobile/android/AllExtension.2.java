/*
 * Extension entry point: createContext returns a new ContextExt for every context type, and
 * initialize and dispose do nothing.
 */
package ru.rallator.mobile.android;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class AllExtension implements FREExtension {
	
	@Override
	public FREContext createContext(String contextType) {
		return new ContextExt();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void initialize() {
	}
}
