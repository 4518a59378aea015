package com.melrotia.io;

import java.io.IOException;
import java.io.InputStream;

public class DelegatingInputStream extends InputStream {
	
	public InputStream in;
	
	/**
	 * @see java.io.InputStream#read()
	 */
	public final int read() throws IOException {
		return in.read();
	} // end function read
	
	/**
	 * @see java.io.InputStream#read(byte[])
	 */
	public final int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	} // end function read
	
	/**
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public final int read(byte[] b, int off, int len) throws IOException {
	    return in.read(b, off, len);
	}
	
	/**
	 * @see java.io.InputStream#skip(long)
	 */
	public final long skip(long n) throws IOException {
	    return in.skip(n);
	}
	
	/**
	 * @see java.io.InputStream#available()
	 */
	public final int available() throws IOException {
	    return in.available();
	}
	
	/**
	 * @see java.io.InputStream#close()
	 */
	public final void close() throws IOException {
	    in.close();
	}
	
	/**
	 * @see java.io.InputStream#mark(int)
	 */
	public final synchronized void mark(int readlimit) {
	    in.mark(readlimit);
	}
	
	/**
	 * @see java.io.InputStream#reset()
	 */
	public final synchronized void reset() throws IOException {
	    in.reset();
	}
	
	/**
	 * @see java.io.InputStream#markSupported()
	 */
	public final boolean markSupported() {
	    return in.markSupported();
	}
	

} // end class DelegatingInputStream
