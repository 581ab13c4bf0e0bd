/*
 * Moves data between Java values and the stream-typed fields of cache objects. setStreamValue
 * picks by runtime type and writes a Reader, InputStream, String, byte[], char[] or Serializable
 * object into the field's writer or binary stream. copyStream turns a CharacterStream or
 * BinaryStream into a reader or input stream, then either copies it into a given stream or returns
 * a byte array, char array, String or deserialized object. Every read loop stops when read returns
 * -1. The two readStreamToAnotherStream overloads share the static buffers and lock on them.
 */
package com.selberix.cache;

import com.selberix.cache.metadata.AbstractCacheField;
import com.selberix.classes.BinaryStream;
import com.selberix.classes.CharacterStream;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheInputStream;
import com.selberix.objects.CacheReader;
import com.selberix.objects.SystemError;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;

public class StreamAccessHelper {

	public static final int CHAR_STREAM_BUFFER_LEN = 8192;
	/**
	 * Shared by the readStreamToAnotherStream overloads under a lock on the buffer; setReader and
	 * setBStream allocate their own.
	 */
	public static final char[] CHAR_STREAM_BUFFER = new char[CHAR_STREAM_BUFFER_LEN];
	public static final int BYTE_STREAM_BUFFER_LEN = 8192;
	public static final byte[] BYTE_STREAM_BUFFER = new byte[BYTE_STREAM_BUFFER_LEN];
	
	public static void setStreamValue(AbstractCacheField acf, Object value, 
			CacheObject obj) throws CacheException {
		try {
			// The order matters: String and arrays are Serializable too, so they must be matched
			// before the Serializable branch, or they would be Java-serialized.
			if (value instanceof Reader){
				setReader(acf, obj, (Reader) value);
				return;
			} 
			if (value instanceof InputStream){
				setBStream(acf, obj, (InputStream) value);
				return;
			}
			if (value instanceof String){
				acf.getWriter(obj).write((String)value);
				return;
			}
			if (value instanceof byte[]){
				acf.getBStream(obj).write((byte[])value);
				return;
			}
			if (value instanceof char[]){
				acf.getWriter(obj).write((char[])value);
				return;
			} 
			if (value instanceof Serializable){
				ObjectOutputStream oos = new ObjectOutputStream(acf.getBStream(obj));
				oos.writeObject(value);
				oos.flush();
				// Closing the object stream also closes the field's binary stream.
				oos.close();
				return;
			}
			
			throw new CacheException("Do not know how to write to stream instance of " 
					+ value.getClass().getName());

		} catch (IOException ioE) {
			throw new CacheException(ioE, "Failed to read/write property " + acf.getDeclaringCacheClass().getName() + "." + acf.getName());
		}
		
	}

	/**
	 * Copies until read returns -1 and closes neither stream. A new buffer is allocated on every
	 * pass.
	 */
	private static void setReader(AbstractCacheField acf, 
			CacheObject obj, Reader r) throws CacheException, IOException {
		Writer w = acf.getWriter(obj);
		while (true){
			char[] buf = new char[CHAR_STREAM_BUFFER_LEN];
			int n = r.read(buf);
			if (n < 0) break;
			w.write(buf, 0, n);
		}
	}

	private static void setBStream(AbstractCacheField acf, 
			CacheObject obj, InputStream is) throws CacheException, IOException {
		OutputStream os = acf.getBStream(obj);
		byte[] bs = new byte[BYTE_STREAM_BUFFER_LEN];
		while (true){
			int n = is.read(bs);
			if (n < 0) break;
			os.write(bs, 0, n);
		}
	}

	/**
	 * Returns null after copying into a given stream. The Class tests use isAssignableFrom, so
	 * passing Object.class returns a byte[] for binary data, since byte[] is checked first.
	 */
	public static Object copyStream(Object stream, Object value) 
			throws CacheException, IOException, ClassNotFoundException {
		
		if ( stream instanceof CharacterStream ){
			stream = new CacheReader((CharacterStream) stream);
		}else if ( stream instanceof BinaryStream ){
			stream = new CacheInputStream((BinaryStream) stream);
		}
		
		if (stream instanceof InputStream ){
			if (value instanceof OutputStream){
				readStreamToAnotherStream((InputStream)stream, (OutputStream)value);
				return null;
			}
			if (value instanceof Class){
				Class c = (Class) value;
				InputStream is = (InputStream) stream;
				if ( c.isAssignableFrom(byte[].class) ){
					return readStreamToByteArray(is);
				} else if ( c.isAssignableFrom(String.class) ){
					// The bytes are decoded with the platform default charset.
					return new String(readStreamToByteArray(is));
				} else {
					// Any other class reads one serialized object, and closing the object stream
					// closes the source stream.
					ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream( is ));
					Object rez = ois.readObject();
					ois.close();
					return rez;
				}
			}
			throw new SystemError("Unknown type: " + value.getClass().getName());

		} else if (stream instanceof Reader ){
			if (value instanceof Writer){
				readStreamToAnotherStream((Reader)stream, (Writer)value);
				return null;
			}
			if (value instanceof Class){
				Class c = (Class)value;
				String data = readStreamToCharArray((Reader) stream);
				if (c.isAssignableFrom(byte[].class) ){
					// Encoded with the platform default charset.
					return data.getBytes();
				} else if (c.isAssignableFrom(char[].class) ){
					return data.toCharArray();
				} else if (c.isAssignableFrom(String.class) ){
				 	return data;
				} 
				throw new CacheException("Do not know how to set stream.");
			}
			throw new SystemError("Unknown type: " + value.getClass().getName());
		}
		throw new SystemError("Unknown type: " + stream.getClass().getName());
	}

	public static byte[] readStreamToByteArray(InputStream is) throws CacheException {
		try {
			// Reads until end of stream.
			return is.readAllBytes();
		} catch (IOException ioE) {
			throw new CacheException(ioE, "Failed to read stream.");
		}
	}

	public static String readStreamToCharArray(Reader r) throws CacheException {
		try {
			StringBuffer sb = new StringBuffer();
			char[] cbuf = new char[CHAR_STREAM_BUFFER_LEN];
			while (true){
				int n = r.read(cbuf);
				if (n < 0) break;
				sb.append(cbuf, 0, n);
			}
	
			return sb.toString();
		} catch (IOException e) {
			throw new CacheException(e, "Failed to read stream.");
		}
	}


	public static void readStreamToAnotherStream(InputStream is, OutputStream os)
			throws CacheException {
		try {
			while (true){
				int n;
				// The lock covers each read and write pair so two copies cannot overwrite the
				// shared buffer. The break leaves the synchronized block and releases the lock.
				synchronized (BYTE_STREAM_BUFFER) {
					n = is.read(BYTE_STREAM_BUFFER);
					if (n < 0) break;
					os.write(BYTE_STREAM_BUFFER, 0, n);
				}
			}
		} catch (IOException ioE) {
			throw new CacheException(ioE, "Failed to read stream.");
		}
	}

	public static void readStreamToAnotherStream(Reader r, Writer w) 
			throws CacheException {
		try {
			while (true){
				int n;
				// Same locking as the byte version, on the char buffer.
				synchronized (CHAR_STREAM_BUFFER) {
					n = r.read(CHAR_STREAM_BUFFER);
					if (n < 0) break;
					w.write(CHAR_STREAM_BUFFER, 0, n);
				}
			}
		} catch (IOException ioE) {
			throw new CacheException(ioE, "Failed to read stream.");
		}

	}

}
