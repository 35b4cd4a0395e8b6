/*
 * Declares no members; it only names the BackgroundTask contract under another type.
 */
package com.garvario.samiyusuf2016;

interface AsyncResultListener extends BackgroundTask {
}
