/*
 * Declares an empty package-private class with no fields or methods.
 */
package cn.fensadex.download;

class Placeholder {
}
