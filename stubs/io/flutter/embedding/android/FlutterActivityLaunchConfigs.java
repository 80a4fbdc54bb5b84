// Stand-in for the Flutter engine's io.flutter.embedding.android.FlutterActivityLaunchConfigs:
// only the background mode the host activity reads.
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {
    public enum BackgroundMode {
        opaque,
        transparent
    }
}
