/*
 * Android activity that hosts the Flutter UI, with no overrides, so all its behavior comes from
 * FlutterActivity.
 */
package com.garterex.garterex

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
