/*
 * Supplies a new ContextExt for every requested context type, with no setup or teardown of its
 * own.
 */
package ru.rallator.mobile.android;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class AllExtension implements FREExtension {

	@Override
	public void initialize() {
		
	}

	@Override
	public FREContext createContext(String contextType) {
		return new ContextExt();
	}

	@Override
	public void dispose() {
		
	}
}
