/*
 * Runnable that dismisses dialog 3 on the activity and shows a long toast saying track info could
 * not be retrieved.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_Activity$19
 implements Runnable
{
 final Audioplayer_Activity outer;

 Audioplayer_Activity$19(Audioplayer_Activity ap)
 {
  this.outer = ap;
 }

 @Override
 public final void run()
 {
  outer.removeDialog(3);
  Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
