/*
 * One ad entry: click link, image URL and backup image URL.
 */
package app.ads.interstitial;

public class AdItem {
    public String clickUrl;
    public String imageUrl;
    public String backupUrl;
}
