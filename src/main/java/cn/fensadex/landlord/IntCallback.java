/*
 * Callback interface that reports a single int index to its implementer.
 */
package cn.fensadex.landlord;

public interface IntCallback {
	void onIndex(int i);
}
