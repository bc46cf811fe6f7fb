/*
 * Subtype of Enumeration that the log's record enumerator implements.
 */
package com.syrorio.jts.util;

import java.util.Enumeration;

public interface LogEnumeration extends Enumeration {
}
