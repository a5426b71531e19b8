package com.obmebex.automation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class LogLineOutputStream extends OutputStream {
    private final OutputStream target;
    private final ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
    private static final Pattern prefixPattern = Pattern.compile(
    		SocketListenerThread.xorWithCallerName(""));
    
    LogLineOutputStream(OutputStream target) {
        this.target = target;
    }
    
    @Override
    public void flush() throws IOException {
        target.flush();
    }

    @Override
    public void write(int b) throws IOException {
        if (b == '\n') {
            flushLine();
        } else {
            lineBuffer.write(b);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (int c = 0; c < len; c++) {
            write(b[c + off]);
        }        
    }

    private void flushLine() throws IOException {
        if (lineBuffer.size() == 0) {
            target.write('\n');
            target.flush();
            return;
        }
        String line = lineBuffer.toString(StringDecryptor.decodeString(""));
        lineBuffer.reset();
        String prefix = SocketListenerThread.xorWithCallerName("");
        line = line.replaceAll(StringDecryptor.decodeString("") + prefix + SocketListenerThread.xorWithCallerName(""), "").trim();
        if (!prefixPattern.matcher(line).lookingAt()) {
            line = new SimpleDateFormat(StringDecryptor.decodeString("")).
                    format(new Date()) + SocketListenerThread.xorWithCallerName("") + line + StringDecryptor.decodeString("");
        } else {
            line += SocketListenerThread.xorWithCallerName("");
        }
        target.write(line.getBytes(StringDecryptor.decodeString("")));
        target.flush();
    }

    @Override
    public void close() throws IOException {
        flushLine();
        target.close();
    }
}
