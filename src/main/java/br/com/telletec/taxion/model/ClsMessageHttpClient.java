/*
 * Wraps one server answer as a fixed code, description and value triple, set once in the
 * constructor. The getters only read that triple.
 */
package br.com.telletec.taxion.model;

/**
 * One web-service answer as the HTTP clients hand it to the controllers: the server's code and
 * description and the value (already turned into the objects the caller reads).
 */
public class ClsMessageHttpClient {

	public enum TypeMessage {
		OK,
		ERROR
	}

	private int code;
	private String description;
	/**
	 * Typed as Object, so callers must cast it. getTypeReponde lets them check the concrete class
	 * first.
	 */
	private Object value;

	public ClsMessageHttpClient(int code, String description, Object value) {
		this.code = code;
		this.description = description;
		this.value = value;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * The kind of value the answer carries (its class name), null when it carries none.
	 */
	public String getTypeReponde() {
		// Example: an ArrayList value gives "ArrayList", and a String value gives "String".
		return value == null ? null : value.getClass().getSimpleName();
	}

	/**
	 * OK only for code 1, the web service's success code.
	 */
	public TypeMessage getTypeMessage() {
		// Example: code 0, 2 or -1 all map to ERROR.
		return code == 1 ? TypeMessage.OK : TypeMessage.ERROR;
	}
}
