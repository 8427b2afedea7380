/*
 * A rectangle given as four long edges: left, top, right, bottom.
 */
package com.milanor.vidsitlib.highencoder;

public class RECT {
    public	long	left;
    public	long	top;
    public	long	right;
    public	long	bottom;
}
