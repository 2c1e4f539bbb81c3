/*
 * Holds process-wide mutable endpoint and key settings that other classes read and change directly
 * as static fields.
 */
package app.network;

import app.ads.DomainInfo.DomainType;

public final class ApiConfig {

	public static String appKey = "YOUR_APP_KEY";
	public static int domainIndex = 0;
	public static String baseUrl;
	public static DomainType domain = DomainType.DOMAIN_ONLINE;
	public static String callUrl = "https://sdk-api.example/data/game/call";
	/**
	 * These are volatile so a URL swapped at runtime by one thread is seen by requests built on
	 * other threads.
	 */
	public static volatile String unionUrl = "https://sdk-api.example/union/game/call";
	public static volatile String cashUrl = "https://sdk-api.example/cash/game/call";
}
