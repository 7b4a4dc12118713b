/*
 * Subclass of MainActivity that adds nothing and behaves as MainActivity.
 */
package com.velnenor.helpapp7;

public class MainActivityHelp extends MainActivity {

}
