/*
 * Plain holder for an SDK's identifiers and credentials; it has no behavior.
 */
package app.model;

public class SdkInfo {
    public String appSecret;
    public String version;
    public String channel;
    public String appId;
    public String appKey;
}
