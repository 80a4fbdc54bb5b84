// Stand-in for the Flutter engine's io.flutter.embedding.android.RenderMode.
package io.flutter.embedding.android;

public enum RenderMode {
    surface,
    texture,
    image
}
