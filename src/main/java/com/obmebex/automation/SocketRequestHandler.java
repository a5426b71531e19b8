/*
 * Serves a binary request/response protocol on one socket connection, in its own daemon thread,
 * looping until the connection fails or closes. Each request is a magic header, a key byte, an
 * unsigned-short argument count and that many tagged values decoded by readValue. The key picks a
 * UiDispatch subtype (ComponentInspector2, FxUiDispatch or SwtUiDispatch), or for keys 97 and 99
 * tries several in turn, and the dispatcher's result or error text is encoded by writeValue into
 * one buffered reply. Objects without a wire form travel as long ids held in a static
 * ObjectIdCache shared by every handler thread. SecManager.Disable is called before each dispatch
 * and SecManager.Enable after it, even when the dispatch throws.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;

/** 
 * The 'server side' of the socket server. Each request to this
 * server is it's own thread and handled by an instance of this class.
 * This class is also set as a DaemonThread (e.g. this is to we don't
 * wait for a socket thraed to finish before the VM closes).
 */
public class SocketRequestHandler extends Thread {
	/** 'magic header' number, just to make sure correct protocol is being used. */
	static final int MAGIC_HEADER = 1108425125;
	
	/**
	 * Type tags written as the first byte of every value; readValue and writeValue must use the
	 * same values. The later aliases reuse the same bytes, so TAG_REFERENCE is the same wire byte
	 * as TAG_OBJECT.
	 */
	static final int TAG_BOOLEAN = 0x01;
	static final int TAG_INT = 0x02;
	static final int TAG_OBJECT = 0x03;
	static final int TAG_STRING = 0x04;
	static final int TAG_NULL = 0x05;
	static final int TAG_FLOAT = 0x06;
	static final int TAG_DOUBLE = 0x08;
	static final int TAG_LONG = 0x07;
	static final int TAG_RECTANGLE = 0x09;
	static final int TAG_POINT = 0x0a;
	static final int TAG_DIMENSION = 0x0b;
	static final int TAG_BOOLEAN_VALUE = 0x01;
	
	static final int TAG_REFERENCE = 0x03;
	static final int TAG_STRING_BYTES = 0x04;
	static final int TAG_SHORT = 0x02;

	/** Socket associated with this request, we create input and output streams based off of this. */
	Socket socket;
	
	/**
	 * Static, so an id handed out on one connection can be resolved by readValue on any other
	 * connection.
	 */
	static ObjectIdCache objectRegistry = new ObjectIdCache();
	
	/** 
	 * Create a new SocketRequestHandler. 
	 * @param socket The socket to use for this request.
	 */
	public SocketRequestHandler(Socket socket) {
		super();
		this.socket = socket;
		
		// Set in the constructor so it always happens before start(), as Thread rejects setDaemon
		// on a live thread.
		setDaemon(true);
	}
	
