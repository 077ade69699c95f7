/*
 * Extends the AndroidX FileProvider without adding or overriding any behavior.
 */
package com.belrazo.binder;

import androidx.core.content.FileProvider;

public class MXFileProvider extends FileProvider {

}
