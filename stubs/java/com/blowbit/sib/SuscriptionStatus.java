// Stand-in for the billing service's subscription record (com.blowbit.sib), which no registry
// serves: the fields that MobileBillingJNI fills from a SOAP answer.
package com.blowbit.sib;

public class SuscriptionStatus {
	private String ani;
	private String suscriptionCode;
	private String telco;
	private boolean suscriptionStatus;

	public String getAni() {
		return ani;
	}

	public void setAni(String ani) {
		this.ani = ani;
	}

	public void setSuscriptionCode(String suscriptionCode) {
		this.suscriptionCode = suscriptionCode;
	}

	public void setTelco(String telco) {
		this.telco = telco;
	}

	public boolean isSuscriptionStatus() {
		return suscriptionStatus;
	}

	public void setSuscriptionStatus(boolean suscriptionStatus) {
		this.suscriptionStatus = suscriptionStatus;
	}
}
