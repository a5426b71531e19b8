/*
 * Collects bytes bound for a wrapped stream until a newline, then writes each finished line in one
 * piece. The line is decoded to text, has regex matches removed and is trimmed. It then gets a
 * timestamp prefix and a suffix, or only a suffix when it already starts with a match of
 * linePattern.
 */
package com.obmebex.automation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Wraps a logging stream to intercept EOL characters and write entire lines to the stream.
 */
public class LineFilterOutputStream extends OutputStream {

  private final OutputStream target;
  private static final Pattern linePattern = Pattern.compile(PortListener.decryptString(""));

  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  @Override
  public void write(int ch) throws IOException {
    // The newline byte is never buffered; flushLine writes its own line ending.
    if (ch == '\n') {
      flushLine();
    } else {
      buffer.write(ch);
    }
  }

  @Override
  public void close() throws IOException {
    // Any partial line is written before the target closes; with nothing pending, one bare newline
    // is still written.
    flushLine();
    target.close();
  }

  @Override
  public void flush() throws IOException {
    // The buffered partial line is not written here; only finished lines reach the target.
    target.flush();
  }

  LineFilterOutputStream(OutputStream wrap) {
    target = wrap;
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    for (int i = 0; i < len; i++) {
      // Each byte goes through write(int), so a newline inside an array splits lines just as
      // single-byte writes do.
      write(b[off + i]);
    }
  }


  private void flushLine() throws IOException {
    // Blank lines pass straight through as a newline, with no timestamp.
    if (buffer.size() == 0) {
      target.write('\n');
      target.flush();
      return;
    }

    String line = buffer.toString(CallerKeyedStrings.decodeForCaller(""));
    buffer.reset();
    String str = line.replaceAll(CallerKeyedStrings.decodeForCaller("") + PortListener.decryptString("") + PortListener.decryptString(""), "").trim();

    // lookingAt needs a match only at the start of the line, not over its whole length.
    if (!linePattern.matcher(str).lookingAt()) {
      // line doesn't match the pattern, prepend a timestamp
      String tm = new SimpleDateFormat(CallerKeyedStrings.decodeForCaller("")).format(new Date());
      str = tm + PortListener.decryptString("") + str + CallerKeyedStrings.decodeForCaller("");
    } else {
      // write the line with its suffix only
      str = str + PortListener.decryptString("");
    }

    target.write(str.getBytes(CallerKeyedStrings.decodeForCaller("")));
    target.flush();
  }
}
