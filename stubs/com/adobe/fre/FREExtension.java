// Stand-in for the AIR runtime's Java API: the runtime loads the extension through this type.
package com.adobe.fre;

public interface FREExtension {

	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
