/*
 * Runs the multipart parser outside a servlet container. It writes form fields and a file as
 * multipart/form-data parts into a byte buffer and closes the body with the final delimiter. It
 * then wraps the body in a proxy request that answers only the calls the parser needs, and prints
 * what the parser put into the two tables. The part and end helpers and the request builder are
 * also used by the parser tests.
 */
package zalderex.jspupload.example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import zalderex.jspupload.UploadFile;
import zalderex.jspupload.parsing.CfuMultipartParser;

/**
 * Builds a multipart/form-data body in memory, hands it to CfuMultipartParser through the smallest
 * HttpServletRequest that does the container's part, and prints the fields and files.
 */
public class UploadExample {
	public static final String BOUNDARY = "----example";

	/** A POST request carrying the given body, as a servlet container would hand it on (length -1: unknown). */
	public static HttpServletRequest request(byte[] body, int length) {
		// Reads come straight from the array. isFinished turns true once no bytes are left,
		// isReady is always true and a read listener is ignored, so only blocking reads are
		// supported.
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		ServletInputStream stream = new ServletInputStream() {
			public int read() { return in.read(); }
			public int read(byte[] b, int off, int len) { return in.read(b, off, len); }
			public boolean isFinished() { return in.available() == 0; }
			public boolean isReady() { return true; }
			public void setReadListener(ReadListener l) {}
		};
		// Any method not listed answers null. A call whose return type is primitive would then
		// fail on unboxing, so the parser may rely only on the listed calls.
		return (HttpServletRequest) Proxy.newProxyInstance(UploadExample.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getMethod": return "POST";
			case "getContentType": return "multipart/form-data; boundary=" + BOUNDARY;
			// The length is passed on as given, so -1 stands for a body of unknown length.
			case "getContentLength": return length;
			case "getContentLengthLong": return (long) length;
			case "getInputStream": return stream;
			default: return null;
			}
		});
	}

	/** Appends one part; a null file name makes it a form field. */
	public static void part(ByteArrayOutputStream body, String name, String fileName, String type, byte[] data) throws IOException {
		// Headers end with a blank line (CRLF CRLF). For example, part(body, "title", null, null,
		// "Holiday") writes the delimiter line, Content-Disposition: form-data; name="title", a
		// blank line, then Holiday.
		String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: " + type) + "\r\n\r\n";
		body.write(head.getBytes(StandardCharsets.UTF_8));
		body.write(data);
		// The CRLF after the data ends the part's content before the next delimiter line.
		body.write("\r\n".getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] end(ByteArrayOutputStream body) {
		// The closing delimiter has "--" after the boundary. Call it once, after the last part.
		body.writeBytes(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return body.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		part(body, "title", null, null, "Holiday".getBytes(StandardCharsets.UTF_8));
		part(body, "tag", null, null, "sea".getBytes(StandardCharsets.UTF_8));
		part(body, "tag", null, null, "sun".getBytes(StandardCharsets.UTF_8));
		// The parser keeps only the part after the last backslash, so this prints the name
		// beach.txt.
		part(body, "photo", "C:\\pictures\\beach.txt", "text/plain", "waves and sand".getBytes(StandardCharsets.UTF_8));
		Hashtable<String, Object> fields = new Hashtable<>();
		Hashtable<String, Object> files = new Hashtable<>();
		String dir = Files.createTempDirectory("upload").toString();
		// end(body) is evaluated before body.size(), so the length passed includes the closing
		// delimiter.
		new CfuMultipartParser().handleRequest(request(end(body), body.size()), null, -1, fields, files, dir, null, false);
		// Repeated names such as tag arrive as a list of their values in order. Hashtable gives no
		// fixed order of entries.
		for (Map.Entry<String, Object> e : fields.entrySet())
			System.out.println("field " + e.getKey() + " = " + e.getValue());
		for (Map.Entry<String, Object> e : files.entrySet()) {
			UploadFile f = (UploadFile) e.getValue();
			System.out.println("file " + e.getKey() + ": " + f.getFileName() + " (" + f.getContentType() + ", "
					+ f.getFileSize() + " bytes): " + new String(f.getData(), StandardCharsets.UTF_8));
		}
	}
}
