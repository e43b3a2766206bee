/*
 * Empty package-private class with only a no-argument constructor and no state.
 */
package cn.fensadex.download;

class EmptyPlaceholder {
    EmptyPlaceholder() {
    }
}
