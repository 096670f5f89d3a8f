/*
 * Both callbacks name the demo they refer to. onClickCheck also carries the check's boolean value.
 */
package br.com.telletec.taxion.model;

/**
 * Callbacks of ActDialogDemo; nameDemo is the name given to its constructor.
 */
public interface IneDialogDemo {

	void onClickLayout(String nameDemo);

	void onClickCheck(String nameDemo, boolean value);
}
