package com.google.wear.input;

/**
 * Haptic feedback constants for Wear.
 *
 * <p>These constants have been added to support specific use cases in wear.
 */
public class WearHapticFeedbackConstants {

  /**
   * The user is scrolling through items to focus on one (for example, a wheel selector).
   *
   * <p>See also {@link #getScrollLimit()}.
   */
  public static int getScrollItemFocus() {
    return 19;
  }

  /**
   * The user has reached the end of a list.
   *
   * <p>See also {@link #getScrollItemFocus()} for implementing haptics in a context where items
   * are scrolled through to focus on one (eg: a wheel selector). If you're implementing haptics for
   * a list (i.e. a context where multiple items are displayed at the same time), the scroll effect
   * should instead rely on {@link #getScrollTick()}.
   */
  public static int getScrollLimit() {
    return 20;
  }

  /**
   * A tick has actuated in a set of ticks.
   *
   * <p>Ticks correspond to physical "clicks" of a wheel, or to some digital construct matching a
   * detent (F.ex. dates in a date picker).
   */
  public static int getScrollTick() {
    // The three getters return the distinct values 18, 19 and 20, so changing one must not make it
    // equal another, or callers could no longer tell the effects apart.
    return 18;
  }

  /**
   * Private so the class cannot be instantiated; only its static getters are used.
   */
  private WearHapticFeedbackConstants() {}
}
