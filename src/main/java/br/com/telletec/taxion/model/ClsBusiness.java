/*
 * Serializable pair of a code and a name, both null until set, with plain getters and setters and
 * no checks.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

public class ClsBusiness implements Serializable {

    private static final long serialVersionUID = 775416L;

    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
