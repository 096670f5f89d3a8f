/*
 * Both callbacks hand over the ClsHistory row they concern, not an index.
 */
package br.com.telletec.taxion.model;

/**
 * Listener of the history list (AdpHistory): the rate button and the row menu.
 */
public interface IneHistory {

    void onSetRating(ClsHistory his);

    void onGetHistory(ClsHistory his);
}
