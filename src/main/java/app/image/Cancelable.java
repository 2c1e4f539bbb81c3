/*
 * Empty marker interface; it declares no methods that implementers must supply.
 */
package app.image;

public interface Cancelable {
}
