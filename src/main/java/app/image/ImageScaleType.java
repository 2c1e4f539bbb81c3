/*
 * Scaling modes read from display options' scaleType and passed to the bitmap decoder.
 */
package app.image;

public enum ImageScaleType {
    @Deprecated
    POWER_OF_2, 
    IN_SAMPLE_POWER_OF_2, 
    @Deprecated
    EXACT, 
	IN_SAMPLE_INT, 
	EXACTLY, 
	EXACTLY_STRETCHED;
}
