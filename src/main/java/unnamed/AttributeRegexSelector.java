/*
 * Matches a document node when the attribute under a normalized key exists and some part of its
 * value matches a regular expression, reports a fixed cost of 8, and prints itself in the
 * [key~=pattern] form.
 */
package unnamed;

import java.util.regex.Pattern;

public final class AttributeRegexSelector extends NodeEvaluator {

   public final String key;
   public final Pattern pattern;

   public AttributeRegexSelector(String key, Pattern pattern) {
      this.key = BackgroundAgents.normalizeKey(key);
      this.pattern = pattern;
   }

   @Override
   public final int cost() {
      return 8;
   }

   @Override
   public final boolean matches(DocumentNode root, DocumentNode node) {
      String key = this.key;
      // find() accepts a match anywhere in the value, and a node without the attribute never
      // matches.
      return node.hasAttribute(key) && this.pattern.matcher(node.attribute(key)).find();
   }

   @Override
   public final String toString() {
      String patternText = this.pattern.toString();
      return "[" + this.key + "~=" + patternText + "]";
   }
}
