/*
 * Loads a sprite sheet from a small custom stream and draws it through MIDP Graphics with
 * clipping. The stream either holds PNG bytes directly or holds several palettes that are spliced
 * into an assembled PNG. load reads a format byte and a frame count, hands off to readRaw or
 * readPaletted, then builds image and assumes the frames sit side by side horizontally. Paletted
 * sprites keep their PNG bytes so setFrame can overwrite the PLTE chunk in place and rebuild the
 * image. Every draw method places pixels by setting a clip and offsetting the whole image. The
 * static clipGuard chooses between restoring the caller's clip and resetting it to screenWidth by
 * screenHeight.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PngSprite 
{
		public int frameWidth;
		public int frameHeight;
		public int frameCount;
		public static int screenWidth;
		public static int screenHeight;
		/**
		 * When true, draw methods save the caller's clip first and put it back afterwards. When
		 * false, they reset the clip to the full screen, so screenWidth and screenHeight must be
		 * set before drawing.
		 */
		public static boolean clipGuard = false;
		public boolean clipToRegion = false;
		public Image image;
		
		private int format;
		/**
		 * The assembled PNG bytes. They are kept only for format 1, where setFrame rewrites them.
		 */
		private byte[] data;
		
		private static long[] crcTable;
		
		private static final byte pltChunk[] = { 80, 76, 84, 69 };
		private static final byte pngSignature[] = { -119, 80, 78, 71, 13, 10, 26, 10 };
		
		/**
		 * One PLTE chunk per palette: the type bytes, the colour data and the CRC, without the
		 * length field. All entries have the same length.
		 */
		private byte[][] frames;
		/**
		 * Index in data where the PLTE type bytes begin, just after the chunk's length field.
		 */
		private int frameOffset;
		private int frameIndex;
		
		private int clipX;
		private int clipY;
		private int clipWidth;
		private int clipHeight;
		
		/**
		 * Scratch values for the intersection of the target rectangle with the saved clip.
		 */
		private int overlapX;
		private int overlapY;
		private int overlapWidth;
		private int overlapHeight;
		
		// shared buffer returned by intToBytes
		private static byte[] intBuffer = new byte[4];
		
		/**
		 * Any failure while loading is swallowed, which leaves image null and frameCount possibly
		 * 0.
		 */
		public PngSprite(InputStream input)
		{
			try
			{
				load(input);
			}
			catch(Exception e)
			{
			}
		}

		public PngSprite(PngSprite source)
		{
			this.frameWidth = source.frameWidth;
			this.frameHeight = source.frameHeight;
			this.frameCount = source.frameCount;
			this.format = source.format;
			this.image = Image.createImage(source.image);
			// data and frames are shared by reference, so setFrame on either sprite writes into
			// the same bytes.
			this.data = source.data;
			this.frames = source.frames;
			this.frameOffset = source.frameOffset;
			this.frameIndex = source.frameIndex;
		}
		
		/**
		 * Wraps an existing image as a single frame, so frameWidth is the full image width. data
		 * and frames stay null.
		 */
		public PngSprite(Image i)
		{
			this.frameCount = 1;
			this.format = 0;
			this.image = i;
			this.frameWidth = image.getWidth() / frameCount;
			this.frameHeight = image.getHeight();
		}

		
		private final void load(InputStream input) throws Exception
		{
			this.format = 0xff & input.read();
	        this.frameCount = 0xff & input.read();
	        switch (format)
	        {
	            case 0:
	                readRaw(input);
	                break;
	            case 1:
	                readPaletted(input);
	                break;
	            default:
	                throw new Exception("Unknown format : " + this.format);
	        }
	        image = Image.createImage(data, 0, data.length);
	        // Frames are laid out horizontally. A 64-pixel-wide image with frameCount 4 gives
	        // frameWidth 16. If frameCount is 0 this division throws, and the constructor swallows
	        // the exception.
	        frameWidth = image.getWidth() / frameCount;
	        frameHeight = image.getHeight();
	        if (this.format == 0)
	        {
	            this.data = null;
	        }
		}
		
		private final void readRaw(InputStream input) throws Exception
		{
	        // The length is a 16-bit big-endian value read from two bytes.
	        this.data = new byte[(input.read() << 8) | input.read()];
	        new DataInputStream(input).readFully(data);
		}

		/**
		 * Builds a PNG in memory: signature, part1, PLTE length, one stored palette chunk, then
		 * part2. Each of the paletteCount alternative palettes becomes a frame.
		 */
		private final void readPaletted(InputStream input) throws Exception 
		{
	        int paletteCount = input.read();
	        // The stored byte is a colour count. With 16 colours, dataLength is 48.
	        int dataLength = input.read() * 3;
	        byte[] plte = new byte[pltChunk.length + dataLength];
	        System.arraycopy(pltChunk, 0, plte, 0, pltChunk.length);
	        // The full chunk size in data is the length field, the type, the colours and the CRC.
	        // With 48 bytes of colours that is 4+4+48+4 = 60.
	        int plteLength = 4 + pltChunk.length + dataLength + 4;
	        this.frames = new byte[paletteCount][pltChunk.length + dataLength + 4];
	        int i = 0;
	        while (i < paletteCount)
	        {
	            new DataInputStream(input).readFully(plte, pltChunk.length, dataLength);
	            System.arraycopy(plte, 0, this.frames[i], 0, plte.length);
	            // The CRC covers the type bytes and the colours. crc32 returns the shared
	            // intBuffer, so it is copied immediately.
	            System.arraycopy(PngSprite.crc32(plte), 0, this.frames[i], plte.length, 4);
	            i++;
	        }
	        
	        byte[] part1 = new byte[(input.read() << 8) + input.read()]; new DataInputStream(input).readFully(part1);
	        byte[] part2 = new byte[(input.read() << 8) + input.read()]; new DataInputStream(input).readFully(part2);
	        
	        int part1Length = pngSignature.length + part1.length;
	        int part2Length = plteLength  + part2.length;
	        this.data = new byte[part1Length + part2Length];
	        
	        int offset = 0;
	        System.arraycopy(pngSignature, 0, data, offset, pngSignature.length);
	        offset += pngSignature.length;
	        System.arraycopy(part1, 0, data, offset, part1.length);
	        offset += part1.length;
	        // The PLTE length field is written once. Every palette has the same dataLength, so
	        // swapping frames never has to change it.
	        System.arraycopy(PngSprite.intToBytes(dataLength), 0, data, offset, 4);
	        offset += 4;
	        
	        frameOffset = offset;
	        frameIndex = 0;
	        
	        // Frame 0 is spliced in first. Because every frame has the same size, the bytes of
	        // part2 never move.
	        System.arraycopy(frames[frameIndex], 0, data, offset, frames[0].length);
	        offset += frames[0].length;
	        
	        System.arraycopy(part2, 0, data, offset, part2.length);
		}
		
		private final void saveClip(Graphics g)
		{
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipWidth = g.getClipWidth();
			clipHeight = g.getClipHeight();
		}
		
		private final void restoreClip(Graphics g)
		{
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		
		
		public final void drawAligned(Graphics g, int refX, int refY, int anchor)
		{
			if(clipGuard) saveClip(g);
			
			if((anchor & Graphics.RIGHT) != 0) 
				refX -= frameWidth;
			else if ((anchor & Graphics.HCENTER) != 0)
				refX -= frameWidth / 2;
				
			// BASELINE is treated like BOTTOM.
			if((anchor & Graphics.BOTTOM) != 0 || (anchor & Graphics.BASELINE) != 0)
				refY -= frameHeight;
			else if((anchor & Graphics.VCENTER) != 0)
				refY -= frameHeight / 2;
				
			// Clips to the first frame only, so the rest of the strip is hidden.
			if(clipToRegion) g.setClip(refX, refY, frameWidth, frameHeight);
				
			g.drawImage(image, refX, refY, Graphics.TOP | Graphics.LEFT);
			
			if(clipGuard) restoreClip(g);
			else if(clipToRegion) g.setClip(0, 0, screenWidth, screenHeight);
		}
		
		public final void drawFrame(Graphics g, int refX, int refY, int frameNo, int anchor)
		{
			if((anchor & Graphics.RIGHT) != 0) 
				refX -= frameWidth;
			else if((anchor & Graphics.HCENTER) != 0)
				refX -= frameWidth / 2;
				
			if((anchor & Graphics.BOTTOM) != 0 || (anchor & Graphics.BASELINE) != 0)
				refY -= frameHeight;
			else if((anchor & Graphics.VCENTER) != 0)
				refY -= frameHeight / 2;
			
			// flag 0x80 counts frames from the end
			if((anchor & 0x80) != 0)
				frameNo = frameCount - frameNo - 1;
				
			if(clipGuard) saveClip(g);
			
			if(clipToRegion || !clipGuard) 
				g.setClip(refX, refY, frameWidth, frameHeight);
			else
			{
				overlapX = Math.max(refX, clipX);
				// The clip becomes the overlap of the frame rectangle and the saved caller clip,
				// so the sprite never draws outside that clip.
				overlapWidth = Math.min(refX + frameWidth, clipX + clipWidth) - overlapX;
				overlapY = Math.max(refY, clipY);
				overlapHeight = Math.min(refY + frameHeight, clipY + clipHeight) - overlapY;
				g.setClip(overlapX, overlapY, overlapWidth, overlapHeight);
			}
			
			// Shifting the strip left by frameNo frame widths puts the chosen frame under the
			// clip. With frameWidth 16 and frameNo 2, the image is drawn at refX-32.
			g.drawImage(image, refX - (frameNo * frameWidth), refY, Graphics.TOP | Graphics.LEFT);
	
			if(clipGuard) restoreClip(g);
			else g.setClip(0, 0, screenWidth, screenHeight);
		}
		
		public final void drawSized(Graphics g, int x, int y, int sourceX, int sourceY, int width, int height, int anchor)
		{
			// HCENTER is tested before RIGHT here, the reverse of drawFrame's order, so when both
			// bits are set this method centres.
			if((anchor & Graphics.HCENTER) != 0)
				x -= width / 2;
			else
			if((anchor & Graphics.RIGHT) != 0)
				x -= width;
			
			if((anchor & Graphics.VCENTER) != 0)
				y -= height / 2;
			else
			if ((anchor & Graphics.BOTTOM) != 0 || (anchor & Graphics.BASELINE) != 0)
				y -= height;
				
			if(clipGuard) saveClip(g);
				
			if(clipToRegion || !clipGuard) 
				g.setClip(x, y, width, height);
			else
			{
				overlapX = Math.max(x, clipX);
				overlapWidth = Math.min(x + width, clipX + clipWidth) - overlapX;
				overlapY = Math.max(y, clipY);
				overlapHeight = Math.min(y + height, clipY + clipHeight) - overlapY;
				g.setClip(overlapX, overlapY, overlapWidth, overlapHeight);
			}
				
			// Offsetting by sourceX and sourceY puts the requested source rectangle under the
			// width-by-height clip at x, y.
			g.drawImage(image, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);

			if(clipGuard) g.setClip(clipX, clipY, clipWidth, clipHeight);
			else g.setClip(0, 0, screenWidth, screenHeight);
		}
		
		/**
		 * Fills a width-by-height area with repeats of the cellWidth-by-cellHeight patch at
		 * sourceX, sourceY. cellWidth and cellHeight must be positive, or the loops never advance.
		 */
		public final void drawTiled(Graphics g, int x, int y, int width, int height, int sourceX, int sourceY, int cellWidth, int cellHeight)
		{
			if(clipGuard) saveClip(g);
			
			int h = 0;
			while(h < height)
			{
				int cH = Math.min(h + cellHeight, height) - h;
				int w = 0;
				while(w < width)
				{
					// The last column is trimmed. Width 50 with cellWidth 16 gives cells of 16,
					// 16, 16 and 2.
					int cW = Math.min(w + cellWidth, width) - w;		
					
					if(clipToRegion || !clipGuard) 
						g.setClip(x + w, y + h, cW, cH);
					else
					{
						overlapX = Math.max(x + w, clipX);
						overlapWidth = Math.min(x + w + cW, clipX + clipWidth) - overlapX;
						overlapY = Math.max(y + h, clipY);
						overlapHeight = Math.min(y + h + cH, clipY + clipHeight) - overlapY;
						g.setClip(overlapX, overlapY, overlapWidth, overlapHeight);
					}
					
					g.drawImage(image, x + w - sourceX, y + h - sourceY, Graphics.TOP | Graphics.LEFT);
					w += cellWidth;
				}
				h += cellHeight;
			}
			
			if(clipGuard) restoreClip(g);
			else g.setClip(0, 0, screenWidth, screenHeight);
		}
		
		/**
		 * Swaps in the palette at index and rebuilds image. It depends on data and frames that
		 * only readPaletted sets up. The rebuild is skipped when index is already current.
		 */
		public final void setFrame(int index) 
		{
			if(frameIndex != index)
			{
				frameIndex = index;
				System.arraycopy(frames[index], 0, data, frameOffset, frames[0].length);

				try
				{
					image = Image.createImage(data, 0, data.length);
				}
				catch(Exception e) 
				{
				}
			}
		}
		
		/**
		 * Rewrites the palette of a PNG that starts at offset in data. It expects the PLTE chunk
		 * to follow the 8-byte signature and the 25-byte IHDR chunk directly, so its length field
		 * sits at offset+33..36 and its colours start at offset+41.
		 */
		public static final void recolorPalette(byte[] data, int offset, int[] fromColors, int[] toColors)
		{
			try
			{
				// Only the low three bytes of the chunk length are read. Dividing by 3 gives the
				// number of RGB entries.
				int colorCount = (((data[offset + 34] & 0xff) << 16) + ((data[offset + 35] & 0xff) << 8) + (data[offset + 36] & 0xff)) / 3;
				for(int i = 0; i < colorCount; i++)
				{
					boolean found = false;
					int c = ((data[offset + 41 + i * 3] & 0xff) << 16) + ((data[offset + 42 + i * 3] & 0xff) << 8) +  (data[offset + 43 + i * 3] & 0xff);
					if(fromColors != null)
					{
	                    // Pairs are matched up to toColors.length, and only the first match
	                    // replaces the colour.
	                    int pairCount = toColors.length;
	                    for (int j = 0; j < pairCount; j++)
	                    {
	                        if (fromColors[j] == c)
	                        {
	                            c = toColors[j];
	                            found = true;
	                            break;
	                        }
	                    }
					}
					else
					{
						// With no fromColors, every entry is set to black.
						c = 0;
						found = true;
					}
					if (found)
					{
						data[offset + 41 + i * 3] = (byte)((c >> 16) & 0xff);
						data[offset + 42 + i * 3] = (byte)((c >> 8) & 0xff);
						data[offset + 43 + i * 3] = (byte)(c & 0xff);
					}
				}
				
				// Recomputes the chunk CRC over the type bytes and the colours, starting at
				// offset+37, and writes it big-endian right after them. Any exception, such as
				// indexing past data, ends the method silently, and entries already rewritten stay
				// rewritten.
				int crcLength = 4 + colorCount * 3;
				if (crcTable == null)
					PngSprite.initCrcTable();
				long crc = 0xffffffffL;
				for (int i = 0; i < crcLength; i++) 
				{
					int b = data[offset + 37 + i];
					crc = crcTable[(int)((crc ^ b) & 0xff)] ^ (crc >> 8);
				}
				crc =  crc ^ 0xffffffffL;
				data[offset + 37 + crcLength] = (byte)((crc >> 24) & 0xff);
				data[offset + 38 + crcLength] = (byte)((crc >> 16) & 0xff);
				data[offset + 39 + crcLength] = (byte)((crc >> 8) & 0xff);
				data[offset + 40 + crcLength] = (byte)(crc & 0xff);
			}
			catch(Exception e)
			{
			}	
		}
		
		/**
		 * Writes value big-endian into one shared static buffer. Callers must copy the result
		 * before the next call.
		 */
		private static final byte[] intToBytes(int value)
		{
			intBuffer[3] = (byte)(value & 0xff);
			intBuffer[2] = (byte)((value >> 8) & 0xff);
			intBuffer[1] = (byte)((value >> 16) & 0xff);
			intBuffer[0] = (byte)((value >> 24) & 0xff);
			return intBuffer;
		}

		/**
		 * CRC-32 as used by PNG chunks, computed over the whole array and returned big-endian
		 * through the shared buffer.
		 */
		private static final byte[] crc32(byte[] data)
		{
			if (crcTable == null) 
				PngSprite.initCrcTable();
			
			long crc= 0xffffffffL;
	        for (byte b : data) 
	            crc = crcTable[(int)((crc ^ b) & 0xff)] ^ (crc >> 8);
	        crc =  crc ^ 0xffffffffL;
	        return PngSprite.intToBytes((int)crc);
		}
		
		private static final void initCrcTable()
	    {
			// Builds the 256-entry lookup table for the reflected polynomial 0xedb88320. It is
			// created lazily on first use and shared by both CRC routines.
			crcTable = new long[256];
			for (int n = 0; n < 256; n++)
	        {
	            long c = n;
	            for (int k =  0; k < 8; k++) 
	            {
	                if ((c & 1) == 1)
	                    c = 0xedb88320L ^ (c >> 1);
	                else
	                    c = c >> 1;
	            }
	            crcTable[n] = c;
	        }
	    }	
}
