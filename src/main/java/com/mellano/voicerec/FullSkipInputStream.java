package com.mellano.voicerec;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

// Keeps skipping until n bytes are skipped, reading a byte whenever the wrapped stream skips nothing.
class FullSkipInputStream extends FilterInputStream {
	public FullSkipInputStream(InputStream in) {
		super(in);
	}
	@Override
	public long skip( long n) throws IOException {
		long skipped = 0;
		// Stops early only at end of stream, so a return value below n means EOF was reached.
		while( skipped < n) {
			long skippedNow = in.skip( n - skipped);
			if( skippedNow == 0) {
				// read() goes through this filter to the wrapped stream; one byte read counts as
				// one byte skipped.
				int dataByteAvailable = read();
				if( dataByteAvailable >= 0) {
					skippedNow += 1; 					
				} else {
					break;
				}
			}
			skipped += skippedNow; 
		}
		return skipped;
	}
}
