/*
 * Callbacks a tag reader makes back to its owner, IcTagReader.
 */
package com.bellator.android.libtramaneictag;

public interface ITagListener {

	public void onCallBack();

	public void onRequested();

	public void onTagFind();

}
