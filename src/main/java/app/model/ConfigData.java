/*
 * Plain holder that groups configuration entry lists by kind; each list field starts null until
 * something assigns it.
 */
package app.model;

import app.ads.interstitial.AdItem;

import java.util.List;

public class ConfigData {
    public List<ActionInfo> shareItems;
    public List<PayInfo> productItems;
    public List<ProductInfo> pageItems;
    public List<AdItem> dataItems;
    public List<SdkInfo> sdkItems;
    public List<ExtraInfo> extraItems;
}
