/*
 * Empty class passed to bid requests as their session.
 */
package ads

class Session
