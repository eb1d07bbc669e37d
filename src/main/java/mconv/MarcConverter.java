/*
 * Converts a file of MARC bibliographic records between ISO 2709 stream syntax and MARCXML, and
 * between the encoding names UTF-8 and ISO-8859-1, while stripping characters that XML cannot
 * hold. main reads the command-line options and passes them to the six-argument constructor. The
 * constructor resolves the names into fields, picks a marc4j character converter when the two
 * encodings differ, and opens a reader and a writer. convert then pulls each record, rewrites it
 * in place through removeBadChar, and writes it. For MARCXML input, the file is first copied line
 * by line into a filtered sibling file, and the reader parses that copy. The setup methods share
 * state only through instance fields, so they must run in the constructor's order before convert.
 */
package mconv;

import com.ibm.icu.text.Normalizer;

import jargs.gnu.CmdLineParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.marc4j.MarcReader;
import org.marc4j.MarcStreamReader;
import org.marc4j.MarcStreamWriter;
import org.marc4j.MarcWriter;
import org.marc4j.MarcXmlReader;
import org.marc4j.MarcXmlWriter;
import org.marc4j.converter.CharConverter;
import org.marc4j.converter.impl.AnselToUnicode;
import org.marc4j.converter.impl.UnicodeToAnsel;
import org.marc4j.marc.ControlField;
import org.marc4j.marc.DataField;
import org.marc4j.marc.Leader;
import org.marc4j.marc.Record;
import org.marc4j.marc.Subfield;
import org.marc4j.marc.impl.LeaderImpl;

public class MarcConverter {

	
	public static final int USMARC = 1;

	/**
	 * MARC21 is an alias with the same value as USMARC, so the switch in set_reader treats both
	 * names as stream input.
	 */
	public static final int MARC21 = USMARC;

	/**
	 * A syntax field left at 0 (unset or unknown) takes the default branch: set_reader then builds
	 * an XML reader, while set_writer builds a stream writer.
	 */
	public static final int MARCXML = 2;

	private int in_syntax;

	private String in_encoding;

	private MarcReader reader;

	private InputStream is;

	private int out_syntax;

	private String out_encoding;

	/**
	 * Value written to leader position 9 of every record: 'a' for UTF-8 output, ' ' for
	 * ISO-8859-1, and '_' while unset.
	 */
	private char out_encoding_char;

	private MarcWriter writer;

	/**
	 * Stays null when either encoding is missing or both are equal; text is then only filtered,
	 * never converted.
	 */
	private CharConverter converter;

	private boolean normalization_NFC = false;

	public MarcConverter() {
		init();
	}

	public MarcConverter(String inFile, String outFile, String inSyntax,
			String outSyntax, String inEncoding, String outEncoding) {

		init();
		boolean isInput = true;

		// The order matters: set_converter needs both encodings, and set_reader needs the
		// converter settings that the MARCXML pre-pass in stripNonValidXMLCharacters reads.
		set_syntax(inSyntax, isInput);
		set_syntax(outSyntax, !isInput);
		set_encoding(inEncoding, isInput);
		set_encoding(outEncoding, !isInput);
		set_converter();
		if (!set_reader(inFile)) {
			throw new IllegalArgumentException("Cannot read input file " + inFile);
		}
		if (!set_writer(outFile)) {
			throw new IllegalArgumentException("Cannot write output file " + outFile);
		}
	}

	private void init() {
		in_syntax = 0;
		in_encoding = null;
		reader = null;
		out_syntax = 0;
		out_encoding = null;
		out_encoding_char = '_'; // undefined
		writer = null;
		converter = null;
		
	}

	// -----------------------------------------------------------
	private boolean set_syntax(String syntax, boolean isInput) {

		if (syntax == null) {
			return false;
		}
		int st = 0;
		if (syntax.compareToIgnoreCase("marcxml") == 0) {
			st = MARCXML;
		} else if (syntax.compareToIgnoreCase("marc21") == 0
				|| syntax.compareToIgnoreCase("usmarc") == 0) {
			st = MARC21;
		} else {
			return false;
		}

		if (isInput) {
			in_syntax = st;
		} else {
			out_syntax = st;
		}
		return true;
	}

