/*
 * Serializable holder for a payment record's amount, identifiers, currency, extra info and status.
 */
package app.network;

import java.io.Serializable;

public class SdkInfo implements Serializable {

	public int amount;
	public String token;
	public String serialNo;
	public String productId;
	public String currency;
	public String extInfo;
	public int status;
}
