/*
 * Holds the state of one dialog as plain fields, so that it can be written into a Bundle through
 * Serializable and copied through clone. Getters and setters only store and return values. Nothing
 * here checks ranges or keeps fields consistent with each other.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

/**
 * Snapshot of an ActDialog (getDlg/setDlg), kept in the screen's Bundle so a rebuilt screen shows
 * the same dialog again. CLOSING marks a dialog that was showing a timed message.
 */
public class ClsDialog implements Serializable, Cloneable {

	/**
	 * Fixed at 1L. Changing it makes snapshots serialized with the old value fail to read back,
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	public enum TypeStatusDialog { SHOWING, CLOSING }

	/**
	 * A new snapshot counts as SHOWING until the caller switches it to CLOSING.
	 */
	private TypeStatusDialog statusDialog = TypeStatusDialog.SHOWING;
	private int ico;
	private boolean visibleProgress;
	private boolean ativeCancel;
	private boolean visible;
	private int screenID;
	private String text;
	private int code1, code2;
	private String label1, label2;
	/**
	 * Serializing the whole snapshot also serializes whatever objects sit in result1, result2 and
	 * result. A value that isn't Serializable there makes writing throw NotSerializableException.
	 */
	private Object result1, result2;
	private Object result;
	private int scanCode;
	private long scanTimeout, scanInterval;

	public TypeStatusDialog getStatusDialog() { return statusDialog; }
	public void setStatusDialog(TypeStatusDialog statusDialog) { this.statusDialog = statusDialog; }
	public int getIco() { return ico; }
	public void setIco(int ico) { this.ico = ico; }
	public boolean isVisibleProgress() { return visibleProgress; }
	public void setVisibleProgress(boolean visibleProgress) { this.visibleProgress = visibleProgress; }
	public boolean isAtiveCancel() { return ativeCancel; }
	public void setAtiveCancel(boolean ativeCancel) { this.ativeCancel = ativeCancel; }
	public boolean isVisible() { return visible; }
	public void setVisible(boolean visible) { this.visible = visible; }
	public int getScreenID() { return screenID; }
	public void setScreenID(int screenID) { this.screenID = screenID; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public int getCode1() { return code1; }
	public void setCode1(int code1) { this.code1 = code1; }
	public int getCode2() { return code2; }
	public void setCode2(int code2) { this.code2 = code2; }
	public String getLabel1() { return label1; }
	public void setLabel1(String label1) { this.label1 = label1; }
	public String getLabel2() { return label2; }
	public void setLabel2(String label2) { this.label2 = label2; }
	public Object getResult1() { return result1; }
	public void setResult1(Object result1) { this.result1 = result1; }
	public Object getResult2() { return result2; }
	public void setResult2(Object result2) { this.result2 = result2; }
	public Object getResult() { return result; }
	public void setResult(Object result) { this.result = result; }
	public int getScanCode() { return scanCode; }
	public void setScanCode(int scanCode) { this.scanCode = scanCode; }
	public long getScanTimeout() { return scanTimeout; }
	public void setScanTimeout(long scanTimeout) { this.scanTimeout = scanTimeout; }
	public long getScanInterval() { return scanInterval; }
	public void setScanInterval(long scanInterval) { this.scanInterval = scanInterval; }

	@Override
	public ClsDialog clone() {
		try {
			return (ClsDialog) super.clone();
		} catch (CloneNotSupportedException e) {
			// Since the class implements Cloneable, Object.clone does not throw here. This branch
			// would hand back the same instance, not a copy.
			return this;
		}
	}
}
