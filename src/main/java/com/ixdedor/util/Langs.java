/*
 * Looks up string resources and fills the numbered placeholders {0}, {1} and so on with argument
 * values. The forms taking only strID read from the application object, and the forms taking a
 * Context read from that context instead; both pass through the same private substitution helpers.
 */
package com.ixdedor.util;

import android.content.Context;

import com.ixdedor.util.android.I2hApplication;

public class Langs {

	private static Logger logger = Logger.getLogger("Langs");
	
	private static Context getCtx(){
		return I2hApplication.getI2hApplication();
	}
	public static String get(int strID){
		// getText can carry styling; toString keeps only the plain characters.
		CharSequence result = getCtx().getText(strID);
		if(result == null)
			return null;
		return result.toString();
	}
	public static String get(int strID, Object arg){
		String result = get(strID);
		
		// A single argument may carry several values: a String[] or int[] fills {0}, {1} in array
		// order, and anything else fills only {0}.
		if(arg instanceof String[])
			return get(result, (String[])arg);
		
		if(arg instanceof int[])
			return get(result, (int[])arg);
		
		return get(result, makeStr(arg));
	}
	
	
	public static String get(int strID, Object arg0, Object arg1){
		String result = get(strID);
		return get(result, new String[]{makeStr(arg0), makeStr(arg1)});
	}
	public static String get(int strID, Object arg0, Object arg1, Object arg2){
		String result = get(strID);
		return get(result, new String[]{makeStr(arg0), makeStr(arg1), makeStr(arg2)});
	}

	private static String makeStr(Object obj){
		return obj == null ? null : obj.toString();
	}
	
	private static String get(String str, String arg){
		return replace(str, "{0}", arg);
	}
	
	
	/**
	 * Each value replaces its placeholder by index, e.g. "{0} of {1}" with 2 and 5 gives "2 of 5";
	 * placeholders with no matching value are left in the text.
	 */
	private static String get(String str, String[] args){
		String result = str;
		for(int i=0; i < args.length; i++){
			String arg = args[i];
			result = replace(result, "{" + i + "}", arg);
		}
		return result;
	}
	
	private static String get(String str, int[] args){
		String result = str;
		for(int i=0; i < args.length; i++){
			String arg = ""+args[i];
			result = replace(result, "{" + i + "}", arg);
		}
		return result;
	}
	
	private static String replace(String str, String index, String arg){
		// A null value is shown as "--" instead of failing, and with debug logging on a stack
		// trace is printed to locate the caller.
		if(arg == null){
			if(logger.isDebug())Printer.printStack("We found a null arg(" + index + ") for string: " + str);
			arg = "--";
		}
		return TextUtils.replace(str, index, arg);
	}
	
	/**
	 * In some cases, we won't have access to the application context to get localized string.
	 * That's okay, just pass in the context you have and we'll get the string from that.
	 */
	public static String get(Context ctx, int strID){
		// Uses getString on the given context, unlike get(int), which reads through getText on the
		// application object.
		return ctx.getString(strID);
	}
	public static String get(Context ctx, int strID, Object arg){
		String result = ctx.getString(strID);
		
		if(arg instanceof String[])
			return get(result, (String[])arg);
		
		if(arg instanceof int[])
			return get(result, (int[])arg);
		
		return get(result, makeStr(arg));
	}
	public static String get(Context ctx, int strID, Object arg0, Object arg1){
		String result = ctx.getString(strID);
		return get(result, new String[]{makeStr(arg0), makeStr(arg1)});
	}
	public static String get(Context ctx, int strID, Object arg0, Object arg1, Object arg2){
		String result = ctx.getString(strID);
		return get(result, new String[]{makeStr(arg0), makeStr(arg1), makeStr(arg2)});
	}
}
