package com.telnolia.integrator;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads lines from an InputStream object. It uses an internal buffer of 512 bytes
 * to read the data from the stream. Each byte is cast to char and added to the
 * line being built; no character encoding is applied. Data already returned is
 * not kept in memory.
 */
public class NGStreamReader {
	
	public static final String NG_VERSION	= "$" + "PRODUCTVERSION$2.00$COMPONENTVERSION$0006$";
	
	private final transient InputStream	stream;			// stream of data to be read
	private static final int	SIZE	= 512;			// default size of the internal buffer
	private final transient char		eol;			// character that ends a line
	private final transient byte[]	buf		= new byte[SIZE];	// buffer used internally to read the data from the InputStream
	private transient int			len		=	-1;	// size of the current data inside the buffer (-1 means it is empty)
	private transient int			pos		=	0;	// position of cursor inside the buffer
	private transient int			block	=	0;	// number of characters read in each block before jump
	private transient int			offset	=	0;	// number of bytes read from the stream before the current buffer
	
	public NGStreamReader(InputStream stream) {
		this(stream, '\n');
	}
	
	/**
	 * Constructor.
	 * @param stream 		InputStream used to read data.
	 * @param delimiter		To define the End-Of-Line Character. 
	 */
	public NGStreamReader(InputStream stream, char delimiter) {
		this.stream = stream;
		this.eol = delimiter;
	}
	
	/**
	 * @param block	Number of characters before jump. (used only on ungrouped files).
	 */
	public void setBlock(int block){
		this.block = block;
	}
	
	/**
	 * Reads the characters up to the next EOL character and adds them to the passed
	 * StringBuffer object. The characters are read as bytes and cast to char, because
	 * no character encoding is recognized at this level. The EOL character is discarded;
	 * when the EOL character is LINE FEED (\n), a preceding CARRIAGE RETURN (\r) is
	 * discarded as well. If a block size is set, the two characters following each
	 * block are skipped.
	 * @param ret StringBuffer object to be filled with the read data. It must be sent empty
	 * every time the method is called
	 * @throws IOException Not treated exception, must propagate up to method caller. 
	 */
	private void readLine(StringBuffer ret) throws IOException {
		// buf, len and pos persist between calls, so bytes after an EOL stay for the next line.
		// Hitting end of stream returns whatever was collected.
		boolean repeat;		// indicates if the InputStream must go on to be read
		
		do {
			repeat = false;
			if (len == -1) {					// is the buffer empty?
				// it is: load data from the stream
				len = stream.read(buf);			// read data from the InputStream object
				if (len == -1) {				// there is no more data to be read
					return;
				}
				
				pos = 0;						// start from the beginning
			}
			
			// The signed byte is compared to the char, so only a delimiter from 0 to 127 can
			// match.
			while (pos < len && buf[pos] != eol) {	// go on to run array until find an EOL
				// Positions count every byte from the start of the stream, EOL bytes included.
				// With block 80, bytes 80 and 81 are skipped, then 162 and 163, and so on.
				if (block == 0 || (offset + pos) % (block + 2) < block){
					// Masking maps the byte to 0-255, so bytes above 0x7F are not sign-extended
					// into wrong chars.
					ret.append((char)(buf[pos] & 0xFF));// every character added comes cast to char type
				}					
				pos++;
			}
			
			if (pos == len) {					// if it did not find the termination character
				// Keeps the stream position needed for the block arithmetic across buffer reloads.
				offset += len;
				len = -1;
				repeat = true; 					// repeat the process (read the stream again)
											
			} else {
				// Only a CR that is the last collected character is removed; this also covers a CR
				// left at the end of the previous buffer.
				if (eol == '\n' && ret.length() > 0 && ret.charAt(ret.length() - 1) == '\r') {	// if it did find a CR previously on EOL
					ret.deleteCharAt(ret.length() - 1);	// remove from data
				}

				pos++;								// increment the position to point to the following character
			}
		// end loop if an EOL character has been found or end of stream has been reached
		} while (repeat);							// continue reading the stream
	}

	/**
	 * Returns a line as String object. Method readLine will be called to load the
	 * data and return the composed line.
	 * @return Line or null to indicate end of stream
	 * @throws IOException Not treated exception
	 */
	public String readLine() throws IOException {
		StringBuffer ret = new StringBuffer();
		
		readLine(ret);
		
		// An empty result when available() reports 0 means end of stream, so an empty line read at
		// that moment is also returned as null.
		if (ret.length() == 0 && stream.available() == 0) {// there is no line to be returned
			return null;
		}
		
		return ret.toString();
	}
	
}
