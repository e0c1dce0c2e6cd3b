/*
 * Marker type for any loaded ad that callbacks pass around.
 */
package ads

interface LoadedAd
