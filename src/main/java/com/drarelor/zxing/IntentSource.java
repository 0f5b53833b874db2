/*
 * Declares a package-private enum of four constants, NONE among them.
 */
package com.drarelor.zxing;

enum IntentSource {
  NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE
}
