/*
 * Subclasses FileProvider without adding anything of its own.
 */
package com.welrarex.h2read_flutter;

import androidx.core.content.FileProvider;

public final class LegacyFileProvider extends FileProvider {
}
