package com.norletix.core;

/** Marks methods that are called from native code. */
@interface JniCallback {
}
