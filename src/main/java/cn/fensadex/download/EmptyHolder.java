/*
 * Package-private class that declares no fields or methods.
 */
package cn.fensadex.download;

class EmptyHolder
{
}
