package unnamed;

/**
 * An image's decoded size, its size as shown after rotation, and the rotation in degrees.
 */
public final class ImageMetadata {
  public int width;
  public int height;
  public int decodedWidth;
  public int decodedHeight;
  public int rotation;
}
