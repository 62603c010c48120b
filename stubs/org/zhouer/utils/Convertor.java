/*
 * Stand-in for the terminal emulator's character set converter, which no reachable registry
 * serves. The applets only construct it and hand it to VT100, which decodes with the JDK's
 * charsets instead.
 */
package org.zhouer.utils;

public class Convertor {
}
