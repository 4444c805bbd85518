// Stand-in for Flutter's engine host activity, which no reachable registry serves: a plain Activity
// that shows no Flutter screens and starts no engine.
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
