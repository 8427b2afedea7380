/*
 * Four-part identifier fields; the last part is an eight-element char array.
 */
package com.milanor.vidsitlib.highencoder;

public class GUID {
	
	public long	Data1;
	public short Data2, Data3;
	public char[] Data4 = new char[8];
}
