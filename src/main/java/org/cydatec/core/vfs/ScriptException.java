/*
 * Declares a checked exception that carries an optional message and an optional underlying cause.
 */
package org.cydatec.core.vfs;

public class ScriptException extends Exception {

	public ScriptException(){
		super();
	}
	public ScriptException(String msg){
		super(msg);
	}
	/**
	 * The inner exception becomes the cause that getCause returns.
	 */
	public ScriptException(String msg, Throwable innerException){
		super(msg, innerException);
	}
	
	

}
