/*
 * Single-method callback that receives one string.
 */
package cn.fensadex.download;

public interface StringCallback
{
	void accept(String text);
}