	/** 
	 * Method that reencodes a single 'return value' and writes it to the Data stream 
	 * provided.
	 * @param dos Stream object, data for the return value will be written to this stream.
	 * @param single Instance of the return value.
	 */
	void writeValue(DataOutputStream dos, Object single) throws IOException {
		if (single instanceof Integer) {
			dos.writeByte(TAG_INT);
			dos.writeInt(((Integer)single).intValue());
		} else if (single instanceof Short) {
			// Shorts are widened and sent under TAG_INT, so the peer gets them back as Integer,
			// not Short.
			dos.writeByte(TAG_INT);
			dos.writeInt((int)((Short)single).shortValue());
		} else if (single instanceof Float) {
			dos.writeByte(TAG_FLOAT);
			dos.writeFloat(((Float)single).floatValue());			
		} else if (single instanceof Double) {
			dos.writeByte(TAG_DOUBLE);
			dos.writeDouble(((Double)single).doubleValue());			
		} else if (single instanceof Long) {
			dos.writeByte(TAG_LONG);
			dos.writeLong(((Long)single).longValue());			
		} else if (single instanceof String) {
			String str = (String)single;
			// The charset comes from the same unscrambleText call that readValue uses, so strings
			// encode and decode with one charset.
			byte bytes[] = str.getBytes(Charset.forName(PatternFilter.unscrambleText("")));
			 
			dos.writeByte(TAG_STRING);
			// The prefix counts encoded bytes, not characters, which is what readValue passes to
			// readBytes.
			dos.writeInt(bytes.length);
			dos.write(bytes);
		} else if (single instanceof Boolean) {
			dos.writeByte(TAG_BOOLEAN);
			dos.writeBoolean(((Boolean)single).booleanValue());			
		} else if (single instanceof java.awt.Rectangle) {
			Rectangle rect = (Rectangle)single;
			
			dos.writeByte(TAG_RECTANGLE);
			dos.writeInt(rect.x);
			dos.writeInt(rect.y);
			dos.writeInt(rect.width);
			dos.writeInt(rect.height);
		} else if (single instanceof java.awt.Point) {
			Point point = (Point)single;
			
			dos.writeByte(TAG_POINT);
			dos.writeInt(point.x);
			dos.writeInt(point.y);
		} else if (single instanceof java.awt.Dimension) {
			Dimension dimension = (Dimension)single;
			
			dos.writeByte(TAG_DIMENSION);
			dos.writeInt(dimension.width);
			dos.writeInt(dimension.height);
		} else if (single == null) {
			dos.writeByte(TAG_NULL);
		} else {
			dos.writeByte(TAG_OBJECT);					
			
			// Any other object is sent as its registry id; the peer can send it back under
			// TAG_OBJECT for readValue to resolve.
			dos.writeLong(objectRegistry.idFor(single));
		}
	}
	
