/*
 * Holds one call's details as strings plus an integer flags value, and converts the record to and
 * from a single tab-separated line. parseLine assigns fields in the same order toLine writes them,
 * each followed by a tab, so the string fields of a line written by toLine read back unchanged
 * when no value contains a tab. Records built with an engine can mark that engine as updated
 * through refresh; records parsed from a line have no engine.
 */
package quarivia;

public class CallRecord {

	final static public int STATE_1 = 1;
	final static public int STATE_2 = 2;
	final static public int STATE_3 = 3;
	final static public int STATE_4 = 4;
	final static public int STATE_5 = 5;
	final static public int STATE_6 = 6;
	final static public int STATE_7 = 7;
	final static public int STATE_8 = 8;
	final static public int STATE_9 = 9;
	final static public int STATE_10 = 10;
	final static public int STATE_11 = 11;
	final static public int STATE_12 = 12;
	final static public int STATE_13 = 13;
	final static public int STATE_14 = 14;
	final static public int STATE_15 = 15;
	final static public int STATE_16 = 16;

	/**
	 * Fields the parser never reaches keep these defaults, so a short line leaves displayName as
	 * "Unknown" and the rest empty.
	 */
	public String displayName = "Unknown";
	public String address = "";
	public String number = "";
	public String type = "";
	public String field5 = "";
	public String field6 = "";
	public String status = "";
	public String startTime = "";
	public String field9 = "";
	public String endTime = "";
	public String extra = "";
	public String field12 = "";
	public String note = "";
	int flags = 0;
	PhoneEngine owner = null;

	public CallRecord(PhoneEngine engine) {
		owner = engine;
	}

	/**
	 * Leaves owner null, so refresh does nothing for records made this way.
	 */
	public CallRecord(final String line) {
		parseLine(line);
	}

	// Reads up to 14 tab-terminated fields; the record counts as valid once the third field is read.
	public boolean parseLine(final String line) {
		// Rejected before any field is touched; the record keeps its defaults.
		if (line.length() < 3) {
			return false;
		}
		boolean success = false;
		final StringBuilder sb = new StringBuilder();
		int fieldIndex = 0;
		for (int i = 0; i < line.length(); ++i) {
			final char c = line.charAt(i);
			// A value is stored only when its closing tab arrives, so any text after the last tab
			// is dropped. For example, "A\tB\tC\t" sets displayName, address and number and
			// returns true, while "A\tB" sets only displayName and returns false.
			if (c == '\t') {
				++fieldIndex;
				if (fieldIndex <= 14) {
					switch (fieldIndex) {
					case 1:
						displayName = sb.toString();
						break;
					case 2:
						address = sb.toString();
						break;
					case 3:
						number = sb.toString();
						success = true;
						break;
					case 4:
						type = sb.toString();
						break;
					case 5:
						field5 = sb.toString();
						break;
					case 6:
						field6 = sb.toString();
						break;
					case 7:
						status = sb.toString();
						break;
					case 8:
						startTime = sb.toString();
						break;
					case 9:
						field9 = sb.toString();
						break;
					case 10:
						endTime = sb.toString();
						break;
					case 11:
						extra = sb.toString();
						break;
					case 12:
						field12 = sb.toString();
						break;
					case 13:
						note = sb.toString();
						break;
					case 14:
						flags = PhoneEngine.parseNumber(sb.toString());
						break;
					}
					sb.setLength(0);
				} else {
					// Stops at a fifteenth tab, ignoring the rest of the line.
					break;
				}
			} else {
				sb.append(c);
			}
		}
		return success;
	}

	public String toLine() {
		final StringBuilder sb = new StringBuilder();
		sb.append(displayName);
		sb.append('\t');
		sb.append(address);
		sb.append('\t');
		sb.append(number);
		sb.append('\t');
		sb.append(type);
		sb.append('\t');
		sb.append(field5);
		sb.append('\t');
		sb.append(field6);
		sb.append('\t');
		sb.append(status);
		sb.append('\t');
		sb.append(startTime);
		sb.append('\t');
		sb.append(field9);
		sb.append('\t');
		sb.append(endTime);
		sb.append('\t');
		sb.append(extra);
		sb.append('\t');
		sb.append(field12);
		sb.append('\t');
		sb.append(note);
		sb.append('\t');
		// Written with PhoneEngine.formatNumber and read back by parseLine with
		// PhoneEngine.parseNumber.
		sb.append(PhoneEngine.formatNumber(flags));
		// The trailing tab is needed because parseLine stores the last field only when its tab is
		// seen.
		sb.append('\t');
		return sb.toString();
	}

	void refresh() {
		if (null != owner) {
			owner.updateStamp = PhoneEngine.currentStamp();
		}
	}
};
