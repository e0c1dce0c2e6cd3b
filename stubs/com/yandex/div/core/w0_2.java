// Stand-in: an empty class of the host app that ItemFactory passes through; nothing is called on it.
package com.yandex.div.core;

public class w0_2 {
}
