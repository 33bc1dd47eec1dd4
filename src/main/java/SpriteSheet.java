/*
 * Turns a packed byte blob into drawable images: a header of 12-byte frame records, a shared
 * block, and per-frame payloads. buildPng stitches a fixed header, a 4-byte value from the record,
 * the shared block, the frame payload and a fixed trailer into one PNG, then patches bytes from
 * the record. preloadImages caches built images per frame and clearCache drops them. drawFrame
 * uses the cache or builds a one-off image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet
{
  public byte[] data;
  private byte recordSize;
  private int headerSize;
  private int dataStart;
  private int endOffset;
  private int dataOffset = 0;
  public int frameCount;
  public int rows;
  public int dataLength;
  private Image[] images;
  /**
   * Big-endian unsigned 16-bit read: bytes 0x01, 0x2C give 300.
   */
  private final int readShort(int offset)
  { return (data[offset++] << 8 & 0xFF00) | (data[offset] & 0xFF); }


  private static byte pngHeader[] = {
        (byte)0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A,
        0, 0, 0, 13, 'I', 'H', 'D', 'R',
        0, 0, 0, 30, 0, 0, 0, 16,
        8, 3, 0, 0, 0 };

  private static byte pngFooter[] = {
        0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte)0xAE, 'B', '`', (byte)0x82 };

  public SpriteSheet(byte[] pData)
  {
    data = pData;
    recordSize = 12;
    headerSize = 4;
    // Byte 2 holds the frame count; the shared block follows the records, led by a 2-byte length
    // and a 1-byte row count.
    frameCount = data[2] & 0xFF;
    dataStart = headerSize + recordSize * frameCount;
    dataLength = readShort(dataStart);
    rows = data[dataStart + 2] & 0xFF;
    endOffset = dataStart + 3 + dataLength * rows;
    // Sized frameCount*rows, yet clearCache and preloadImages reach only indices below frameCount.
    images = new Image[frameCount * rows];
  }

  public void clearCache(int idx)
  {
    int i0;
    int i1;
    i0 = 0; i1 = frameCount - 1;

    // -1 means every frame; any other value touches that frame alone.
    if (idx != -1)
    {
      i0 = i1 = idx;
    }

    for (int j = i0; j <= i1; j++)
    {
      images[j] = null;
    }
  }

  public void preloadImages(int idx)
  {
    int i0;
    int i1;
    i0 = 0; i1 = frameCount - 1;
    if (idx != -1)
    {
      i0 = i1 = idx;
    }
    for (int i = i0; i <= i1; i++)
    {
      if (null == images[i])
      {
        byte[] imageData = buildPng(i);
        if (imageData != null)
          images[i] = Image.createImage(imageData, 0, imageData.length);
      }
    }
  }

  // 用帧记录和共享调色板拼出一张完整的 PNG
  private final byte[] buildPng(int index)
  {
    // Record bytes used: 0-3 patched into the header, 4-5 payload offset, 6-7 payload size, 8-11
    // placed after the header. A size of 0 yields no image.
    int size = readShort(headerSize + recordSize * index + 6);
    if (size == 0)
      return null;
    byte[] imageData = new byte[pngHeader.length + 4 + dataLength + size + pngFooter.length];
    int offset = pngHeader.length;
    System.arraycopy(pngHeader, 0, imageData, 0, offset);
    System.arraycopy(data, headerSize + recordSize * index + 8, imageData, offset, 4);
    System.arraycopy(data, dataStart + 3, imageData, offset + 4, dataLength);
    System.arraycopy(data, dataOffset + readShort(headerSize + recordSize * index + 4), imageData, offset + 4 + dataLength, size);
    System.arraycopy(pngFooter, 0, imageData, offset + 4 + dataLength + size, pngFooter.length);
    int k = headerSize + recordSize * index;
    imageData[18] = data[k++];
    imageData[19] = data[k++];
    imageData[22] = data[k++];
    imageData[23] = data[k++];
    // Byte 24 takes byte 3 of the file header.
    imageData[24] = data[3];
    return imageData;
  }

  public int getFrameHeight(int index)
  {
    return readShort(headerSize + recordSize * index + 2);
  }

  public final void drawFrame(Graphics g, int frameIndex, int x, int y, final int anchor)
  {
    // Images built here are not cached, so an unloaded frame is rebuilt on every draw.
    if (images[frameIndex] != null)
    {
      g.drawImage(images[frameIndex], x, y, anchor);
      return;
    }
    byte[] imageData = buildPng(frameIndex);
    if (imageData != null)
      g.drawImage(Image.createImage(imageData, 0, imageData.length),
            x, y, anchor);
  }
}