	// -----------------------------------------------------------
	private boolean set_encoding(String encoding, boolean isInput) {

		// Only two names are accepted. The input side stores just the charset name, while the
		// output side also stores the leader coding character.
		if (encoding == null) {
			return false;
		}

		String cs = null;
		char ec = '_'; // undefined

		if (encoding.compareToIgnoreCase("UTF-8") == 0) {
			cs = "UTF-8";
			ec = 'a';
		} else if (encoding.compareToIgnoreCase("ISO-8859-1") == 0) {
			cs = "ISO-8859-1";
			ec = ' ';
		} else {
			return false;
		}

		if (isInput) {
			in_encoding = cs;
		} else {
			out_encoding = cs;
			out_encoding_char = ec;
		}
		return true;
	}

	// -----------------------------------------------------------
	private boolean set_converter() {

		// The direction depends only on the output encoding: UTF-8 in and ISO-8859-1 out gives
		// UnicodeToAnsel, and ISO-8859-1 in and UTF-8 out gives AnselToUnicode.
		if( in_encoding == null ||  out_encoding == null ) 
			return false;
		if( in_encoding.equalsIgnoreCase(out_encoding)) 
			return false;
		
		if (out_encoding.equalsIgnoreCase("ISO-8859-1")) {
			converter = new UnicodeToAnsel();
		} else if (out_encoding.equalsIgnoreCase("UTF-8")) {
			converter = new AnselToUnicode();
		} 
		
		// NFC composition is switched on only here, so with equal encodings the early return
		// leaves it false.
		if (out_encoding.equalsIgnoreCase("UTF-8")) {
			normalization_NFC = true;
		}
		else {
			normalization_NFC = false;
		}

		return true;
	}

	// -----------------------------------------------------------
	private boolean set_reader(String filename) {

		// A missing file returns false, which makes the constructor throw.
		File file = new File(filename);
		if (!file.exists()) {
			return false;
		}

		try {

			if (in_syntax == MARCXML) {
				file = this.stripNonValidXMLCharacters(file);
			}
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {

			e.printStackTrace();
			return false;
		}
		// Only a value of 1 gets the stream reader with the input charset; any other value,
		// including 0, gets an XML reader.
		switch (in_syntax) {
		case USMARC:
			reader = new MarcStreamReader(is, in_encoding);
			break;
		default:
			reader = new MarcXmlReader(is);
			break;
		}
		return true;
	}

	// -----------------------------------------------------------
	private boolean set_writer(String filename) {
		File file = new File(filename);
		
		// Missing parent directories are created before opening. The result of mkdirs is not
		// checked, so a failure shows up as the FileNotFoundException below.
		File parent = file.getParentFile();
		if( parent != null && ! parent.exists() ) {
			parent.mkdirs();
		}
		
		
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
		} catch (FileNotFoundException e) {

			e.printStackTrace();
			return false;
		}

		switch (out_syntax) {
		case MARCXML:
			// The third argument asks marc4j to indent the XML output.
			writer = new MarcXmlWriter(os, out_encoding, true);
			break;
		default:
			writer = new MarcStreamWriter(os, out_encoding);
			break;
		}

		return true;
	}

	// -----------------------------------------------------------
	private File stripNonValidXMLCharacters(File in) {

		/**
		 * 
		 * This method removes non-valid XML characters
		 * read in the current file.
		 */

		File out = new File( in.getPath()+".valid_xml");
		
			
		
		// Both sides use UTF-8 whatever in_encoding says, and each line is rejoined with "\n". On
		// an I/O error the stack trace is printed and the output path is still returned, even if
		// the copy is partial.
		BufferedReader br = null;
		BufferedWriter bw = null;
		
		
		try {
			br = new BufferedReader(new FileReader(in, StandardCharsets.UTF_8));
			bw = new BufferedWriter(new FileWriter(out, StandardCharsets.UTF_8));
			String line = null;
			
			while ((line = br.readLine()) != null) {
				// convert is false here, so input lines are only filtered, not converted; each
				// record's text is converted once, later, in removeBadChar.
				bw.write(stripNonValidXMLCharacters(line,false) + "\n");
			}    
			
			br.close();
			bw.close();
				
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			 
			e.printStackTrace();
		} 
		    

		return out;
	}

