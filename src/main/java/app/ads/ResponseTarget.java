/*
 * Marker interface with no methods; the handler chain keeps its sessions as ResponseTarget.
 */
package app.ads;

public interface ResponseTarget {
}
