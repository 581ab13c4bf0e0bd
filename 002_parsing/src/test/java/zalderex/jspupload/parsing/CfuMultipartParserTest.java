/*
 * Runs the multipart parser on bodies built with the example's helpers and inspects the fields and
 * files tables it fills. Small files stay in memory and larger ones go to the per-test temporary
 * directory. The tests cover the size limit with known and unknown content lengths, saving and
 * dropping stored files, temp-file tracking, and decoding text as UTF-8. Each test gets a fresh
 * instance, so the tables and the directory start empty.
 */
package zalderex.jspupload.parsing;

import static org.junit.jupiter.api.Assertions.*;
import static zalderex.jspupload.example.UploadExample.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.io.FileCleaningTracker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CfuMultipartParserTest {
	@TempDir Path dir;
	Hashtable<String, Object> fields = new Hashtable<>();
	Hashtable<String, Object> files = new Hashtable<>();

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * knownLength chooses between the body's real length and -1, which the request reports as
	 * unknown.
	 */
	void parse(ByteArrayOutputStream body, int sizeMax, String encoding, boolean useHistory, boolean knownLength) throws IOException {
		byte[] data = end(body);
		new CfuMultipartParser().handleRequest(request(data, knownLength ? data.length : -1), null, sizeMax, fields, files,
				dir.toString(), encoding, useHistory);
	}

	long filesInDir() throws IOException {
		try (var s = Files.list(dir)) { return s.count(); }
	}

	@Test
	void fieldsAndFiles() throws IOException {
		// Five thousand bytes go past the size at which an upload is kept in memory, so this is
		// the one file expected on disk.
		byte[] large = new byte[5000];
		Arrays.fill(large, (byte) 'x');
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		part(body, "tag", null, null, bytes("a"));
		part(body, "title", null, null, bytes("t"));
		part(body, "tag", null, null, bytes("b"));
		part(body, "doc", "C:\\docs\\a.txt", "text/plain", bytes("hello"));
		part(body, "big", "big.bin", "application/octet-stream", large);
		// A part with a Content-Type but no filename is not treated as a file.
		body.writeBytes(bytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"nofile\"\r\nContent-Type: text/plain\r\n\r\nzz\r\n"));
		parse(body, -1, null, false, true);

		// Repeated field names collect their values in arrival order, and a single field is still
		// a list.
		assertEquals(List.of("a", "b"), fields.get("tag"));
		assertEquals(List.of("t"), fields.get("title"));
		CfuUploadFile doc = (CfuUploadFile) files.get("doc");
		// The Windows path is cut to the text after the last backslash.
		assertEquals("a.txt", doc.getFileName());
		assertEquals("text/plain", doc.getContentType());
		assertEquals(5, doc.getFileSize());
		assertEquals("hello", new String(doc.getData(), StandardCharsets.UTF_8));
		assertEquals("hello", new String(doc.getInpuStream().readAllBytes(), StandardCharsets.UTF_8));
		CfuUploadFile big = (CfuUploadFile) files.get("big");
		assertEquals(5000, big.getFileSize());
		assertArrayEquals(large, big.getData());
		assertEquals(1, filesInDir(), "only the large file is written to the directory");
		assertFalse(files.containsKey("nofile"));
		assertEquals(2, files.size());
	}

	@Test
	void requestOverSizeMax() throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		part(body, "first", null, null, bytes("kept"));
		part(body, "second", null, null, new byte[10000]);
		// With the length known, a body over 6000 bytes fails before any part is read, so no field
		// is stored.
		IOException e = assertThrows(IOException.class, () -> parse(body, 6000, null, false, true));
		assertTrue(e.getMessage().contains("exceeds the configured maximum (6000)"), e.getMessage());
		assertTrue(fields.isEmpty());

		// of unknown length, the request fails while it is read, after the first field
		parse(body, 6000, null, true, false);
		assertEquals(List.of("kept"), fields.get("first"));
	}

	@Test
	void saveAsAndReset() throws Exception {
		// Six thousand bytes per file keeps both on disk, so each has a temp file.
		byte[] large = new byte[6000];
		Arrays.fill(large, (byte) 'y');
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		part(body, "saved", "saved.bin", "application/octet-stream", large);
		part(body, "dropped", "dropped.bin", "application/octet-stream", large);
		parse(body, -1, null, false, true);
		File target = dir.resolve("copy.bin").toFile();
		((CfuUploadFile) files.get("saved")).saveAs(target);
		assertArrayEquals(large, Files.readAllBytes(target.toPath()));

		CfuUploadFile dropped = (CfuUploadFile) files.get("dropped");
		File temp = ((CfuFileItem) dropped.getCfuFileItem()).getTempFile();
		assertTrue(temp.exists());
		// reset deletes the item's temp file.
		dropped.reset();
		assertFalse(temp.exists());
	}

	@Test
	void trackedTempFileLivesAsLongAsItsItem() throws Exception {
		FileCleaningTracker tracker = new FileCleaningTracker();
		CfuFileItemFactory factory = new CfuFileItemFactory();
		// A threshold of 0 sends even these four bytes to a file in the repository.
		factory.setSizeThreshold(0);
		factory.setRepository(dir.toFile());
		factory.setFileCleaningTracker(tracker);
		CfuFileItem item = (CfuFileItem) factory.createItem("up", "text/plain", false, "a.txt");
		try (OutputStream out = item.getOutputStream()) {
			out.write(bytes("kept"));
		}
		WeakReference<Object> gone = new WeakReference<>(factory);
		factory = null;
		// The loop stops once the factory is collected and the tracker tracks nothing, or after 50
		// rounds of about 20 ms.
		for (int i = 0; i < 50 && (gone.get() != null || tracker.getTrackCount() > 0); i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull(gone.get());
		// The data written through the item can still be read after the factory is gone.
		assertEquals("kept", item.getString());
		// Ends the tracker's thread once its pending deletions are done.
		tracker.exitWhenFinished();
	}

	@Test
	void encodingAndRepeatedFileField() throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The accented letters travel as UTF-8 bytes and decode back only because the encoding
		// "UTF-8" is passed to the parser.
		part(body, "name", null, null, bytes("Jos\u00e9"));
		part(body, "up", "first.txt", "text/plain", bytes("1"));
		part(body, "up", "s\u00e3o.txt", "text/plain", bytes("22"));
		parse(body, -1, "UTF-8", false, true);
		assertEquals(List.of("Jos\u00e9"), fields.get("name"));
		// For two file parts with the same name, the table keeps the later one: "são.txt" with
		// data "22".
		CfuUploadFile up = (CfuUploadFile) files.get("up");
		assertEquals("s\u00e3o.txt", up.getFileName());
		assertEquals("22", new String(up.getData(), StandardCharsets.UTF_8));
	}
}
