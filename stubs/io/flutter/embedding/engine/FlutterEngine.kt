// Stand-in for the Flutter host's engine: it only holds the Dart executor whose messenger the
// app's method channels use.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Context is unused here; Flutter's engine starts native code from it.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
