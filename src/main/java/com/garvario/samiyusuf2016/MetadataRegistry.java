/*
 * Declares an empty package-private final class with no fields or methods.
 */
package com.garvario.samiyusuf2016;

final class MetadataRegistry {
}
