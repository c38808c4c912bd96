package com.dorlavik.gesmovil;

/**
 * ESC/POS commands that ActivityDocumento.print_image writes around the bit-image bands it builds
 * itself (the band width bytes and the column data are not part of these arrays).
 */
public class PrinterCommands {

    // ESC @ : initialize the printer, clearing the buffer and resetting the print modes.
    public static final byte[] INIT = {0x1B, 0x40};

    // LF : print the buffer and feed one line (at the current line spacing).
    public static final byte[] FEED_LINE = {0x0A};

    // ESC * m : select bit-image mode, m = 33 (24-dot double density); nL nH follow from the caller.
    public static final byte[] SELECT_BIT_IMAGE_MODE = {0x1B, 0x2A, 33};

    // ESC 3 n : set line spacing to n = 24 motion units (one dot each on the usual printers),
    // so consecutive 24-dot image bands print without gaps.
    public static final byte[] SET_LINE_SPACING_24 = {0x1B, 0x33, 24};

    // ESC 3 n : set line spacing to n = 30 motion units for the text that follows.
    public static final byte[] SET_LINE_SPACING_30 = {0x1B, 0x33, 30};
}
