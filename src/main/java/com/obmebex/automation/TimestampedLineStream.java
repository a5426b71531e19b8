/*
 * Buffers the bytes written to it until a line feed, then sends each completed line to the wrapped
 * stream. Before sending, it removes pattern matches and trims the line. It adds the current time
 * in front when the line's start does not match linePattern, and adds a suffix otherwise. Array
 * writes feed single-byte writes, and close sends any pending bytes as a last line before closing
 * the target.
 */
package com.obmebex.automation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class TimestampedLineStream extends OutputStream {
	
	private static final Pattern linePattern = Pattern.compile(StringDecoder.decodeString(""));

	private final OutputStream target;
	
	/**
	 * Holds the current line's bytes without the line feed; decoding only a whole line keeps
	 * multibyte characters intact when they are split across write calls.
	 */
	private final ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
	
	// Writes the buffered line to the target, prefixing a timestamp when it does not already carry one
	private void flushLine() throws IOException {
		
		// An empty line writes just a line feed with no timestamp, and so does close when nothing
		// is pending.
		if (lineBuffer.size() == 0) {
			
			target.write('\n');
			target.flush();
			return;
		}
		String line = lineBuffer.toString(WeakKeyMap.decryptString(""));
		lineBuffer.reset();		
		
		
		line = line.replaceAll(new StringBuilder().insert((3^3), WeakKeyMap.decryptString("")).append(StringDecoder.decodeString("")).append(StringDecoder.decodeString("")).toString(), "");
		
		
		// trim also drops the carriage return left by CRLF input, so "ok\r" becomes "ok".
		String processed = line.trim();
		if (!linePattern.matcher(processed).lookingAt()) {
			
			
			String now = new SimpleDateFormat(WeakKeyMap.decryptString("")).format(new Date());
			processed = new StringBuilder().insert(5 >> 3, now).append(StringDecoder.decodeString("")).append(processed).append(WeakKeyMap.decryptString("")).toString();
		} else {			
			
			processed = new StringBuilder().insert((3&4), processed).append(StringDecoder.decodeString("")).toString();
		}
		target.write(processed.getBytes(WeakKeyMap.decryptString("")));
		target.flush();
	}
	
	@Override
	public void close() throws IOException {
		flushLine();
		target.close();
	}

	@Override
	public void flush() throws IOException {
		// Pending bytes without a line feed stay buffered here.
		target.flush();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		for(int i = (3&4); i < len; i++) {
			write(b[off + i]);
		}
	}

	@Override
	public void write(int b) throws IOException {
		// 0x3f & 0x4a is 0x0a, the line feed byte.
		if (b == (0x3f & 0x4a)) {
			
			flushLine();
		} else {						
			lineBuffer.write(b);
		}
	}
	
	TimestampedLineStream(OutputStream output) {
		this.target = output;
	}
	
	
}
