/*
 * Declares an interface with no methods in the volley request package.
 */
package com.fenbevan.api.volley;

public interface ErrorListener {
}
