// Stand-in for the Flutter engine's io.flutter.embedding.android.KeyCharacterCombiner.
package io.flutter.embedding.android;

import android.view.KeyCharacterMap;

public final class KeyCharacterCombiner {
    private int combiningCharacter;

    public Character applyCombiningCharacterToBaseCharacter(int newCharacterCodePoint) {
        char complexCharacter = (char) newCharacterCodePoint;
        boolean isNewCodePointACombiningCharacter = (newCharacterCodePoint & KeyCharacterMap.COMBINING_ACCENT) != 0;
        if (isNewCodePointACombiningCharacter) {
            int plainCodePoint = newCharacterCodePoint & KeyCharacterMap.COMBINING_ACCENT_MASK;
            if (combiningCharacter != 0) {
                combiningCharacter = KeyCharacterMap.getDeadChar(combiningCharacter, plainCodePoint);
            } else {
                combiningCharacter = plainCodePoint;
            }
        } else {
            if (combiningCharacter != 0) {
                int combinedChar = KeyCharacterMap.getDeadChar(combiningCharacter, newCharacterCodePoint);
                if (combinedChar > 0) {
                    complexCharacter = (char) combinedChar;
                }
                combiningCharacter = 0;
            }
        }
        return complexCharacter;
    }
}
