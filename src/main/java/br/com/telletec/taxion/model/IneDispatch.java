/*
 * Callback contract for dispatch requests: each on* method delivers the result of one request,
 * mostly as a TypeRespInfoDispatch status, sometimes with a payload. TypeRespDispatch enumerates
 * the request kinds.
 */
package br.com.telletec.taxion.model;

import java.util.List;

public interface IneDispatch {

    enum TypeRespInfoDispatch {
        FAILURE, SUCCESS, CANCELED, OS_NOT_FOUND, SESSION_EXPIRED
    }

    enum TypeRespDispatch {
        FAILURE, GET_TAXI_POST, SET_CANCEL_DISPATCH, GET_INFO_DISPATCH, GET_LAST_OS,
        GET_INFO_LAST_DISPATCH, SET_DISPATCH_STATUS_RENEW, SET_DISPATCH_TRIPULADO,
        GET_LAST_CORRIDA, GET_LIST_BUSINESS, SET_REMOVE_DISPATCH, SET_RATING, SET_DISPATCH_MESSAGE, SET_PAYMENT
    }

    void onGetVtrsPerimeter(TypeRespInfoDispatch typeRespDispatch, List<ClsMarkerTaxi> markerTaxiList);

    void onDownloadPhotoDispatch(TypeRespInfoDispatch typeRespDispatch);

    void onSetCancelDispatch(TypeRespInfoDispatch typeRespDispatch);

    void onGetInfoDispatch(TypeRespInfoDispatch typeRespDispatch, String info);

    void onGetLastOS(TypeRespInfoDispatch typeRespDispatch, String currentDispatch, String lastDispatch);

    void onGetInfoLastDispatch(TypeRespInfoDispatch typeRespDispatch);

    void onGetLstMessage(TypeRespInfoDispatch typeRespDispatch, boolean isStatusChanged);

    void onGetBusinessName(TypeRespInfoDispatch typeRespDispatch, String business);

    void onSetDispatchStatusRenew(TypeRespInfoDispatch typeRespInfoDispatch);

    void onSetDispatchTripulado(TypeRespInfoDispatch typeRespInfoDispatch);

    /**
     * The one callback without a TypeRespInfoDispatch status; it passes the response along as a
     * raw string.
     */
    void onGetTaxiPost(String dataResp);

    void onGetLastCorrida(TypeRespInfoDispatch typeRespInfoDispatch);

    /**
     * value arrives as Object, so the implementer casts it to whatever type the caller supplied;
     * onSetRating and onSetPayment work the same way.
     */
    void onGetListBusinessName(TypeRespInfoDispatch typeRespInfoDispatch, Object value);

    void onSetRemoveDispatch(TypeRespInfoDispatch typeRespInfoDispatch);

    void onSetRating(TypeRespInfoDispatch typeRespInfoDispatch, Object value);

    void onSetPayment(TypeRespInfoDispatch typeRespInfoDispatch, Object value);
}