	// -----------------------------------------------------------
	private String stripNonValidXMLCharacters( String in, boolean convert ) {

		/**
		 * 
		 * This method removes non-valid XML characters
		 * read in the current line and those produced 
		 * by character converter.
		 */
		
		
		StringBuffer out = new StringBuffer();
		// Null and empty input both give "" before any converter runs, so an empty subfield stays
		// empty.
		if (in == null || ("".equals(in))) {
			return "";
		}
		
		
		String str = null;
		
		// With a converter set and convert true, UTF-8 input is decomposed to NFD before
		// conversion; with convert false the text passes through unconverted.
		if(converter != null ) {
			if( in_encoding.compareTo("UTF-8") == 0 ) {
				/*
				 * Decompose characters before doing conversion by character converter
				 */
				if( convert ) {
					str = Normalizer.normalize(in, Normalizer.NFD);
					str = converter.convert(str);
				}
				else {
					str = in;
				}
			}
			else {
				str = convert ? converter.convert(in) : in;
			}
			/*
			 * Compose characters before writing them 
			 */
			if (normalization_NFC ) { 
				// This runs even when convert is false, so for UTF-8 output the MARCXML pre-pass
				// also composes each line.
				str = Normalizer.normalize(str, Normalizer.NFC);
			} 
		}
		else {
			str = in;
		}
		
		// Stepping by code point tests a surrogate pair as one value, so U+1F600 is kept whole. A
		// lone surrogate comes back as its own value in D800–DFFF and is dropped.
		for (int i = 0; i < str.length(); i = str.offsetByCodePoints(i, 1)) {
			int current = str.codePointAt(i);
			if (isValidXMLCharacters(current)) {
				out.appendCodePoint(current);
			}
		} 
			
		return out.toString();
	}

	private boolean isValidXMLCharacters(int c) {

		// These are the XML 1.0 Char ranges, so for example 0x1B (escape) and 0xFFFE fail and are
		// removed.
		if (c == 0x9 || c == 0xA || c == 0xD 
		 || (c >= 0x20 && c <= 0xD7FF) 
		 || (c >= 0xE000 && c <= 0xFFFD)
		 || (c >= 0x10000 && c <= 0x10FFFF)) {
			return true;
		} else {
			return false;
		}
	}

	// -----------------------------------------------------------
	public Leader getOpalsLeader(boolean isUnicode) {
		/*
		 * This method returns the default MARC leader of an OPALS database    
		 */
		if( isUnicode ) {
			// The two leaders differ only at position 9: 'a' for Unicode and a space otherwise.
			return new LeaderImpl("00000nam a2200157 a 4500");
		}
		else {
			return new LeaderImpl("00000nam  2200157 a 4500");
		}
	}

