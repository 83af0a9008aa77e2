// Stand-in for Facebook's ad SDK (no ad service here): an ad.
package com.facebook.ads;

public interface Ad {
}
