// Stand-in for the Nokia UI API (com.nokia.mid.ui): the code only obtains it, calling no members.
package com.nokia.mid.ui;

public interface DirectGraphics {
}
