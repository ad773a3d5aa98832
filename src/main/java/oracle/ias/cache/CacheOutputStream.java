/*
 * Collects a serialized object's bytes in a fixed buffer of CacheInternal.streamBufSize bytes and
 * moves to the supplied file stream once a write would overflow it. useFile records that spill,
 * and afterwards getObject and getSize report the file path and file length instead of the
 * in-memory bytes. flushPtr marks how much of buf has already reached the file, so flush does not
 * write those bytes again.
 */
package oracle.ias.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 *  This class handles the OutputStream requests from a serializable object when
 * the object is not in memory.
 **/

public class CacheOutputStream extends OutputStream {
    private File outFile;
    private FileOutputStream fout;
    private boolean useFile = false;

    private byte buf[];
    private int bufMax = CacheInternal.streamBufSize;
    private int buflength = 0, flushPtr = 0;

    CacheOutputStream(File outFile, FileOutputStream fout) {
	buf = new byte[bufMax];
	this.fout = fout;
	this.outFile = outFile;
    }

    public void write(int b) throws IOException {
	if (!checkSize(1)) {
	    // spill the not yet flushed part of buf onto disk
	    fout.write(buf, flushPtr, buflength - flushPtr);
	    buflength = 0;
	    flushPtr = 0;
	}
	buf[buflength++] = (byte) b;
    }
 
    public void write(byte b[], int off, int len) throws IOException {
	// A block that still fits is only copied into buf. One that does not fit is written straight
	// to the file after any buffered bytes, and buf is emptied.
	if (checkSize(len)) {
	    System.arraycopy(b, off, buf, buflength, len);
	    buflength += len;
	} 
	else {
	    if (buflength > 0) {
		fout.write(buf, flushPtr, buflength - flushPtr);
		buflength = 0;
		flushPtr = 0;
	    }
	    fout.write(b, off, len);
	}
    }

    public void write(byte[] b) throws IOException {
	write(b, 0, b.length);
    }  

    public void flush() throws IOException {
	if (buflength > 0) {
	    fout.write(buf, flushPtr, buflength-flushPtr);  
	    flushPtr = buflength;
	}
	fout.flush();
    }

    void forceToDisk() throws IOException {
	flush();
	// Makes getObject and getSize read from the file even if the buffer never overflowed.
	useFile = true;
    }

    public void close() throws IOException {
	flush();
	fout.close();
    }
    
    boolean isFile() {
	return useFile;
    }

    Object getObject() {
	if (useFile)
	    return outFile.getAbsolutePath();
	byte b[] = new byte[buflength];
	System.arraycopy(buf, 0, b, 0, buflength);
	return b;
    }
    
    long getSize() {
	if (useFile) 
	    return outFile.length();
	else
	    return buflength;		
    }
	
    private boolean checkSize(int size) {
	// Returning false also sets useFile, so a failed size check commits the stream to the file.
	if (buflength+size <= bufMax)
	    return true;
	else {
	    useFile = true; 
	    return false;
	}	    
    }
}
