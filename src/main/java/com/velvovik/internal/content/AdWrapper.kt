/*
 * A loaded ad that holds another loaded ad and is itself one.
 */
package com.velvovik.internal.content

import ads.LoadedAd

class AdWrapper(val ad: LoadedAd) : LoadedAd
