/*
 * Declares a FileProvider subclass that adds no behavior of its own.
 */
package ru.nordelix.android;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {}
