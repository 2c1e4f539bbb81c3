/*
 * Single shared slot for the fetched config; volatile, so readers see a fetch from another thread
 * at once.
 */
package common.channel;

import app.model.ConfigData;

/**
 * Holds the ad and strategy config (ConfigData) that the config fetch (app.config.ConfigRequest)
 * fills; null until the first successful fetch.
 */
public class ApkChannelReader {

	public static volatile ConfigData config;
}
