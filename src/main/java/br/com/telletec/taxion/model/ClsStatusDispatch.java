/*
 * Pairs a ride status String with a TypeStatusDipatch value. Both are null until set. Unlike the
 * other model classes here, it does not implement Serializable.
 */
package br.com.telletec.taxion.model;

import br.com.telletec.taxion.model.ClsDispatchLayout.TypeStatusDipatch;

/**
 * Last ride status handled by the dispatch screen and whether it is being shown for the first time.
 */
public class ClsStatusDispatch {

    private String status;
    private TypeStatusDipatch typeStatusDipatch;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public TypeStatusDipatch getTypeStatusDipatch() {
        return typeStatusDipatch;
    }

    public void setTypeStatusDipatch(TypeStatusDipatch typeStatusDipatch) {
        this.typeStatusDipatch = typeStatusDipatch;
    }
}
