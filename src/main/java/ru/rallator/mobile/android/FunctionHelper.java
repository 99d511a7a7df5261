/*
 * Lets each ContextExt function implement invoke and throw freely: call, the entry the runtime
 * uses, catches any Exception, prints its stack trace and answers null.
 */
package ru.rallator.mobile.android;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Base of every function of ContextExt: a failed call answers null instead of breaking the host.
 */
public abstract class FunctionHelper implements FREFunction {

	public abstract FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception;

	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) {
		try {
			return invoke(context, passedArgs);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
