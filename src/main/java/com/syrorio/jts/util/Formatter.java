/*
 * Renders byte ranges as text for dumps, in three forms: plain lowercase hex pairs, hex pairs each
 * followed by a space and padded to a fixed width, or printable characters with dots for
 * everything else.
 */
package com.syrorio.jts.util;

public class Formatter {
  private static final char[] atoh = new char[16];

  static {
    "0123456789abcdef".getChars(0, 16, atoh, 0);
  }

  public static String toHexString(byte[] buf) {
    return toHexString(buf, 0, buf.length);
  }

  public static String toHexString(byte[] buf, int off, int len) {
    StringBuffer sb = new StringBuffer();
    byte b;

    for (int i = off; i < off+len; i++) {
      b = buf[i];
      // Shifting the signed byte sign-extends it, so the mask keeps only the high nibble; for
      // example, 0xA5 (-91) >> 4 is -6, and -6 & 0x0F is 10, giving 'a', while the low nibble
      // gives '5', so the byte prints as "a5".
      sb.append(atoh[0x0F & (b>>4)]).append(atoh[0x0F & b]);
    }
    return sb.toString();
  }

  public static String toHexStringB(byte[] buf) {
    return toHexStringB(buf, 0, buf.length, buf.length);
  }

  public static String toHexStringB(byte[] buf, int off, int len) {
    return toHexStringB(buf, off, len, len);
  }

  public static String toHexStringB(byte[] buf, int off, int len, int padto) {
    StringBuffer sb = new StringBuffer();
    byte b;
    int cnt = 0;

    for (int i = off; i < off+len; i++, cnt++) {
      b = buf[i];
      sb.append(atoh[0x0F & (b>>4)]).append(atoh[0x0F & b]).append(' ');
    }

    // cnt equals len after the loop, so padto - len blanks of three characters each keep a short
    // row as wide as a full one; len 2 with padto 4 adds six spaces.
    while (cnt++ < padto)
      sb.append("   ");

    return sb.toString();
  }

  public static String toDisplayString(byte[] buf) {
    return toDisplayString(buf, 0, buf.length);
  }

  public static String toDisplayString(byte[] buf, int off, int len) {
    StringBuffer sb = new StringBuffer();
    byte b;

    for (int i = off; i < off+len; i++) {
      b = buf[i];
      // Bytes 0x80 to 0xFF are negative as Java bytes and fail this range test, so only 0x20
      // through 0x7F print as themselves.
      if ((' ' <= b) && (b <= (byte)'\u007f'))
        sb.append((char)b);
      else
        sb.append('.');
    }
    return sb.toString();
  }

  public static String toDisplayStringPad(byte[] buf, int off, int len, int padto) {
    StringBuffer sb = new StringBuffer();
    byte b;
    int cnt = 0;

    for (int i = off; i < off+len; i++, cnt++) {
      b = buf[i];
      if ((' ' <= b) && (b <= (byte)'\u007f'))
        sb.append((char)b);
      else
        sb.append('.');
    }

    while (cnt++ < padto)
      sb.append('.');

    return sb.toString();
  }

}
