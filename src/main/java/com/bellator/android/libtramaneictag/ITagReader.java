/*
 * Operations a tag reader offers: open, close, starting a read, and queries for the read data and
 * its state.
 */
package com.bellator.android.libtramaneictag;

public interface ITagReader {

	public abstract int open();

	public abstract int close();

	public abstract IcTagData getTagData();

	public abstract void startRead();

	public abstract boolean isReady();
	
	public abstract boolean isReading();

}
