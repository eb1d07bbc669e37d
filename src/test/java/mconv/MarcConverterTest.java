package mconv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.marc4j.MarcReader;
import org.marc4j.MarcStreamReader;
import org.marc4j.MarcStreamWriter;
import org.marc4j.MarcXmlReader;
import org.marc4j.marc.DataField;
import org.marc4j.marc.MarcFactory;
import org.marc4j.marc.Record;
import org.marc4j.marc.VariableField;

public class MarcConverterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final MarcFactory factory = MarcFactory.newInstance();

	// -----------------------------------------------------------
	private Record record(String leader, String title) {
		Record rec = factory.newRecord(leader);
		rec.addVariableField(factory.newDataField("245", '1', '0', "a", title));
		return rec;
	}

	private File writeMarc21(String encoding, Record... records) throws IOException {
		File file = tmp.newFile("in.mrc");
		MarcStreamWriter w = new MarcStreamWriter(new FileOutputStream(file), encoding);
		for (Record rec : records) {
			w.write(rec);
		}
		w.close();
		return file;
	}

	private List<Record> read(MarcReader reader) {
		List<Record> list = new ArrayList<Record>();
		while (reader.hasNext()) {
			list.add(reader.next());
		}
		return list;
	}

	private List<Record> readXml(File file) throws IOException {
		try (InputStream is = new FileInputStream(file)) {
			return read(new MarcXmlReader(is));
		}
	}

	private List<Record> readMarc21(File file, String encoding) throws IOException {
		try (InputStream is = new FileInputStream(file)) {
			return read(new MarcStreamReader(is, encoding));
		}
	}

	private String title(Record rec) {
		return ((DataField) rec.getVariableField("245")).getSubfield('a').getData();
	}

	// -----------------------------------------------------------
	@Test
	public void marc21ToMarcXmlWritesEveryRecordIndentedWithUnicodeLeader() throws IOException {
		File in = writeMarc21("UTF-8", record("00000nam  2200000   4500", "First \uD840\uDC00"),
				record("00000nam  2200000   4500", "Second"));
		File out = new File(tmp.getRoot(), "out.xml");
		new MarcConverter(in.getPath(), out.getPath(), "marc21", "marcxml", "UTF-8", "UTF-8").convert();

		assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("\n  <marc:record>"));
		List<Record> recs = readXml(out);
		assertEquals(2, recs.size());
		assertEquals("First \uD840\uDC00", title(recs.get(0)));
		assertEquals("Second", title(recs.get(1)));
		assertEquals('a', recs.get(1).getLeader().getCharCodingScheme());
	}

	// -----------------------------------------------------------
	@Test
	public void marcXmlToMarc21ReadsAFilteredCopyOfTheInput() throws IOException {
		String rec = "<record><leader>00000nam a2200000   4500</leader>"
				+ "<datafield tag=\"245\" ind1=\"1\" ind2=\"0\"><subfield code=\"a\">%s</subfield></datafield></record>";
		File in = tmp.newFile("in.xml");
		Files.write(in.toPath(), ("<collection xmlns=\"http://www.loc.gov/MARC21/slim\">"
				+ String.format(rec, "Con\u0001trol") + String.format(rec, "Caf\u00E9") + "</collection>")
				.getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "out.mrc");
		new MarcConverter(in.getPath(), out.getPath(), "marcxml", "marc21", "UTF-8", "UTF-8").convert();

		String copy = new String(Files.readAllBytes(new File(in.getPath() + ".valid_xml").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(copy.contains(">Control<"));
		List<Record> recs = readMarc21(out, "UTF-8");
		assertEquals(2, recs.size());
		assertEquals("Control", title(recs.get(0)));
		assertEquals("Caf\u00E9", title(recs.get(1)));
	}

	// -----------------------------------------------------------
	@Test
	public void marc8ToUnicodeComposesToNfc() throws IOException {
		// Written as ISO-8859-1, U+00E2 + 'e' are the ANSEL bytes 0xE2 0x65: acute, then e.
		File in = writeMarc21("ISO-8859-1", record("00000nam  2200000   4500", "Caf\u00E2e"));
		File out = new File(tmp.getRoot(), "out.mrc");
		new MarcConverter(in.getPath(), out.getPath(), "marc21", "marc21", "ISO-8859-1", "UTF-8").convert();

		Record rec = readMarc21(out, "UTF-8").get(0);
		assertEquals("Caf\u00E9", title(rec));
		assertEquals('a', rec.getLeader().getCharCodingScheme());

		// MARCXML holding MARC-8 text is converted once, not in its filtered copy as well.
		File xml = tmp.newFile("in.xml");
		Files.write(xml.toPath(), ("<record xmlns=\"http://www.loc.gov/MARC21/slim\"><leader>00000nam  2200000   4500</leader>"
				+ "<datafield tag=\"245\" ind1=\"1\" ind2=\"0\"><subfield code=\"a\">Caf\u00E2e</subfield></datafield></record>")
				.getBytes(StandardCharsets.UTF_8));
		new MarcConverter(xml.getPath(), out.getPath(), "marcxml", "marc21", "ISO-8859-1", "UTF-8").convert();
		assertEquals("Caf\u00E9", title(readMarc21(out, "UTF-8").get(0)));
	}

	// -----------------------------------------------------------
	@Test
	public void unicodeToMarc8DecomposesToAnsel() throws IOException {
		File in = writeMarc21("UTF-8", record("00000nam a2200000   4500", "Caf\u00E9"));
		File out = new File(tmp.getRoot(), "out.mrc");
		new MarcConverter(in.getPath(), out.getPath(), "marc21", "marc21", "UTF-8", "ISO-8859-1").convert();

		String bytes = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(bytes.contains("Caf\u00E2e"));
		assertEquals(' ', bytes.charAt(9));
	}

	// -----------------------------------------------------------
	@Test
	public void cleaningRemovesOrRepairsCharactersThatXmlForbids() throws IOException {
		Record rec = factory.newRecord("00000nam \u00012200000   4500");
		rec.addVariableField(factory.newControlField("001", "id\u00011"));
		DataField df = factory.newDataField("245", '\u0001', '0');
		df.addSubfield(factory.newSubfield('\u0001', "Ti\u0001tle"));
		rec.addVariableField(df);
		rec.addVariableField(factory.newDataField("0\u00011", '1', '0', "a", "Bad one"));
		rec.addVariableField(factory.newDataField("0\u00012", '1', '0', "a", "Bad two"));
		rec.addVariableField(factory.newDataField("500", ' ', ' ', "a", "Note"));
		File in = writeMarc21("UTF-8", rec);
		File out = new File(tmp.getRoot(), "out.xml");
		MarcConverter mc = new MarcConverter(in.getPath(), out.getPath(), "marc21", "marcxml", "UTF-8", "UTF-8");
		mc.convert();

		Record cleaned = readXml(out).get(0);
		assertEquals(mc.getOpalsLeader(true).toString(), cleaned.getLeader().toString());
		assertEquals(' ', mc.getOpalsLeader(false).getCharCodingScheme());
		assertEquals('a', mc.getOpalsLeader(true).getCharCodingScheme());
		List<String> tags = new ArrayList<String>();
		for (VariableField vf : cleaned.getVariableFields()) {
			tags.add(vf.getTag());
		}
		assertEquals(List.of("001", "245", "500"), tags);
		assertEquals("id1", cleaned.getControlNumber());
		DataField title = (DataField) cleaned.getVariableField("245");
		assertEquals(' ', title.getIndicator1());
		assertEquals("Title", title.getSubfield('a').getData());
	}

	// -----------------------------------------------------------
	@Test
	public void missingOutputFoldersAreCreated() throws IOException {
		File in = writeMarc21("UTF-8", record("00000nam a2200000   4500", "Deep"));
		File out = new File(tmp.getRoot(), "a/b/out.xml");
		new MarcConverter(in.getPath(), out.getPath(), "marc21", "marcxml", "UTF-8", "UTF-8").convert();

		assertEquals("Deep", title(readXml(out).get(0)));
	}

	// -----------------------------------------------------------
	@Test
	public void missingInputFileIsRefusedBeforeTheOutputIsOpened() throws IOException {
		File out = tmp.newFile("out.xml");
		Files.write(out.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
		assertThrows(IllegalArgumentException.class, () -> new MarcConverter(new File(tmp.getRoot(), "none.mrc").getPath(),
				out.getPath(), "marc21", "marcxml", "UTF-8", "UTF-8"));
		assertEquals("kept", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}

	// -----------------------------------------------------------
	@Test
	public void badCommandLineExitsWithUsage() throws Exception {
		for (String[] args : new String[][] { { "-z" }, { "-i" } }) {
			List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
					"-cp", System.getProperty("java.class.path"), "mconv.MarcConverter"));
			cmd.addAll(List.of(args));
			Process p = new ProcessBuilder(cmd).start();
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			p.getErrorStream().transferTo(err);
			assertEquals(2, p.waitFor());
			assertTrue(err.toString(), err.toString().contains("Usage: mconv"));
		}
	}
}