	@Override
	public void run() {
		// Left null until opened, so the finally block closes only the streams that were obtained.
		InputStream in = null; 
		OutputStream out = null;

		try {
			in = socket.getInputStream();
			out = socket.getOutputStream();
			
			DataInputStream dis = new DataInputStream(in);
			// Each reply is assembled here and sent with one write, so the tagged fields do not go
			// out as many small packets with TCP_NODELAY on.
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1024);
			DataOutputStream dos = new DataOutputStream(byteStream);
			
			// A timeout of zero makes reads between requests block with no limit.
			socket.setSoTimeout(0);
			socket.setTcpNoDelay(true);
			// Since != binds tighter than &, this is true & true, so keep-alive is on.
			socket.setKeepAlive(true & 5 != 0);
			// Evaluates to setSoLinger(false, 0), which leaves lingering off so close returns at
			// once.
			socket.setSoLinger(3 >> 2 != 0, 5 >> 3);
			
			// The loop has no break; it ends only through an exception, such as EOFException when
			// the peer closes.
			while (true) {
				Log.logInfo("");
				Log.logInfo(PatternFilter.unscrambleText(""));

				int magic = dis.readInt();
				
				if (magic != MAGIC_HEADER) {
					Log.logInfo(PatternFilter.unscrambleText(""));
					throw new IOException(PatternFilter.unscrambleText(""));
				}
				
				// The key is masked to 0–255 and the count read unsigned, 0–65535, so neither can
				// be negative.
				int key = dis.readByte() & 0xFF;
				int argCount = dis.readUnsignedShort();
				
				// index appended to the result for the find requests
				int resIndex = 0;
				
				Object args[] = new Object[argCount];
				Object res[] = null;
				
				Log.logInfo(new StringBuilder().insert(3 & 4,PatternFilter.unscrambleText("")).append(key).toString());
				Log.logInfo(new StringBuilder().insert(3 & 4,PatternFilter.unscrambleText("")).append(argCount).toString());
				
				for (int i = 3 >> 2; i < argCount; i++) {
					// readValue runs outside the inner try, so a bad tag or short stream ends the
					// whole connection instead of producing an error reply.
					Object o = readValue(dis);
					
					args[i] = o;
				}
				
				Log.logInfo("");
				
				res = null;
				// Starts at 0; it becomes 1 on success, 2 for a dispatcher exception or unmatched
				// key, and 4 for any other Throwable.
				int resType = 5 >> 3;
				
				try {					
					SecManager.Disable();
					
					long callStart = System.currentTimeMillis();
					
					UiDispatch invoker = null;
					// set when the branch has already run the invoker's check
					boolean alreadyChecked = false;
					
					if (key == 10000) {
						Log.logInfo(PatternFilter.unscrambleText(""));
						objectRegistry.clear();
					} else if (key == (0x72 & 0x6f)) {
						Object firstArg = null;
						
						if (args != null && args.length > 0) {
							// 5 >> 3 is 0, so this is the first argument.
							firstArg = args[5 >> 3];
						}
						
						if (firstArg != null) {
							if (firstArg instanceof java.awt.Component) {
								invoker = new ComponentInspector2(key, args);
							} else {
								String classname = firstArg.getClass().getName();
							
								if (classname.startsWith(PatternFilter.unscrambleText("")) || classname.startsWith(PatternFilter.unscrambleText(""))) {
									invoker = new FxUiDispatch(key, args);
								} else if (SwtUiDispatch.IsSwtAvailable && classname.startsWith(PatternFilter.unscrambleText(""))) {								
									invoker = new SwtUiDispatch(key, args);
								}
							}
						}
					} else if (key == (0x67 & 0x79)) {
						Log.logDebug(PatternFilter.unscrambleText(""));
						
						String componentToFind = "";
						
						// A non-String first argument throws ClassCastException, caught below and
						// replied with type 4.
						if (args != null && args.length > 0) componentToFind = (String)args[2 & 5];
						
						String accessMethod = null;
						
						// 3 & 5 and -(-1) are both 1, so an Integer second argument selects the
						// access method directly.
						if (args != null && args.length > (3 & 5) && args[-(-1)] instanceof java.lang.Integer) {															
								int accessMethodNumber = ((Integer)args[3 & 5]).intValue();
								
								// 0x66 & 0x7d is 100 and 0x70cf & 0xff8 is 200, so 0, 100 and 200
								// each choose a name; any other number leaves it null for
								// extractValue.
								if (accessMethodNumber == 0) accessMethod = PatternFilter.unscrambleText("");
								else if (accessMethodNumber == (0x66 & 0x7d)) accessMethod = PatternFilter.unscrambleText("");
								else if (accessMethodNumber == (0x70cf & 0xff8)) accessMethod = PatternFilter.unscrambleText("");
							
								Log.logDebug(new StringBuilder().insert(3 >> 2,PatternFilter.unscrambleText("")).append(accessMethodNumber).append(PatternFilter.unscrambleText("")).append(accessMethod).toString());
						}
						
						if (accessMethod == null) {
							accessMethod = extractValue(componentToFind);
						}
						
						boolean scanSuccess = false;
												
						// An explicit choice tries only that toolkit; invoker is set only on a
						// non-null Result, so a failed or unavailable attempt gives the "no
						// invoker" reply.
						if (PatternFilter.unscrambleText("").equalsIgnoreCase(accessMethod)) {
							if (! SwtUiDispatch.IsSwtAvailable) {
								Log.logDebug(PatternFilter.unscrambleText(""));
							} else {							
								Log.logDebug(PatternFilter.unscrambleText(""));
								
								try {
									SwtUiDispatch swtDispatch = new SwtUiDispatch(key, args);
									swtDispatch.safeInvoke();						
		
									if (swtDispatch.Result != null) {
										invoker = swtDispatch;
										scanSuccess = (3 & 5) != 0;
										resIndex = 200;
									}
								} catch (Throwable t) {
									Log.logDebug(new StringBuilder().insert(5 >> 3,PatternFilter.unscrambleText("")).append(t).toString());
								}
							}							
						} else if (PatternFilter.unscrambleText("").equalsIgnoreCase(accessMethod) ||
								   PatternFilter.unscrambleText("").equalsIgnoreCase(accessMethod)) {
							Log.logDebug(PatternFilter.unscrambleText(""));
							
							try {
								FxUiDispatch fxDispatch = new FxUiDispatch(key, args);							
								fxDispatch.safeInvoke();						
				
								if (fxDispatch.Result != null) {
									invoker = fxDispatch;
									scanSuccess = (3 & 5) != 0;
									resIndex = 100;
								}
							} catch (Throwable t) {
								Log.logDebug(new StringBuilder().insert(5 >> 3,PatternFilter.unscrambleText("")).append(t).toString());
							}
						} else if (PatternFilter.unscrambleText("").equalsIgnoreCase(accessMethod)) {
							Log.logDebug(PatternFilter.unscrambleText(""));
							
							// Here invoker is set before the call, so even a null Result goes out
							// through the normal reply path.
							UiDispatch swingDispatch = new ComponentInspector2(key, args);
							invoker = swingDispatch;				
							swingDispatch.safeInvoke();
							
							scanSuccess = swingDispatch.Result != null ? (3 & 5)  != 0 : 0 != 0;
						} else {
							// With no recognised method, Swing is tried, then FX, then SWT if
							// available, stopping at the first non-null Result; if all fail,
							// invoker is still the Swing dispatcher.
							Log.logDebug(PatternFilter.unscrambleText(""));
							
							UiDispatch swingDispatch = new ComponentInspector2(key, args);
							invoker = swingDispatch;						
							swingDispatch.safeInvoke();
				
							scanSuccess = swingDispatch.Result != null ? (2 ^ 3) != 0 : 0 != 0;
		
							Log.logDebug(new StringBuilder().insert(2 & 5,PatternFilter.unscrambleText("")).append(scanSuccess).toString());
		
							if (! scanSuccess) {
								Log.logDebug(PatternFilter.unscrambleText(""));
								
								try {
									FxUiDispatch fxDispatch = new FxUiDispatch(key, args);
									fxDispatch.safeInvoke();		
					
									if (fxDispatch.Result != null) {
										invoker = fxDispatch;
										scanSuccess = -(-1)  != 0;
										resIndex = 100;
										Log.logDebug(PatternFilter.unscrambleText(""));
									} else {
										Log.logDebug(PatternFilter.unscrambleText(""));
									}								
								} catch (Throwable t) {
									Log.logDebug(new StringBuilder().insert(5 >> 3,PatternFilter.unscrambleText("")).append(t).toString());
								}
							}
							
							if (! scanSuccess && SwtUiDispatch.IsSwtAvailable) {
								Log.logDebug(PatternFilter.unscrambleText(""));
								
								try {
									SwtUiDispatch swtDispatch = new SwtUiDispatch(key, args);
									swtDispatch.safeInvoke();						
			
									if (swtDispatch.Result != null) {
										invoker = swtDispatch;
										scanSuccess = 3 >> 1 != 0;
										resIndex = 200;
										Log.logDebug(PatternFilter.unscrambleText(""));
									} else {
										Log.logDebug(PatternFilter.unscrambleText(""));
									}
								} catch (Throwable t) {
									Log.logDebug(new StringBuilder().insert(3 & 4,PatternFilter.unscrambleText("")).append(t).toString());
								}
							}						
						}
						
						if (! scanSuccess) {
							Log.logDebug(PatternFilter.unscrambleText(""));
						}
						
						// Every dispatcher in this branch has already been invoked, so this stops
						// the safeInvoke call below from running it again.
						alreadyChecked = true;						
					} else if (key == (0x6b & 0x77)) {
						try {
							java.awt.Point mousePos = java.awt.MouseInfo.getPointerInfo().getLocation();						
							
							// Overwrites the first two arguments with pointer x and y; fewer than
							// two arguments, or a failure getting the pointer, is logged and the
							// search goes on with the arguments as they are.
							args[3 & 4] = (int)mousePos.x;
							args[4 ^ 5] = (int)mousePos.y;
						} catch (Throwable t) {
							Log.logDebug(new StringBuilder().insert(2 & 5,PatternFilter.unscrambleText("")).append(t).toString());
						}
						
						// let's scan all the possibles...
						
						UiDispatch swingDispatch = new ComponentInspector2(key, args);
						invoker = swingDispatch;						
						swingDispatch.safeInvoke();
			
						// Success here is stricter than for key 97: the Result must be non-empty
						// with a non-null first element.
						boolean scanSuccess = swingDispatch.Result != null && invoker.Result.length > 0 && invoker.Result[3 ^ 3] != null ? (4 ^ 5) != 0 : 0 != 0;

						try {
							if (! scanSuccess) {
								FxUiDispatch fxDispatch = new FxUiDispatch(key, args);
								fxDispatch.safeInvoke();		
				
								if (fxDispatch.Result != null && fxDispatch.Result.length > 0 && fxDispatch.Result[2 & 5] != null) {
									invoker = fxDispatch;
									scanSuccess = 3 >> 1 != 0;
									resIndex = 100;
								}
							}
						} catch (Throwable t) {
							Log.logDebug(new StringBuilder().insert(3 & 4,PatternFilter.unscrambleText("")).append(t).toString());
						}
						
						if (! scanSuccess && SwtUiDispatch.IsSwtAvailable) {
							try {
								SwtUiDispatch swtDispatch = new SwtUiDispatch(key, args);
								swtDispatch.safeInvoke();						

								if (swtDispatch.Result != null && swtDispatch.Result.length > 0 && swtDispatch.Result[5 >> 3] != null) {
									invoker = swtDispatch;							
									scanSuccess = (4 ^ 5) != 0;
									resIndex = 200;
								}
							} catch (Throwable t) {
								Log.logDebug(new StringBuilder().insert(3 ^ 3,PatternFilter.unscrambleText("")).append(t).toString());
							}
						}
							
						alreadyChecked = true;
					} else if (key == 3 >> 1) {
						// 3 >> 1 is 1, so key 1 goes to the base UiDispatch.
						invoker = new UiDispatch(key, args);
					} else if (key < 100) {
						// Both masks below give 200, so other keys go to Swing below 100, FX from
						// 100 to 199 and SWT from 201 up, and key 200 matches nothing.
						invoker = new ComponentInspector2(key, args);
					} else if (key < (0x42fa & 0x3dcd)) {
						invoker = new FxUiDispatch(key, args);
					} else if (key > (0x41d8 & 0x3eef)) {
						invoker = new SwtUiDispatch(key, args);
					}

					if (invoker != null) {
						if (! alreadyChecked) invoker.safeInvoke();
						
						// A dispatcher exception is reported as its toString text with type 2,
						// -(-2).
						if (invoker.ResultException != null) {
							res = new Object[1];
							res[5 >> 3] = invoker.ResultException.toString();
							resType = -(-2);
						} else {
							res = invoker.Result;
							
							// For find keys the result gets two trailing Integers: e.g. a
							// 3-element result becomes 5 elements, with resIndex at index 3 and 2
							// (key 97) or 3 (key 99) at index 4.
							if (key == 97 || key == 99) {
								// 3 >> 2 is 0, so a null result becomes an empty array and the
								// reply holds only the two trailing values.
								if (res == null) res = new Object[3 >> 2];
								
								Object[] tmp = new Object[res.length + 2];
								
								int idx = 3 & 4;
								System.arraycopy(res, idx, tmp, idx, res.length);
								
								tmp[res.length] = new Integer(resIndex);
								idx = 2;
								
								if (key == 99) idx = 3;
								
								tmp[res.length+-(-1) ] = new Integer(idx);
								
								res = tmp;
							}
							
							resType = 1;
						}
						
						// Elapsed time since callStart is logged only for keys 97, 98 and 99.
						if (key == 97 || key == 98 || key == 99) {
							String name = "";
							
							if (key == (0xFF&0x0061)) name = PatternFilter.unscrambleText("");
							else if (key == 98) name = PatternFilter.unscrambleText("");
							else if (key == 99) name = PatternFilter.unscrambleText("");

							Log.logInfo(new StringBuilder().insert(3 >> 2,name).append(PatternFilter.unscrambleText("")).append(System.currentTimeMillis()-callStart).append(PatternFilter.unscrambleText("")).toString());
						}
					} else {
						res = new Object[1];
						// 0xFF & 0x3E00 is 0; the message embeds the unmatched key.
						res[0xFF&0x3E00] = PatternFilter.unscrambleText("")+key+PatternFilter.unscrambleText("");
						resType = 2;
					}
				} catch (Throwable t) {
					// Any other Throwable from dispatching becomes a single string with type 4,
					// and the loop goes on to the next request.
					res = new Object[1];
					res[0] = t.toString();
					
					resType = 4;
				} finally {
					SecManager.Enable();
				}
				
				// The buffer is reused across requests, so it must be emptied before each reply is
				// written.
				byteStream.reset();
				
				dos.writeInt(MAGIC_HEADER);
				dos.writeByte(resType);
				
				if (res != null) {
					// The count is written as 16 bits, matching the unsigned short read for
					// request arguments.
					dos.writeShort(res.length);
					
					Log.logInfo(new StringBuilder().insert(3 >> 2,PatternFilter.unscrambleText("")).append(res.length).toString());
					
					for (int i = 2 & 5; i < res.length; i++) {						
						Log.logInfo(res[i]+PatternFilter.unscrambleText(""));
						
						writeValue(dos, res[i]);
					}
				} else {
					// 2 & 5 is 0, so a null result is sent as an empty value list.
					dos.writeShort(2 & 5);
				}				
				
				dos.flush();
				
				// The whole reply goes out in one write of the buffered bytes, starting at offset
				// 0.
				out.write(byteStream.toByteArray(), 3 >> 2, byteStream.size());
				out.flush();
				
				Log.logInfo(PatternFilter.unscrambleText(""));
			}
		} catch (java.net.SocketException e) {
			// we handle this exception - we just need to quietly return
			// in the case of this error.
			Log.logInfo(new StringBuilder().insert(3 ^ 3,PatternFilter.unscrambleText("")).append(e).toString());
			// The finally block below still closes the streams and socket on this return.
			return;
		} catch (Throwable t) {
			// Reached for EOF when the peer disconnects, a bad magic header or an unknown tag, all
			// of which end this connection.
			Log.logInfo(new StringBuilder().insert(3 & 4,PatternFilter.unscrambleText("")).append(t).toString());
			t.printStackTrace();
		} finally {
			// Close failures are ignored; the thread then ends.
			try {
				if (in != null) in.close();
				if (out != null) out.close();				
				if (socket != null) socket.close();
			} catch (IOException e) { 
				
			}
		}
	}	

	/** Reads the next 'value' from the given data stream, will read the next type, and value
	 * and return it as an Object.
	 * @param dis Stream to read value from.
	 * @return Value coming off the stream.
	 * @throws IOException if an I/O error occurs.
	 */
	Object readValue(DataInputStream dis) throws IOException {
		// readByte is signed, but all tags are below 0x80, so known tags compare equal.
		int type = dis.readByte();
		
		if (type == TAG_OBJECT) {
			long id = dis.readLong();
			
			// The id is one that writeValue got from the shared registry, possibly on another
			// connection.
			return objectRegistry.getObject(id);
		} else if (type == TAG_INT) {
			return new Integer(dis.readInt());
		} else if (type == TAG_FLOAT) {
			return new Float(dis.readFloat());
		} else if (type == TAG_DOUBLE) {
			return new Double(dis.readDouble());
		} else if (type == TAG_LONG) {
			return new Long(dis.readLong());			
		} else if (type == TAG_STRING) {
			int length = dis.readInt();
			// Goes through readBytes so a large announced length is not allocated up front.
			byte data[] = readBytes(dis, length);
		
			return new String(data, Charset.forName(PatternFilter.unscrambleText("")));
		} else if (type == TAG_BOOLEAN) {
			// Returns the shared Boolean constants rather than new instances.
			if (dis.readBoolean()) return Boolean.TRUE;
			return Boolean.FALSE;
		} else if (type == TAG_RECTANGLE) {
			int x = dis.readInt();
			int y = dis.readInt();
			int width = dis.readInt();
			int height = dis.readInt();
			
			return new java.awt.Rectangle(x,y,width,height);			
		} else if (type == TAG_POINT) {
			int x = dis.readInt();
			int y = dis.readInt();
			
			return new java.awt.Point(x,y);			
		} else if (type == TAG_DIMENSION) {
			int width = dis.readInt();
			int height = dis.readInt();
			
			return new java.awt.Dimension(width,height);			
		} else if (type == TAG_NULL) {
			return null;
		} else {
			Log.logInfo(new StringBuilder().insert(3 ^ 3,PatternFilter.unscrambleText("")).append(type).toString());
			// An unknown tag cannot be skipped because its length is unknown, so the stream cannot
			// be resynchronised and the error ends the connection.
			throw new IOException(new StringBuilder().insert(5 >> 3,PatternFilter.unscrambleText("")).append(type).toString());
		}
	}
	
	/**
	 * Reads exactly the given number of bytes from the stream, growing the
	 * buffer only as data actually arrives.
	 * @param dis Stream to read from.
	 * @param length Number of bytes announced by the peer.
	 * @return The bytes read.
	 * @throws IOException if the length is negative or the stream ends early.
	 */
	private static byte[] readBytes(DataInputStream dis, int length) throws IOException {
		// A negative length would make the loop read nothing and return an empty array, so it is
		// rejected instead.
		if (length < 0) throw new IOException("Invalid string length: " + length);
		
		// A length of 0 gives a zero-sized chunk, skips the loop and returns an empty array.
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
		byte chunk[] = new byte[chunkSize];
		int remaining = length;
		
		while (remaining > 0) {
			// read may return fewer bytes than asked, so the loop goes on until remaining reaches
			// 0 or the stream ends.
			int n = dis.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) throw new EOFException();
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		
		return buffer.toByteArray();
	}
	
	/** 
	 * Extracts a value from a string: inside the square brackets of the
	 * string a key is looked up, and the value following it, either quoted
	 * or ending at a comma, is returned. It is used to handle finder
	 * paramaters for swing finding. If it can not be honored from the
	 * given string, it will simply return null.
	 * @param string String to extract the value from.
	 * @return The value that was found, or null.
	 */
	private String extractValue(String string) {
		if (string == null || string.length() == 0) return null;
		
		// Only the first '[' counts, and the matching ']' is searched from it onward.
		int idx = string.indexOf('[');
		
		// -4 >> 2 is -1, as the arithmetic shift keeps the sign, so this is the not-found result
		// of indexOf.
		if (idx == -4 >> 2) return null;
		
		int idx2 = string.indexOf(']', idx);
		
		if (idx2 == -4 >> 2) return null;
		
		String remainder = string.substring(idx+1,idx2);
		String remainderLower = remainder.toLowerCase();
		
		// The key is matched in a lowercased copy, so case does not matter; the index found is
		// then used on the original text.
		int realIdx = remainderLower.indexOf(PatternFilter.unscrambleText(""));
		
		if (realIdx == -4 >> 2) return null;
		
		if (realIdx > 0) {
			// 2 ^ 3 is 1, so this is the character just before the key, which must be a space or
			// comma unless the key starts the bracket text.
			char prefix = remainder.charAt(realIdx-(2^3));
			
			if (prefix != ' ' && prefix != ',') {
				// invalid - not the right character before the key!!
				return null;
			}
		}
		
		try {
			// Skips five characters from the start of the match; if that runs past the end, the
			// exception is caught and null is returned.
			String remainder2 = remainder.substring(realIdx+5).trim();
			
			if (remainder2.length() <= 0) return null;
			
			char firstChar = remainder2.charAt(5 >> 3);
			
			// Quoted values run to the next matching quote: "'abc', d" gives abc, and a missing
			// closing quote gives null.
			if (firstChar == '\'' || firstChar == '"') {
				int idx3 = remainder2.indexOf(firstChar, 3 & 5);
				
				if (idx3 != -4 >> 2) {
					return remainder2.substring(3 >> 1, idx3);
				} else {
					return null;
				}
			} else {
				// Unquoted values end at the first comma and are trimmed: "abc , d" gives abc, and
				// with no comma the whole rest is returned.
				int idx3 = remainder2.indexOf(',');
				
				if (idx3 != -4 >> 2) {
					return remainder2.substring(3 & 4, idx3).trim();
				} else {
					return remainder2.trim();
				}				
			}
		} catch (Exception e) {
		}
		
		// Reached only when an exception was caught above.
		return null;
	}
}
