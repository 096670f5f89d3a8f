/*
 * Payment-option entry pairing an id and an int code with a TypeFormaPgto, whose labels come from
 * a string array in Android resources loaded when the class initialises. It offers two orderings:
 * natural order through compareTo by label text, and, used as a Comparator, by id.
 */
package br.com.telletec.taxion.model;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.ui.AppSingleton;

import java.io.Serializable;
import java.util.Comparator;

public class ClsFormaPGTO implements Comparator<ClsFormaPGTO>,
        Comparable<ClsFormaPGTO>, Serializable {

    private static final long serialVersionUID = 3335641L;

    /**
     * The thirteen constants take indexes 0 to 12 of namesTypeFormaPGTO, so that array must hold
     * at least thirteen entries; toString returns the label, not the constant name.
     */
    public enum TypeFormaPgto {
        DINHEIRO(namesTypeFormaPGTO[0]),
        VISA(namesTypeFormaPGTO[1]),
        MASTER(namesTypeFormaPGTO[2]),
        VOUCHER(namesTypeFormaPGTO[3]),
        ETICKET(namesTypeFormaPGTO[4]),
        WAPPA(namesTypeFormaPGTO[5]),
        COOPACARD(namesTypeFormaPGTO[6]),
        AMEX(namesTypeFormaPGTO[7]),
        EVOUCHER(namesTypeFormaPGTO[8]),
        VOUCHER_AVULSO(namesTypeFormaPGTO[9]),
        CHEQUE(namesTypeFormaPGTO[10]),
        CARTAO_DEBITO(namesTypeFormaPGTO[11]),
        PAYPAL(namesTypeFormaPGTO[12]);

        private final String text;

        TypeFormaPgto(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public static final String[] namesTypeFormaPGTO = AppSingleton.getContext().getResources().getStringArray(R.array.menu_forma_pgto);

    private int id;
    private int code;

    public TypeFormaPgto formaPgto;

    /**
     * Leaves formaPgto null, and compareTo called on such an instance throws NullPointerException.
     */
    public ClsFormaPGTO() {
    }

    public ClsFormaPGTO(int id, int formaPGTO, TypeFormaPgto formaPgto) {
        this.id = id;
        this.code = formaPGTO;
        this.formaPgto = formaPgto;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int formaPGTO) {
        this.code = formaPGTO;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public TypeFormaPgto getFormaPgto() {
        return formaPgto;
    }

    public void setFormaPgto(TypeFormaPgto formaPgto) {
        this.formaPgto = formaPgto;
    }

    /**
     * Lexicographic, case-sensitive String comparison of the labels; a null formaPgto on the other
     * side is compared as the text "null".
     */
    @Override
    public int compareTo(ClsFormaPGTO another) {
        return formaPgto.toString().compareTo(String.valueOf(another.formaPgto));
    }

    /**
     * Ignores the receiving instance, so any ClsFormaPGTO can serve as the comparator; ids 3 and 7
     * give -4, putting id 3 first, and the int subtraction wraps when the ids differ by more than
     * the int range.
     */
    @Override
    public int compare(ClsFormaPGTO lhs, ClsFormaPGTO rhs) {
        return lhs.id - rhs.id;
    }

}
