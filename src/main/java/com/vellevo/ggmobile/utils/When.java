/*
 * Null, emptiness and e-mail checks used by the utils. A call to notNull with a single argument
 * picks the non-varargs overload.
 */
package com.vellevo.ggmobile.utils;

import java.util.regex.Pattern;

public final class When {
	
	private When() {}

	public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	
	/**
	 * Every argument must be non-null. A null array, or no arguments at all, gives false, because
	 * returnVal starts false and the loop does not run.
	 */
	public static <T> boolean notNull(T... t){

		if( t == null )
			return false;
		
		boolean returnVal = false;
			
		for( T var : t ) {
			// Make every value is not null, therefore return false if one isn't
			returnVal = var != null;
			if( !returnVal )
				break;
		}
		
		return returnVal;
	}

	public static <T> boolean is(boolean a){
		return a;
	}

	public static <T> boolean isNull(T t){
		return t == null;
	}
	
	public static <T> boolean not(boolean a){
		return is(a) ? false : true;
	}

	public static <T> boolean notNull(T t){
		return not(isNull(t));
	}

	/**
	 * Only the empty string counts as empty and null does not, so isUsable also checks for null.
	 */
	public static boolean isEmpty(String s) {
		return "".equals(s);
	}
	
	public static boolean notEmpty(String s) {
		return not(isEmpty(s));
	}

	public static boolean isUsable(String s) {
		return notNull(s) && notEmpty(s);
	}

	public static boolean isEmail(String s){
		return isUsable(s) && EMAIL_ADDRESS_PATTERN.matcher(s).matches();
	}
}
