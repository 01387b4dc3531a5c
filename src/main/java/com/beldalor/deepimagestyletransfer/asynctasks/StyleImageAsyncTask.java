/*
 * Declares an empty class with no fields or methods.
 */
package com.beldalor.deepimagestyletransfer.asynctasks;

public class StyleImageAsyncTask {
}
