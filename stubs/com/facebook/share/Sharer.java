// Stand-in for the Facebook SDK's interface of the same name: sharing is not rebuilt here.
package com.facebook.share;

public interface Sharer {
    /** What the share screen answers on success. */
    final class Result {
    }
}
