package cn.fensadex.landlord;

/**
 * Callback that receives a single integer index.
 */
public interface IntCallback {
	abstract void onIndex(int i);
}
