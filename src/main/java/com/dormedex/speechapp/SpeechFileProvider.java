/*
 * Subclasses FileProvider with no changes, giving the app its own provider class name.
 */
package com.dormedex.speechapp;

import androidx.core.content.FileProvider;

public class SpeechFileProvider extends FileProvider {

}
