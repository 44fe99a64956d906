/*
 * Reads and edits a simple INI-style text file in the app's private file storage through a
 * Context. Each read method calls refresh, which rereads the file and rebuilds Sections as a list
 * of named sections holding Name=Value keys. Write, DeleteKey and DeleteSection scan the raw lines
 * from READ instead, find the target header and key lines, change the line list and rewrite the
 * whole file with WRITE. Lines starting with ";" are comments and "[name]" starts a section. A key
 * line must contain "=" as neither its first nor its last character and must split into exactly
 * two parts. Exceptions are caught and ignored.
 */
package com.daltavel.pktusb;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class INI {
	/**
	 * GetAllSections hands out this list itself; the next refresh assigns a new list and leaves
	 * the old one unchanged.
	 */
	private List<iSection> Sections = new ArrayList<iSection>();
	private String mFile;
	private Context context;

	public INI(Context cixt, String inifile) {
		mFile = inifile; context = cixt;
	}

	public List<iSection> GetAllSections() {
		refresh(); return Sections;
	}

	/**
	 * Returns the first section with this name; sections without keys are never stored, so an
	 * empty section gives null.
	 */
	public iSection ReadSection(String Name) {
		if (mFile == null) return null;
		refresh();
		for (iSection section : Sections) {
			if (section.Name != null && section.Name.equals(Name)) return section;
		}
		return null;
	}

	public List<iKey> GetAllKeys(String Name) {
		if (mFile == null) return null;
		refresh();
		for (iSection section : Sections) {
			if (section.Name != null && section.Name.equals(Name)) return section.Keys;
		}
		return null;
	}	

	/**
	 * If the first section with this name lacks the key, later sections with the same name are
	 * also searched; names are compared case-sensitively.
	 */
	public iKey ReadKey(String Section, String Key) {
		if (mFile == null) return null;
		refresh();
		for (iSection section : Sections) {
			if (section.Name != null && section.Name.equals(Section)) {
				for (iKey key : section.Keys) {
					if (key.Name.equals(Key)) return key;
				}
			}
		}
		return null;
	}

	/**
	 * Also returns DefaultValue when the file cannot be read, because refresh then leaves Sections
	 * unchanged or empty.
	 */
	public String ReadValue(String Section, String Key, String DefaultValue) {
		if (mFile == null) return DefaultValue;
		refresh();
		for (iSection section : Sections) {
			if (section.Name != null && section.Name.equals(Section)) {
				for (iKey key : section.Keys) {
					if (key.Name.equals(Key)) return key.Value;
				}
			}
		}		
		return DefaultValue;
	}

	/**
	 * Scans the file once to find the header line of the target section and the line holding the
	 * key. A missing file is treated as empty. If READ() returns null for an existing file, the
	 * loop throws, the catch swallows it, and nothing is written.
	 */
	public void Write(String Section, String Key, String Value) {
		if (mFile == null) return;
		List<String> list = new ArrayList<String>();
		String Line;
		try {
			// iLine is the index of the line just added, starting at -1 so the first line is 0.
			// sLine is the target header's index and kLine the matching key's index. bSection
			// turns true at the first header after the target, which ends the target section.
			int iLine = -1;
			int sLine = -1;
			int kLine = -1;
			boolean bSection = false;
			List<String> rows = READ();
			if (rows == null && !context.getFileStreamPath(mFile).exists()) rows = new ArrayList<String>();
			for(String row: rows) {
				Line = row;
				// Strip a leading byte order mark from the first line
				if (iLine < 0 && Line.startsWith("\uFEFF")) Line = Line.substring(1);
				list.add(Line); 
				iLine++;
				if (Line.startsWith(";")) continue;
				if (Line.startsWith("[") && Line.endsWith("]") && Line.length() > 2) {
					if (sLine >= 0) bSection = true;
					else if (Line.substring(1, Line.length() - 1).equals(Section)) {
						bSection = false; sLine = iLine;
					}
					continue;
				}
				if (!bSection && sLine >= 0) {
					if (Line.contains("=") && !Line.startsWith("=") && !Line.endsWith("=")) {
						// A value that contains "=" splits into more than two parts and is
						// skipped: "a=b=c" is never matched here or parsed by refresh.
						String[] s = Line.split("=");
						if (s.length == 2) { 
							// The first matching line in the section wins, as in ReadValue.
							if (kLine < 0 && s[0].equals(Key)) kLine = iLine;
						}
					}
				}
			}
			if (sLine < 0) {
				// A missing section is appended at the end of the file, with the key as its only
				// line.
				list.add("[" + Section + "]"); list.add(Key + "=" + Value);
			} 
			else {
				// Inserts right after the header, so the key becomes the section's first line.
				// Example: a header at index 3 puts the key at 4 and moves the later lines down by
				// one.
				if (kLine < 0) list.add(sLine+1, Key + "=" + Value);
				else {
					// Replacing at the same index keeps the key's position and the lines around
					// it.
					list.remove(kLine);
					list.add(kLine, Key + "=" + Value);
				}
			}
			WRITE(list);
		} catch (Exception e) {}		
	}

	/**
	 * Unlike Write, the last matching key line in the section is chosen, and only that one line is
	 * removed. The file is rewritten only when such a line was found.
	 */
	public void DeleteKey(String Section, String Key) {
		if (mFile == null) return;
		List<String> list = new ArrayList<String>();
		String Line;
		try {
			int iLine = -1;
			int sLine = -1;
			int kLine = -1;
			boolean bSection = false;
			for(String row: READ()) {
				Line = row;
				list.add(Line); 
				iLine++;
				if (Line.startsWith(";")) continue;
				
				if (Line.startsWith("[") && Line.endsWith("]") && Line.length() > 2) {
					if (sLine >= 0) bSection = true;
					else if (Line.substring(1, Line.length() - 1).equals(Section)) {
						bSection = false; sLine = iLine;
					}
					continue;
				}
				
				if (!bSection && sLine >= 0) {
					if (Line.contains("=") && !Line.startsWith("=") && !Line.endsWith("=")) {
						String[] s = Line.split("=");
						if (s.length == 2) {
							if (s[0].equals(Key)) kLine = iLine;
						}
					}
				}
			}
			if (sLine >= 0) {
				if (kLine >= 0) {
					list.remove(kLine);
					WRITE(list);
				} 
			}
		} catch (Exception e) {}		
	}

	public void DeleteSection(String Section) {
		if (mFile == null) return;
		List<String> list = new ArrayList<String>();
		List<Integer> keyLines = new ArrayList<Integer>();
		String Line;
		try {
			int iLine = -1, sLine = -1;
			// bComment records whether the target section holds a ";" comment line.
			boolean bComment = false, bSection = false;
			for(String row: READ()) {
				Line = row; list.add(Line); iLine++;					
				if (Line.startsWith("[") && Line.endsWith("]") && Line.length() > 2) {
					if (sLine >= 0) bSection = true;
					else if (Line.substring(1, Line.length() - 1).equals(Section)) {
						bSection = false; sLine = iLine;
					}
					continue;
				}
				if (!bSection && sLine >= 0) {
					if (Line.startsWith(";")) bComment = true;
					else if (Line.contains("=") && !Line.startsWith("=") && !Line.endsWith("=")) {
						keyLines.add(iLine);
					}
				}
			}
			if (sLine >= 0) {
				int shift = 0;
				// If the section has a comment, the header is kept and only key lines go. shift
				// counts the earlier removals, so indices taken from the original list stay
				// correct. Example with no comment, header at 2 and keys at 3 and 5: remove 2,
				// then 3−1=2, then 5−2=3.
				if (!bComment) { list.remove(sLine); shift = 1; }
				if (keyLines.size() > 0) {
					for (Integer required : keyLines) {
						list.remove(required - shift);
						shift++;
					}
				}
				WRITE(list);
			} 
		} catch (Exception e) {}		
	}

	/**
	 * Comment lines are dropped before parsing. Keys that come before any header go into a section
	 * with a null Name, which the lookups skip. A header that appears twice yields two separate
	 * sections.
	 */
	private void refresh() {
		if (mFile == null) return;
		iSection _Section;
		List<String> list = new ArrayList<String>();
		try {
			for(String row: READ()) {
				if (!row.startsWith(";")) list.add(row);
			}
			Sections = new ArrayList<iSection>();
			_Section = new iSection(); _Section.Keys = new ArrayList<iKey>();
			for (String row: list) {
				String Line = row;
				if (Line.startsWith("[") && Line.endsWith("]") && Line.length() > 2) {
					// A section is stored only if it collected at least one key, both here and
					// after the loop.
					if (_Section.Keys != null && _Section.Keys.size() > 0) Sections.add(_Section);
					_Section = new iSection(); 
					_Section.Name = Line.substring(1, Line.length() - 1); 
					_Section.Keys = new ArrayList<iKey>();
				}
				else if (Line.contains("=") && !Line.startsWith("=") && !Line.endsWith("=")) {
					String[] parts = Line.split("=");
					if (parts.length == 2) {
						iKey _key = new iKey(); _key.Name = parts[0]; _key.Value = parts[1]; _Section.Keys.add(_key);
					}
				}
			}
			if (_Section.Keys != null && _Section.Keys.size() > 0) Sections.add(_Section);
		} catch (Exception e) {}		
	}

	/**
	 * Rebuilds the whole content with "\n" after every line and replaces the file through
	 * MODE_PRIVATE; returns false on an I/O error.
	 */
	private boolean WRITE(List<String> list) {
		OutputStreamWriter outStream = null;
		try {
			outStream = 
					new OutputStreamWriter(context.openFileOutput(mFile, Context.MODE_PRIVATE));

			String buffer = "";
			for(String line: list) buffer += line + "\n";
			outStream.write(buffer);
			outStream.close();
		} catch (IOException e) {
			return false;
		} finally {
			if (outStream != null) try { outStream.close(); } catch (IOException e) {}
		}
		return true;
	}

	/**
	 * Returns null on any failure, including a missing file, since openFileInput throws in that
	 * case; Write tells the two apart with getFileStreamPath.
	 */
	private List<String> READ() {
		List<String> buffer = new ArrayList<String>();
		try {
			InputStream instream = context.openFileInput(mFile);

			if (instream != null) {
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line;

				while (( line = buffreader.readLine()) != null) {
					buffer.add(line);
				}
				instream.close();
			}
		} catch (Exception e) {
			buffer = null;
		}

		return buffer;    
	}

	/**
	 * Name is null for the section collecting keys that come before the first header.
	 */
	public static class iSection {
		public String Name;
		public List<iKey> Keys;
	}

	public static class iKey {
		public String Name;
		public String Value;
	}
}
