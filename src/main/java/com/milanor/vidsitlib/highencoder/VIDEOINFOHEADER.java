package com.milanor.vidsitlib.highencoder;

/**
 * Video format of a MovieWriterParam; nothing reads a member of it yet.
 */
public class VIDEOINFOHEADER {
}
