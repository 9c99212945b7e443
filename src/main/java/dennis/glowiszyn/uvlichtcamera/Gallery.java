/*
 * Declares an empty class with no fields or methods.
 */
package dennis.glowiszyn.uvlichtcamera;

public class Gallery {
}
