/*
 * A ContentObserver that, on each change notification, passes the owner's a, i and h fields to
 * g4.b and hands the result to owner.a.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public final class SettingsObserver extends ContentObserver {
   public final k4 owner;
   public final ContentResolver resolver;
   public final Uri uri;

   public SettingsObserver(k4 owner, Handler handler, ContentResolver resolver, Uri uri) {
      super(handler);
      this.owner = owner;
      this.resolver = resolver;
      this.uri = uri;
   }

   @Override
   public final void onChange(boolean selfChange) {
      k4 owner = this.owner;
      owner.a(g4.b(owner.a, owner.i, owner.h));
   }
}