	// -----------------------------------------------------------
	private void removeBadChar( Record rec ) {

		/**
		 * This method removes non-valid XML characters 
		 * contained in the Record fields 
		 */
		
		Leader leader = rec.getLeader();
		String data = leader.toString();
		// The leader string goes through conversion as well as filtering, so a leader changed by
		// the converter is also replaced.
		String str = stripNonValidXMLCharacters(data,true); 
		// A leader that comes through filtering unchanged keeps its content and only gets the
		// output coding scheme; otherwise the default leader of the output encoding replaces it.
		if( data.compareTo(str) == 0) {
			leader.setCharCodingScheme(out_encoding_char);
			rec.setLeader(leader);
		}
		else {
			// Leader contains bad characters: replace it with the default one
			rec.setLeader(getOpalsLeader(out_encoding_char != ' '));
		}
	
		// The filtered tag is only measured and never written back. A tag that ends up other than
		// three characters removes the field, and i is stepped back so the same index is examined
		// again.
		List<ControlField> list = rec.getControlFields();

		for( int i = 0; i < list.size(); i++) {
			ControlField cf = list.get(i);
			String tag = stripNonValidXMLCharacters(cf.getTag(),true);

			if( tag.length() != 3 ) {
				rec.removeVariableField(cf);
				i--;
			}
			else {
				
				// The filtered and converted text replaces the control field's data in place.
				data = stripNonValidXMLCharacters(cf.getData(),true);
				cf.setData(data);
			}
		}
		
		List<DataField> dataFields = rec.getDataFields();
		for( int i = 0; i < dataFields.size(); i++) {
			DataField df = dataFields.get(i);
			
			String tag = stripNonValidXMLCharacters(df.getTag(),true);
			if( tag.length() != 3 ) {
				rec.removeVariableField(df); 
				i--;
			}
			else {
				
				char ind1 = df.getIndicator1();
				char ind2 = df.getIndicator2();
				
				if( !isValidXMLCharacters(ind1 ) ) {
					ind1 = ' ';
					df.setIndicator1(ind1);
				}
				if( !isValidXMLCharacters(ind2 ) ) {
					ind2 = ' ';
					df.setIndicator2(ind2);
				}
				
				List<Subfield> sfs = df.getSubfields();
				for( int j=0;j<sfs.size();j++) {
					Subfield sf = sfs.get(j);
					
					char code = sf.getCode();
					if( !isValidXMLCharacters(code) ) {
						code = 'a';
						sf.setCode(code);
					}
					data = stripNonValidXMLCharacters(sf.getData(),true);
					sf.setData(data);
				}		
			}
		}
	}

	// -----------------------------------------------------------
	public void convert() {

		// Each record is cleaned in place before it is written, so the writer never sees
		// unfiltered data.
		while (reader.hasNext()) {
			Record rec = reader.next();
			removeBadChar(rec);
			writer.write(rec);
		}
		// The writer and the input stream are closed only after the reader runs out of records.
		writer.close();
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// -----------------------------------------------------------
	private static void printUsage() {
		// Prints only the program name; the option list is defined in main.
		System.err.println("Usage: mconv ");
	}

	// ------------------------------------------------
	public static void main(String[] args) {

		// Every option takes a string, with a one-letter short form and a long form, for example
		// -i or --in-file.
		CmdLineParser parser = new CmdLineParser();
		CmdLineParser.Option infile_opt = parser.addStringOption('i', "in-file");
		CmdLineParser.Option insyntax_opt = parser.addStringOption('s', "in-syntax");
		CmdLineParser.Option inencoding_opt = parser.addStringOption('e',"in-encoding");
		CmdLineParser.Option outfile_opt = parser.addStringOption('o', "out-file");
		CmdLineParser.Option outsyntax_opt = parser.addStringOption('x',"out-syntax");
		CmdLineParser.Option outencoding_opt = parser.addStringOption('g',"out-encoding");

		try {
			parser.parse(args);
		} catch (CmdLineParser.OptionException e) {
			System.err.println(e.getMessage());
			printUsage();
			System.exit(2);
		}

		// Extract the values entered for the various options on the
		// command line.
		// If an option was not set, these methods will return null
		String infile = (String) parser.getOptionValue(infile_opt);
		String insyntax = (String) parser.getOptionValue(insyntax_opt);
		String inencoding = (String) parser.getOptionValue(inencoding_opt);
		String outfile = (String) parser.getOptionValue(outfile_opt);
		String outsyntax = (String) parser.getOptionValue(outsyntax_opt);
		String outencoding = (String) parser.getOptionValue(outencoding_opt);

		// Options that were left out arrive as null. The matching set_ methods then return false,
		// and the constructor carries on with those fields unset.
		MarcConverter mc = new MarcConverter(infile,outfile,insyntax,outsyntax,inencoding,outencoding);
		mc.convert();
		
	}	
}
