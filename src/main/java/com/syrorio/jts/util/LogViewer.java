/*
 * Prints the records of log files as a hex and text dump from the command line. main walks the
 * arguments in order, folding each '-' argument into an option bit set and handing each existing
 * file, framed by dash lines, to viewFile. viewFile opens a Log over the file's full length,
 * enumerates its records and prints each one's type, data size and data in rows of sixteen bytes.
 */
package com.syrorio.jts.util;

import com.syrorio.jbroker.util.Copyright;
import com.syrorio.jbroker.util.Messages;

import java.io.File;
import java.io.PrintStream;
import java.util.Enumeration;

public class LogViewer
{
	private static final int _numHexChars = 16;
	private static final String _ttlDash  ="-------------------------------------------------------------------------------";
	private static final String _ttlFile  =" File       : ";
	private static final String _ttlFields=" Type Size Data";
	private static final String _ttlFldDash=" ---- ---- --------------------------------------------------------------------";
	private static final String _ttlDataLead="           ";

	private static final int OPT_SHORTDUMP = 1;

	public static final Messages _messages = new Messages(LogViewer.class);

	public static void main(String[] args)
	{
		if (args.length == 0) {
			usage();
		}
		String fileName;
		File file;
		// Options apply only to files named after them: "a -s b" short-dumps only b.
		int opts = 0;
		for (int i = 0; i < args.length; i++) {
			if (args[i].charAt(0) == '-') {
				opts |= getOption(args[i]);	
			}
			else {
				file = new File(args[i]);
				fileName = file.getAbsolutePath();
				if (!file.exists()) {
					System.err.println(_messages.get("jts.log.viewer.file.not.exists", fileName));
				}
				else {
					System.out.println(_ttlDash);
					System.out.println(_ttlFile + fileName);
					System.out.println(_ttlDash);
					viewFile(file, opts, System.out);
					System.out.println(_ttlDash);
				}
			}
		}
	}

	private static void usage()
	{
		System.out.println(_messages.get("jts.log.viewer.usage") + Copyright._copyright + "\n");
		System.exit(0);
	}

	/**
	 * Every character after the dash is an option letter: ?, h and H print usage and exit, s sets
	 * the short dump bit, and any other letter is ignored.
	 */
	private static int getOption(String str)
	{
		int opt = 0;
		int c = 1;
		while (c < str.length()) {
			switch (str.charAt(c)) {
				case '?':
				case 'h':
				case 'H':
					usage();
				break;
				case 's':
					opt |= OPT_SHORTDUMP;
				break;
			}
			c++;
		}
		return opt;
	}

	public static void viewFile(File file, int opt, PrintStream out)
	{
		out.println(_ttlFields);
		out.println(_ttlFldDash);

		try {
			Log log = new Log(file, file.length());
			Enumeration records = log.getRecords(true);
			while (records.hasMoreElements()) {
				LogRecord record = (LogRecord) records.nextElement();
				int recType = record.getType();
				int datasize = record.getDataSize();
				int leftsize = datasize;
				String showheader = " " + getTypeName(recType) + " " + getIntString(datasize, 4) + " ";
				// A do-while, so a record with no data still prints its header row; 40 data bytes
				// print rows of 16, 16 and 8.
				do {
					int readsize = leftsize > _numHexChars ? _numHexChars : leftsize;
					byte[] bar = new byte[readsize];
					record.readFully(bar);
					String hexstr = Formatter.toHexStringB(bar, 0, readsize, _numHexChars);
					String dispstr = Formatter.toDisplayStringPad(bar, 0, readsize, _numHexChars);
					out.println(showheader + "| " + hexstr + "|" + dispstr + "|");
					showheader = _ttlDataLead;
					// Short dump prints only the first row of each record and leaves the rest of
					// its data unread.
					if ((opt & OPT_SHORTDUMP) != 0)
						break;
					leftsize -= readsize;
				}
				while (leftsize > 0);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			out.println("<ERROR> " + e);
		}
	}

	private static final String hexDigits = "0123456789abcdef";

	/**
	 * Reads the four bytes from the high end: bytes 32 to 127 print as characters and others as
	 * two hex digits, so TYPE_HEADER shows as HEAD and TYPE_UNKNOWN as 00000001.
	 */
	private static String getTypeName(int recType)
	{
		// convert the bytes to a string
		int shiftamt;
		byte b;
		StringBuffer sbuf = new StringBuffer();
		for (int i = 3; i >= 0; i--) {
			shiftamt = i * 8;
			b = (byte) (255 & (recType >> shiftamt));
			if (32 <= b && b <= 127) {
				sbuf.append((char) b);
			}
			else {
				sbuf.append(hexDigits.charAt(15 & (b >> 4)))
				    .append(hexDigits.charAt(15 & b));
			}
		}
		return sbuf.toString();
	}

	/**
	 * Left-pads with spaces to width and never cuts longer numbers; 40 at width 4 gives "  40".
	 */
	private static String getIntString(int intval, int width)
	{
		String str = Integer.toString(intval);
		int pad = width - str.length();
		for (int i = 0; i < pad; i++) {
			str = " " + str;
		}
		return str;	
	}
}
