// Stand-in: an empty class of the host app that ItemFactory passes through; nothing is called on it.
package config;

public class Config {
}
