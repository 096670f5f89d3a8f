/*
 * Every implementer must provide all seven callbacks. The two onDismiss overloads differ only by
 * parameters: one takes an int code with a value, the other a result, two type objects and a
 * message.
 */
package br.com.telletec.taxion.model;

/**
 * Callbacks of ActDialog. Button codes and results are the ones given to setPositiveButton1/2,
 * dismissTime, dismissTimeCustom and the timed show.
 */
public interface IneDialog {

	void onActionCode(int code);

	void onButton1(int code, Object value);

	void onButton2(int code, Object value);

	void onDismiss(int code, Object value);

	void onDismiss(Object result, Object typeResp, Object typeAction, String message);

	void onCancel(int screenID);

	void onScan(int code, Object value);
}
