/*
 * Stand-in for the terminal emulator's settings class, which no reachable registry serves.
 * The applets only construct it and hand it to VT100, which reads nothing from it.
 */
package org.zhouer.zterm;

public class Resource {
}
