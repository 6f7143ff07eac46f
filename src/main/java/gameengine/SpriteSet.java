package gameengine;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSet
{
    /** Images used by this sprite. */
    public Image[] images;
    public Image[] mirroredImages;
    public byte[][][] frames;
    int imageWidth;
    int imageHeight;
    byte[][] frameRects;
    byte[][] frameIndices;

    /**
     * Creates a <code>SpriteSet</code>.
     */
    public SpriteSet(GameCanvas app)
    {
    }

    /**
     * Draws parts from mirroredImages, which loadSheet fills. Here index 2 of each part is used as
     * the x offset and index 1 as the y offset.
     */
    public final void drawFrameFromSet(Graphics g, int frame, int x, int y, boolean mirr)
    {
        if(mirr)
        {
            int tmp_length = frames[frame].length;

            for(int i = 0; i < tmp_length; i++)
                g.drawImage(mirroredImages[frames[frame][i][0]], x + frames[frame][i][2], y + frames[frame][i][1], Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            int tmp_length = frames[frame].length;

            for(int i = 0; i < tmp_length; i++)
            {
                imageWidth = mirroredImages[frames[frame][i][0]].getWidth();
                imageHeight = mirroredImages[frames[frame][i][0]].getHeight();
                // Transform 2 with a TOP|RIGHT anchor flips the part horizontally about x, so the
                // offset is subtracted.
                g.drawRegion(mirroredImages[frames[frame][i][0]], 0, 0, imageWidth, imageHeight, Sprite.TRANS_MIRROR, x - frames[frame][i][2], y + frames[frame][i][1], Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /**
     * Draws a frame.
     * @param g the Graphics to draw on.
     * @param frame the frame position in the animation.
     * @param x x-position of the drawn frame.
     * @param y y-position of the drawn frame.
     * @param mirr true if the image should be mirrored.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y, boolean mirr)
    {
        if(mirr)
        {
            drawImagesMirrored(g, frame, x, y);
        }
        else
        {
            drawImages(g, frame, x, y);
        }
    }

    /**
     * Draws the animation frame images.
     * @param g the Graphics to draw on.
     * @param frame the frame position in the animation.
     * @param x x-position of the drawn frame.
     * @param y y-position of the drawn frame.
     */
    private void drawImages(Graphics g, int frame, int x, int y)
    {
        // Each part is {image index, x offset, y offset}. Offsets are signed bytes, so -128..127
        // pixels.
        int i = frames[frame].length;

        for(int j = 0; j < i; j++)
            g.drawImage(images[frames[frame][j][0]], x + frames[frame][j][1], y + frames[frame][j][2], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the mirrored animation frame images.
     * @param g the Graphics to draw on.
     * @param frame the frame position in the animation.
     * @param x x-position of the drawn frame.
     * @param y y-position of the drawn frame.
     */
    private void drawImagesMirrored(Graphics g, int frame, int x, int y)
    {
        int i = frames[frame].length;

        for(int j = 0; j < i; j++)
        {
            // These fields are only scratch values and are overwritten on every mirrored part
            // drawn.
            imageWidth = images[frames[frame][j][0]].getWidth();
            imageHeight = images[frames[frame][j][0]].getHeight();
            // Transform 2 is Sprite.TRANS_MIRROR. Anchoring the flipped image at TOP|RIGHT at x
            // minus the offset reflects the part about x. For example, offset 5 and width 10 cover
            // x+5..x+15 unmirrored and x-15..x-5 here.
            g.drawRegion(images[frames[frame][j][0]], 0, 0, imageWidth, imageHeight, Sprite.TRANS_MIRROR, x - frames[frame][j][1], y + frames[frame][j][2], Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Reads images from the input stream, rebuilding each PNG image from data
     * stored without the PNG signature and the IEND chunk.
     */
    private static Image[] readImages(DataInputStream dataInputStream)
    {
        Image image[] = null;

        try
        {
            byte bytes[];
            int i, j;

            // Signed byte, so at most 127 images. A negative count throws
            // NegativeArraySizeException, which only the loaders catch.
            image = new Image[dataInputStream.readByte()]; // images[] length

            for(int pos = 0; pos < image.length; pos++)
            {
                short b;

                // Signed short, so the stored data holds at most 32767 bytes per image.
                b = dataInputStream.readShort(); // image buffer length

                // The 20 extra bytes are the 8-byte signature plus the 12-byte IEND chunk (zero
                // length, type, CRC). For example, b = 100 gives 120 bytes: data at 8..107 and
                // IEND at 108..119.
                j = b + 20; // PNG signature + image data + IEND chunk
                bytes = new byte[j]; // PNG image bytes
                bytes[0] = (byte)0x89; // PNG signature
                bytes[1] = (byte)'P';
                bytes[2] = (byte)'N';
                bytes[3] = (byte)'G';
                bytes[4] = (byte)0x0D;
                bytes[5] = (byte)0x0A;
                bytes[6] = (byte)0x1A;
                bytes[7] = (byte)0x0A;

                i = j;
                dataInputStream.readFully(bytes, 8, b);

                // IEND chunk, written from the end backwards
                bytes[--i] = (byte)0x82; 
                bytes[--i] = (byte)0x60;
                bytes[--i] = (byte)0x42;
                bytes[--i] = (byte)0xAE;
                bytes[--i] = (byte)0x44; 
                bytes[--i] = (byte)0x4E;
                bytes[--i] = (byte)0x45;
                bytes[--i] = (byte)0x49;
                bytes[--i] = (byte)0;
                bytes[--i] = (byte)0;
                bytes[--i] = (byte)0;
                bytes[--i] = (byte)0;

                // create the image
                image[pos] = Image.createImage(bytes, 0, bytes.length);
            }
        }
        catch(IOException _ex)
        {
        }
        // This is null if the count could not be read. If a later read fails, the entries from
        // that point on stay null.
        return image;
    }

    /**
     * Loads a sprite sheet from a specified file.
     * @param filename the sprite sheet file.
     */
    public final void loadSheet(String filename)
    {
        // A missing resource or truncated data is only printed. Fields assigned before the failure
        // keep their new values.
        try
        {
            DataInputStream tmp_dataInputStream = new DataInputStream(getClass().getResourceAsStream(filename));

            // Sheet images go to mirroredImages, not images. Frames read here replace any set by
            // loadFrames.
            mirroredImages = readImages(tmp_dataInputStream); // read images
            // Signed, unlike loadFrames, so a sheet can hold at most 127 frames.
            byte tmp_length = tmp_dataInputStream.readByte(); // read frames[]
            frames = new byte[tmp_length][][];

            for(int i = 0; i < tmp_length; i++)
            {
                byte partCount = tmp_dataInputStream.readByte(); // read frames[i]

                frames[i] = new byte[partCount][3];

                for(int j = 0; j < partCount; j++)
                {
                    frames[i][j][0] = tmp_dataInputStream.readByte(); // read images[] index
                    frames[i][j][1] = tmp_dataInputStream.readByte(); // read first offset
                    frames[i][j][2] = tmp_dataInputStream.readByte(); // read second offset
                }
            }
            tmp_dataInputStream.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads animation frames from a specified file.
     * @param filename the animation frames file.
     */
    public final void loadFrames(String filename)
    {
        try
        {
            DataInputStream tmp_dataInputStream = new DataInputStream(getClass().getResourceAsStream(filename));
            // Read as unsigned below, so up to 255 frames are allowed.
            int tmp_length = tmp_dataInputStream.readByte(); // read frames[]

            if(tmp_length < 0) // set the negative value as positive
            {
                tmp_length = 256 + tmp_length;
            }
            frames = new byte[tmp_length][][];
            frameRects = new byte[tmp_length][4];

            for(int i = 0; i < tmp_length; i++)
            {
                byte partCount = tmp_dataInputStream.readByte(); // read frames[i]

                frames[i] = new byte[partCount][3];

                for(int j = 0; j < partCount; j++)
                {
                    frames[i][j][0] = tmp_dataInputStream.readByte(); // read images[] index
                    frames[i][j][1] = tmp_dataInputStream.readByte(); // read first offset
                    frames[i][j][2] = tmp_dataInputStream.readByte(); // read second offset
                }
            }
            // read four rectangle values for each frame
            for(int i = 0; i < tmp_length; i++)
            {
                frameRects[i][0] = tmp_dataInputStream.readByte();
                frameRects[i][1] = tmp_dataInputStream.readByte();
                frameRects[i][2] = tmp_dataInputStream.readByte();
                frameRects[i][3] = tmp_dataInputStream.readByte();
            }
            // Signed, so at most 127 index lists. Each list is also limited to 127 entries.
            tmp_length = tmp_dataInputStream.readByte(); // frameIndices.length
            frameIndices = new byte[tmp_length][];
            for(int i = 0; i < tmp_length; i++)
            {
                byte indexCount = tmp_dataInputStream.readByte(); // read frameIndices[i].length

                frameIndices[i] = new byte[indexCount];

                for(int j = 0; j < indexCount; j++)
                {
                    frameIndices[i][j] = tmp_dataInputStream.readByte(); // read frameIndices[i][j] index
                }
            }
            tmp_dataInputStream.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads images from a specified file.
     * @param filename the file.
     */
    public final void loadImages(String filename)
    {
        try
        {
            DataInputStream tmp_dataInputStream = new DataInputStream(getClass().getResourceAsStream(filename));

            images = readImages(tmp_dataInputStream); // read images
            tmp_dataInputStream.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Releases this <code>SpriteSet</code>'s member variables references.
     */
    public final void release()
    {
        images = null;
        mirroredImages = null;
        frames = null;
        frameRects = null;
        // Only a hint to the VM. The images are freed once no other references remain.
        System.gc();
    }
}
