package org.kymjs.kjframe;

/**
 * Stand-in for KJFrame's image loader, which no registry serves. The app only constructs it.
 */
public class KJBitmap {
}
